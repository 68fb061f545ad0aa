/*
 * Obtains and checks an offline TTS license through the native engine. It either validates a
 * license file passed in by the caller, or reuses a license JSON cached on disk. When that cache
 * is missing, rejected, bypassed or within three days of expiry, it requests a fresh license from
 * the cloud activation endpoint instead. authorize drives the flow: readFile loads the cache,
 * QCloudOflineTtsNative validates it and reports expiry and voices, activateRequest signs and
 * posts the request using the hashing helpers, and a server answer that validates natively is
 * cached by writeFile. Expiry and voice list are read from native state after each doAuth call, so
 * those reads must follow it.
 */
package tts.offline.auth;

import android.content.Context;

import com.tencent.cloud.libqcloudtts.engine.offlineModule.QCloudOflineTtsNative;
import com.tencent.cloud.libqcloudtts.engine.offlineModule.auth.AuthErrorCode;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClient {
    /**
     * Pairs a response body with activateRequest's own status code: 0 means HTTP 200 with a
     * non-empty body, -2 means HTTP 200 with an empty body, and -1 means any other HTTP status or
     * a URL or I/O failure. body is null in every non-zero case.
     */
    public static class HttpResult {
        public String body;
        public int responseCode;

        public HttpResult(String body, int responseCode) {
            this.body = body;
            this.responseCode = responseCode;
        }
    }

    /**
     * Writes the string's bytes in the platform default charset, replacing any existing content.
     * Any exception is printed and reported as false rather than thrown; authorize ignores the
     * return value, so a failed write only means the next call cannot reuse the license.
     */
    public static boolean writeFile(String strFilePath, String data) {
        try {
            FileOutputStream outSTr = new FileOutputStream(strFilePath);
            outSTr.write(data.getBytes());
            outSTr.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Produces two lowercase hex digits per byte, high nibble first. Masking after the shift drops
     * sign extension, so byte -1 gives "ff" and 10 gives "0a", always two characters.
     */
    public static String byteToHex(byte b) {
        char[] resArr = new char[]{Character.forDigit((b >> 4) & 0x0f, 16),
                Character.forDigit(b & 0x0f, 16)};
        return new String(resArr);
    }

    /**
     * Chooses the test activation host instead of the production one; authorize reads it on every
     * call.
     */
    public static Boolean testMode = false;
    public static final Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * Returns OFFLINE_AUTH_SUCCESS in three cases: the cached license validates and has more than
     * three whole days left; the server's answer validates natively, and is then cached; or the
     * cache validated but is near expiry and the refresh fails for any reason. offline=true skips
     * validating the cache and always goes to the network. A null argument other than token yields
     * a parameters error before any native call.
     */
    public static AuthResponse authorize(Context context, boolean offline, String secretId, String secretKey, String token, String TtsInstanceName, String resourcePath) {
        if(context == null || secretId == null || secretKey == null ||  TtsInstanceName == null || resourcePath == null) {
            return new AuthResponse(new AuthStatus(AuthErrorCode.OFFLINE_AUTH_PARAMETERS_ERROR), "", "", "", "");
        }

        // set when a locally stored license is still valid but about to expire
        boolean onlyOfflineEnabled = false;

        // voiceList starts with whatever the native engine currently reports and is re-read after
        // each native authorization, so each return reflects the latest check.
        String deviceId = new QCloudOflineTtsNative().getDeviceId(context);
        String deviceInfo = "";
        String expireTimeStr = "";

        String voiceList = new QCloudOflineTtsNative().getAuthVoiceList();

        File file = context.getFilesDir();
        File licFile = new File(file.toString() + "");
        String licText = null;
        // An absent or zero-length cache file skips straight to the network request.
        if (licFile.exists() && licFile.length() != 0) {
            // if lic file exist, try authorize lic
            licText = readFile(licFile);
            // authResult starts at 0, so with offline=true the check below still sees 0, but the
            // !offline condition stops the cache from ending the call early.
            int authResult = 0;
            if (licText != null && !offline) {
                authResult = new QCloudOflineTtsNative().doAuthJson(context, licText, resourcePath);
                voiceList = new QCloudOflineTtsNative().getAuthVoiceList();
            }
            if (authResult == 0 && !offline) {
                // isExpiringSoon reads the expiry left in native state by the doAuthJson call just
                // above.
                if (!isExpiringSoon()) {
                    // 已经授权，且不在授权过期前三天, 结束
                    long expireTime = new QCloudOflineTtsNative().getExpireTime();
                    voiceList = new QCloudOflineTtsNative().getAuthVoiceList();
                    // Native expiry is in seconds and is multiplied by 1000 for the formatter,
                    // which uses the device's default time zone; a non-positive expiry leaves the
                    // string empty.
                    if (expireTime > 0) {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        expireTimeStr = formatter.format(expireTime * 1000);
                    }
                    return new AuthResponse(new AuthStatus(AuthErrorCode.OFFLINE_AUTH_SUCCESS), "", deviceId, expireTimeStr, voiceList);
                }
                // The cache is valid but within three days of expiry: remembering this lets any
                // failure of the refresh below still report success with the cached voices.
                onlyOfflineEnabled = true;
            }
        }

        HttpResult httpResult;
        if (testMode) {
            httpResult = activateRequest("tts.test.tencentcloudapi.com", "",
                    secretId, secretKey, token,TtsInstanceName, deviceId, deviceInfo);
        } else {
            httpResult = activateRequest("tts.tencentcloudapi.com", "",
                    secretId, secretKey, token,TtsInstanceName, deviceId, deviceInfo);
        }

        // Only code 0 carries a body; -1 and -2 fall through to the fallback at the end.
        if (httpResult.responseCode == 0) {
            try {
                JSONObject jsonObject = new JSONObject(httpResult.body);
                // error
                if (jsonObject.has("Response")) {
                    JSONObject resp = jsonObject.getJSONObject("Response");
                    // A Response.Error object means the server refused activation; the raw body is
                    // returned so the caller can see why.
                    if (resp.has("Error")) {
                        String errString = "Server Response Failed" + " \n" + httpResult.body;
                        if (onlyOfflineEnabled) {
                            return new AuthResponse(new AuthStatus(AuthErrorCode.OFFLINE_AUTH_SUCCESS), "", deviceId, "", voiceList);
                        }
                        return new AuthResponse(new AuthStatus(AuthErrorCode.OFFLINE_AUTH_NETWORK_SERVER_AUTH_FAILED), httpResult.body, deviceId, "" , "");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A body that is not JSON is treated like a server refusal, and the near-expiry
                // cache still takes precedence.
                if (onlyOfflineEnabled) {
                    return new AuthResponse(new AuthStatus(AuthErrorCode.OFFLINE_AUTH_SUCCESS), "", deviceId, "", voiceList);
                }
                return new AuthResponse(new AuthStatus(AuthErrorCode.OFFLINE_AUTH_JSON_PARSE_FAILED), httpResult.body, deviceId, "", "");
            }

            String resultJsonStr = httpResult.body;
            // The server body is itself the license JSON. It goes through the same native
            // validation as the cached file, and expiry and voices are read afterwards so they
            // describe this new license.
            int authResult = new QCloudOflineTtsNative().doAuthJson(context, resultJsonStr, resourcePath);
            long expireTimeInt = new QCloudOflineTtsNative().getExpireTime();
            voiceList = new QCloudOflineTtsNative().getAuthVoiceList();
            if (expireTimeInt > 0) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                expireTimeStr = formatter.format(expireTimeInt * 1000);
            }
            // Native failure codes are mapped by statusFromCode; expiry and voices are still
            // returned, and nothing is cached.
            if (authResult != 0) {
                return new AuthResponse(statusFromCode(authResult), httpResult.body, deviceId, expireTimeStr, voiceList);
            }

            // Only a natively accepted body overwrites the cache, so the next call can finish
            // without the network.
            writeFile(licFile.toString(), resultJsonStr);
            return new AuthResponse(new AuthStatus(AuthErrorCode.OFFLINE_AUTH_SUCCESS), httpResult.body, deviceId, expireTimeStr, voiceList);
        }

        // Network failure (-1 or -2) falls back to the near-expiry cache when there is one;
        // otherwise no device id or expiry is returned.
        if (onlyOfflineEnabled) {
            return new AuthResponse(new AuthStatus(AuthErrorCode.OFFLINE_AUTH_SUCCESS), "", deviceId, "", voiceList);
        }
        return new AuthResponse(new AuthStatus(AuthErrorCode.OFFLINE_AUTH_NETWORK_CONNECT_FAILED), "", "", "", voiceList);
    }

    /**
     * Validates a caller-supplied license file, identified by licId and licToken, entirely through
     * the native engine. There is no network access and no caching, and the device id and response
     * fields stay empty.
     */
    public static AuthResponse authorizeLicense(Context context, String licFilePath, String licId, String licToken) {
        if(context == null || licFilePath == null || licId == null ||  licToken == null) {
            return new AuthResponse(new AuthStatus(AuthErrorCode.OFFLINE_AUTH_PARAMETERS_ERROR), "", "", "", "");
        }

        int authResult = new QCloudOflineTtsNative().doAuthLic(context, licFilePath, licId, licToken);
        long expireTimeInt = new QCloudOflineTtsNative().getExpireTime();
        String expireTimeStr = "";
        if (expireTimeInt > 0) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            expireTimeStr = formatter.format(expireTimeInt * 1000);
        }
        String voiceList = new QCloudOflineTtsNative().getAuthVoiceList();
        if (authResult != 0) {
            return new AuthResponse(statusFromCode(authResult), "", "", expireTimeStr, voiceList);
        }

        return new AuthResponse(new AuthStatus(AuthErrorCode.OFFLINE_AUTH_SUCCESS), "", "", expireTimeStr, voiceList);
    }

    /**
     * Uses the expiry from the most recent native authorization, so it is only meaningful after a
     * doAuth call. Integer division truncates: 3.9 days left (336960 s) gives 3 and counts as
     * expiring, while exactly 4 days gives 4 and does not. An already expired license gives zero
     * or a negative count and also counts.
     */
    public static boolean isExpiringSoon() {
        long now = System.currentTimeMillis() / 1000;  // ms to s
        long diff = new QCloudOflineTtsNative().getExpireTime() - now;
        long remainDay = diff / 3600 / 24;
        // 过期前3天视为即将过期
        return remainDay <= 3;
    }

    /**
     * Computes HMAC-SHA256 of msg's UTF-8 bytes under key; activateRequest chains these calls so
     * that each output becomes the next key.
     */
    public static byte[] hmacSha256(byte[] key, String msg) {
        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, mac.getAlgorithm());
            mac.init(secretKeySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return mac.doFinal(msg.getBytes(utf8Charset));
    }

    /**
     * Returns the SHA-256 digest of s's UTF-8 bytes as 64 lowercase hex characters.
     */
    public static String sha256Hex(String s) {
        byte[] d;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            d = messageDigest.digest(s.getBytes(utf8Charset));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            d = null;
        }
        return bytesToHex(d).toLowerCase();
    }

    /**
     * Concatenates byteToHex for each byte, so the output is twice as long as the input: a 32-byte
     * digest becomes 64 characters.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer md5str = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            md5str.append(byteToHex(bytes[i]));
        }
        return md5str.toString();
    }

    /**
     * Translates native authorization return codes 1 through 10 into AuthErrorCode statuses. Every
     * other value, 0 and negatives included, maps to OFFLINE_AUTH_SUCCESS, which is why callers
     * only use it after seeing a non-zero result.
     */
    public static AuthStatus statusFromCode(int ret) {
        switch (ret) {
            case 1:
                return new AuthStatus(AuthErrorCode.OFFLINE_AUTH_PARAMETERS_ERROR);
            case 2:
                return new AuthStatus(AuthErrorCode.OFFLINE_AUTH_PACKAGENAME_ERROR);
            case 3:
                return new AuthStatus(AuthErrorCode.OFFLINE_AUTH_DEVICE_ID_ERROR);
            case 4:
                return new AuthStatus(AuthErrorCode.OFFLINE_AUTH_GET_DEVICE_ID_FAILED);
            case 5:
                return new AuthStatus(AuthErrorCode.OFFLINE_AUTH_PLATFORM_ERROR);
            case 6:
                return new AuthStatus(AuthErrorCode.OFFLINE_AUTH_BIZCODE_ERROR);
            case 7:
                return new AuthStatus(AuthErrorCode.OFFLINE_AUTH_EXPIRED);
            case 8:
                return new AuthStatus(AuthErrorCode.OFFLINE_AUTH_JSON_PARSE_FAILED);
            case 9:
                return new AuthStatus(AuthErrorCode.OFFLINE_AUTH_DECODE_ERROR);
            case 10:
                return new AuthStatus(AuthErrorCode.OFFLINE_AUTH_UNKNOWN_ERROR);
            default:
                return new AuthStatus(AuthErrorCode.OFFLINE_AUTH_SUCCESS);
        }
    }

    /**
     * Sizes the buffer from available(), reads once and decodes with the platform default charset.
     * Any IOException, including a missing file, yields null.
     */
    public static String readFile(File licFile) {
        try {
            FileInputStream fIn = new FileInputStream(licFile);
            int size = fIn.available();
            byte[] buffer = new byte[size];
            fIn.read(buffer);
            fIn.close();
            String licDataText = new String(buffer);
            return licDataText;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Posts a signed activation request and reduces the outcome to an HttpResult. The canonical
     * request (headers, signed-header list and payload hash) is hashed, then combined with the
     * algorithm name, a timestamp in seconds and a UTC date/service scope into a string to sign.
     * That string is signed with a key derived by HMAC from the secretId parameter. The timestamp
     * and date must match the X-TC-Timestamp header the server receives.
     */
    public static HttpResult activateRequest(String host, String service,
                                                     String secretKey, String secretId, String token,
                                                     String TTSInstanceName, String deviceId, String deviceInfo) {
        URL url;
        try {
            url = new URL("https://" + host);

            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Connecting waits up to 3 s and reading up to 8 s; a timeout surfaces as an
            // IOException and becomes -1.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(8000);
            connection.setUseCaches(false);

            long timestamp = System.currentTimeMillis();

            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
            //UTC比北京时间在时区上相差8小时，需要调0时区
            simpleDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Appending "000" to timestamp/1000 truncates to whole seconds, so 12345 ms becomes
            // 12000. UTC keeps the scope date consistent with the timestamp whatever the device's
            // time zone.
            String date = simpleDate.format(new Date(Long.valueOf(timestamp / 1000 + "000")));

            String action = "ActivateAuth";

            String contentType = "content-type:application/json; charset=utf-8\n";
            String canonicalHeaders = contentType + "host:" + host + "\n";
            String signedHeaders = "content-type;host";
            // The JSON body is assembled by hand; exactly this string must be both hashed and
            // sent, because the signature covers its SHA-256.
            StringBuilder sb = new StringBuilder("");
            sb.append("").append(TTSInstanceName);
            sb.append("\",\"DeviceId\":\"").append(deviceId);
            sb.append("\",\"DeviceInfo\":\"").append(deviceInfo);
            sb.append("\"}");
            String payload = sb.toString();
            String canonicalRequest = "" + canonicalHeaders + "\n" + signedHeaders + "\n" + sha256Hex(payload);

            // Seconds since the epoch, cast to int; the same value goes into the string to sign
            // and into the X-TC-Timestamp header.
            String timestampStr = String.valueOf((int)(timestamp / 1000));
            String algorithm = "TC3-HMAC-SHA256";
            String credentialScope = date + "/" + service + "/" + "tc3_request";
            String hashedCanonicalRequest = sha256Hex(canonicalRequest);
            String stringToSign = "" + algorithm + "\n" + timestampStr + "\n" +
                    credentialScope + "\n" + hashedCanonicalRequest;
            // The key is derived in order: date, then service, then the literal "tc3_request",
            // each step's output keying the next.
            byte[] secretDate = hmacSha256(("" + secretId).getBytes(utf8Charset), date);
            byte[] secretService = hmacSha256(secretDate, service);
            byte[] secretSigning = hmacSha256(secretService, "tc3_request");
            String signature = bytesToHex(hmacSha256(secretSigning, stringToSign));
            // SignedHeaders must name exactly the headers in canonicalHeaders, in the same order,
            // or the server computes a different signature.
            String  authorization = algorithm + " " +
                    "Credential=" + secretKey + "/" + credentialScope + ", " +
                    "SignedHeaders=" + signedHeaders + ", " +
                    "Signature=" + signature;
            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Host", host);
            connection.setRequestProperty("X-TC-Action", action);
            connection.setRequestProperty("X-TC-Timestamp", timestampStr);
            connection.setRequestProperty("X-TC-Version", "");
            connection.setRequestProperty("X-TC-Region", "ap-guangzhou");
            // A token is sent only when it is longer than one character, so a null or
            // single-character token is left out.
            if (token != null && token.length() > 1) {
                connection.setRequestProperty("X-TC-Token", token);
            }

            DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
            writer.write(payload.getBytes());
            writer.flush();
            writer.close();

            // Lines are joined without their line breaks; an empty result is reported as -2 rather
            // than 0.
            if (connection.getResponseCode() == 200) {
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sbr = new StringBuilder("");
                String str;
                while ((str = br.readLine()) != null) {
                    sbr.append(str);
                }
                if (sbr.length() < 1) {
                    return new HttpResult(null, -2);
                }
                String re = sbr.toString();
                return new HttpResult(re, 0);
            }
            String responseCodeText = "ResponseCode: " + connection.getResponseCode();
            return new HttpResult(null, -1);
        } catch (MalformedURLException e) {
            return new HttpResult(null, -1);
        } catch (UnsupportedEncodingException e) {
            return new HttpResult(null, -1);
        } catch (IOException e) {
            return new HttpResult(null, -1);
        }
    }
}
