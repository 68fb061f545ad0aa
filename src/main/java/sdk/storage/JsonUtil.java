/*
 * Converts between org.json values and plain classes by reflection over public fields. fromJson
 * builds a T with its no-argument constructor and copies each matching key into the field of the
 * same name; toJson walks an object graph recursively into JSONObject and JSONArray values and
 * returns the text, or null on any failure.
 */
package sdk.storage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps JSON to public fields by name, and objects back to JSON.
 */
public class JsonUtil {

    /**
     * Fills int, long, boolean, String, List&lt;String&gt; and Map&lt;String, String&gt; fields.
     */
    public static <T> T fromJson(JSONObject json, Class<T> type) throws Exception {
        // Needs an accessible no-argument constructor; its exceptions propagate to the caller.
        T result = type.newInstance();
        for (Field field : type.getFields()) {
            String name = field.getName();
            // Static fields are never written, and a missing or JSON-null key leaves the field as
            // the constructor set it.
            if (Modifier.isStatic(field.getModifiers()) || !json.has(name) || json.isNull(name)) {
                continue;
            }
            Class<?> fieldType = field.getType();
            if (fieldType == int.class) {
                // getInt coerces where org.json allows, so "600" or 600.9 both give 600; a
                // non-numeric value throws JSONException and aborts the whole parse.
                field.setInt(result, json.getInt(name));
            } else if (fieldType == long.class) {
                field.setLong(result, json.getLong(name));
            } else if (fieldType == boolean.class) {
                field.setBoolean(result, json.getBoolean(name));
            } else if (fieldType == String.class) {
                field.set(result, json.getString(name));
            } else if (List.class.isAssignableFrom(fieldType)) {
                JSONArray array = json.getJSONArray(name);
                List<String> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
                field.set(result, list);
            } else if (Map.class.isAssignableFrom(fieldType)) {
                // Map fields get the nested object as a flat String map from the one-argument
                // overload; fields of other types are skipped.
                field.set(result, fromJson(json.getJSONObject(name)));
            }
        }
        return result;
    }

    public static Map<String, String> fromJson(JSONObject json) throws JSONException {
        // Iteration order follows HashMap, not the order of keys in the JSON text.
        Map<String, String> result = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, json.getString(key));
        }
        return result;
    }

    /**
     * A Map, or an object's public fields, lists and nested objects included. Null when it fails.
     */
    public static String toJson(Object object) {
        try {
            return toJsonValue(object).toString();
        } catch (Exception e) {
            // Any failure, such as an IllegalAccessException from field.get, turns into null.
            return null;
        }
    }

    public static Object toJsonValue(Object value) throws Exception {
        if (value == null) {
            // JSONObject.NULL keeps a null field as an explicit null in the output instead of
            // dropping its key.
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        JSONObject json = new JSONObject();
        // Map keys become strings via String.valueOf, so a null key is written as "null".
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            }
            return json;
        }
        // Anything that is not a primitive wrapper, Collection or Map, an enum included, becomes
        // an object of its public instance fields, inherited ones too; an object graph with a
        // cycle recurses until the stack overflows.
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                json.put(field.getName(), toJsonValue(field.get(value)));
            }
        }
        return json;
    }
}
