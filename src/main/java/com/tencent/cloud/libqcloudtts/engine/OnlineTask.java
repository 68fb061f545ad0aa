/*
 * Runs one text-to-speech request against the Tencent Cloud TTS HTTP API and turns the reply into
 * a TtsResult. call runs sendRequest, then gives the listener the audio and ids held in the
 * response field. sendRequest builds sorted form parameters from the TtsConfig singleton plus
 * fixed action values, signs them with buildSignature, posts them and reads the body.
 * parseResponse fills the shared response field, which call reads only after sendRequest returns.
 * Network, encoding and signing failures come back as error results rather than exceptions.
 */
package com.tencent.cloud.libqcloudtts.engine;

import android.util.Base64;

import com.tencent.cloud.libqcloudtts.TtsErrorCode;

import tts.client.TtsResult;
import tts.client.TtsServerError;
import tts.client.engine.SynthListener;
import tts.client.engine.TtsResponse;
import tts.client.engine.TtsRequest;
import tts.client.engine.TtsConfig;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineTask implements Callable<TtsResult> {

    public final String httpMethod = "POST";
    public final String host = "tts.tencentcloudapi.com";
    public final String path = "";
    public final String scheme = "https"; // https
    public final String url = "https://tts.tencentcloudapi.com/"; // set the default domain name.
    public SynthListener listener;
    public TtsRequest request;
    /**
     * Filled by parseResponse during sendRequest and read by call afterwards; a task is meant for
     * a single run, since a second run would reuse this object.
     */
    public TtsResponse response;

    public OnlineTask(TtsRequest request, SynthListener listener) {
        this.request = request;
        this.listener = listener;
        response = new TtsResponse();
    }

    @Override
    public TtsResult call() throws Exception {
        TtsResult result = sendRequest();

        if(listener != null) {
            // The listener is called on every outcome, including failures, with whatever the
            // response holds; audio and session id are set only when parsing succeeded.
            listener.onResult(response.getAudio(), request, 0, response.getSessionId(), response.getExtras(), result);
        }

        return result;
    }

    public final TtsResult sendRequest() {
        String requestText = request.getText();

        try {
            URL requestUrl = new URL(url);
            HttpURLConnection httpUrlConnection = (HttpURLConnection) requestUrl.openConnection();

            httpUrlConnection.setRequestMethod(httpMethod);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The configured user agent, when non-empty, is appended after the SDK tag with a
            // dash.
            httpUrlConnection.setRequestProperty("User-Agent", TtsConfig.getInstance().getUserAgent().length() > 0 ?
                    String.format("Android-sdk-%s-%s", "v2.0.13", TtsConfig.getInstance().getUserAgent()) :
                    String.format("Android-sdk-%s", "v2.0.13"));

            httpUrlConnection.setConnectTimeout(TtsConfig.getInstance().getConnectTimeout());
            httpUrlConnection.setReadTimeout(TtsConfig.getInstance().getReadTimeout());

            // A TreeMap keeps keys in String order, so the signed string and the posted body list
            // parameters in the same order. Config params are copied first, so the fixed keys put
            // below replace any config entries with the same names.
            TreeMap<String, Object> allParamTreeMap = new TreeMap<String, Object>(TtsConfig.getInstance().getParams());
            allParamTreeMap.put("Action", "TextToVoice");
            allParamTreeMap.put("Version", "2019-08-23");
            allParamTreeMap.put("Timestamp", System.currentTimeMillis() / 1000);
            // Derived from the current time in seconds plus 90; at 1000 seconds, Timestamp is 1000
            // and Nonce is 1090.
            allParamTreeMap.put("Nonce", System.currentTimeMillis() / 1000 + 90);
            allParamTreeMap.put("SessionId", UUID.randomUUID().toString());

            // Synthesis parameters
            allParamTreeMap.put("Text", requestText);

            // Common parameters
            allParamTreeMap.put("SecretId", TtsConfig.getInstance().getSecretId());
            allParamTreeMap.put("Region", TtsConfig.getInstance().getRegion());

            // Add Token
            if (TtsConfig.getInstance().getToken() != null) {
                allParamTreeMap.put("Token", TtsConfig.getInstance().getToken());
            }

            // Signed before "Signature" is added, so the signature does not cover itself.
            String signature = buildSignature(allParamTreeMap);

            if(null == signature) {
                return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_GENERATE_SIGN_FAIL);
            }

            allParamTreeMap.put("Signature", signature);

            StringBuilder allParams = new StringBuilder();
            for(Map.Entry<String, Object> entry : allParamTreeMap.entrySet()) {
                // The body carries URL-encoded values, while buildSignature signs the raw values;
                // toString on a null value would throw here.
                allParams.append(String.format(Locale.CHINESE, "%s=%s", entry.getKey(), URLEncoder.encode(entry.getValue().toString(), "UTF-8")));
                allParams.append("&");
            }
            // Drops the trailing ampersand; the map always holds the fixed keys, so one exists.
            allParams.deleteCharAt(allParams.lastIndexOf("&"));

            byte[] data = allParams.toString().getBytes("UTF-8");
            //get the outputStream.
            DataOutputStream outputStream = new DataOutputStream(httpUrlConnection.getOutputStream());
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();

            int responseCode = httpUrlConnection.getResponseCode();
            if(responseCode != 200) {
                // A non-200 status surfaces as an IOException and is reported below as
                // NETWORK_CONNECT_FAILED.
                throw new IOException(httpUrlConnection.getResponseMessage());
            }

            //get inputStream
            InputStream inputStream = httpUrlConnection.getInputStream();

            BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String infoLine = "";
            StringBuilder strBuilder = new StringBuilder("");
            while((infoLine = bReader.readLine()) != null) {
                strBuilder.append(infoLine);
            }

            // An empty body counts as a decode failure, not a network failure.
            if(strBuilder.length() < 1) {
                return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_DECODE_FAIL);
            }

            String respJson = strBuilder.toString();
            parseResponse(respJson);
            if(response.getSuccess() == false) {
                // A server-error result needs the error's code and message non-empty. Otherwise the
                // failure is reported as DECODE_FAIL.
                if (response.getErrorCode() != null && response.getErrorMessage() != null && response.getErrorCode().length() > 0 && response.getErrorMessage().length() > 0) {
                    return new TtsResult(new TtsServerError(response.getErrorCode(), response.getErrorMessage(), respJson));
                }
                return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_DECODE_FAIL);
            }
        } catch (MalformedURLException e) {
            return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_NETWORK_CONNECT_FAILED, e);
        } catch (UnsupportedEncodingException e) {
            return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_NETWORK_CONNECT_FAILED, e);
        } catch (IOException e) {
            return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_NETWORK_CONNECT_FAILED, e);
        }
        // Reached only when parsing succeeded; the audio and ids then live in the response field,
        // not in the returned value.
        return null;
    }

    /**
     * Builds the string to sign as the prefix plus key=value pairs joined with ampersands in the
     * map's iteration order, so callers must pass a sorted map. With Action=TextToVoice and
     * Region=r the string is "POSTtts.tencentcloudapi.com/?Action=TextToVoice&Region=r".
     */
    public final String buildSignature(Map<String, Object> allParams) {
        // template = httpMethod + host + path + '?' + "k1=v1&k2=v2..."
        // path is empty, so the prefix becomes "POSTtts.tencentcloudapi.com/?".
        String prefix = String.format(Locale.CHINESE, "%s%s/%s?", httpMethod, host, path);

        StringBuilder params = new StringBuilder(prefix);
        for(Map.Entry<String, Object> entry : allParams.entrySet()) {
            params.append(String.format(Locale.CHINESE, "%s=%s", entry.getKey(), String.valueOf(entry.getValue())));
            params.append("&");
        }
        params.deleteCharAt(params.lastIndexOf("&"));

        try {
            // The key bytes come from getBytes without a charset, so they use the platform default
            // encoding.
            SecretKeySpec secretKey = new SecretKeySpec(TtsConfig.getInstance().getSecretKey().getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);

            byte[] hash = mac.doFinal(params.toString().getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 text on one line, so it fits as a single form value.
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        } catch (UnsupportedEncodingException e) {
        }
        // Every crypto or encoding failure is swallowed; the null result makes sendRequest return
        // GENERATE_SIGN_FAIL.
        return null;
    }

    public final void parseResponse(String resultStr) {
        // Set to failure first, so an early return or a JSON exception leaves the response marked
        // unsuccessful.
        response.setSuccess(false);
        try {

            if(resultStr == null || resultStr.length() == 0) {
                return;
            }

            JSONObject rootJson = new JSONObject(resultStr);
            // The local JSONObject named response shadows the field; this.response is the field. A
            // missing "Response" key throws JSONException, caught below.
            JSONObject response = rootJson.getJSONObject("Response");
            if (null == response) {
                return;
            }
            if(response.has("Error")) {
                JSONObject responseDetail = response.getJSONObject("Error");

                // RequestId is optional here and becomes an empty string when absent, while Code
                // and Message must exist.
                this.response.setRequestId(response.optString("RequestId"));
                this.response.setErrorCode(responseDetail.getString("Code"));
                this.response.setErrorMessage(responseDetail.getString("Message"));
            } else {
                // Audio, RequestId and SessionId are required; if any is missing the exception
                // handler resets success to false after it was set here.
                this.response.setSuccess(true);
                this.response.setAudioBase64(response.getString("Audio"));
                this.response.setRequestId(response.getString("RequestId"));
                this.response.setSessionId(response.getString("SessionId"));

                final String respJson = resultStr;
                // The raw JSON is kept under "respJson" in an anonymous HashMap subclass filled by
                // its instance initializer.
                this.response.setExtras(new HashMap<String , Object>() {
                    {
                        put("respJson", respJson);
                    }
                });
            }
        } catch (JSONException e) {
            this.response.setSuccess(false);
        }
    }

}
