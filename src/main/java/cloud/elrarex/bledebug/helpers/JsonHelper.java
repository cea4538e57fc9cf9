/*
 * Null-tolerant helpers for org.json values: reading typed values by JsonPath expressions, parsing
 * strings, merging, inserting and logging. Every JsonPath read uses the shared jsonConfiguration,
 * so a missing leaf comes back as null instead of throwing, and each extractor then falls back to
 * its default or a new empty object. Most methods swallow exceptions and return their input or an
 * empty value, so callers get no JSONException from them.
 */
package cloud.elrarex.bledebug.helpers;

import cloud.elrarex.bledebug.Utils;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JsonOrgJsonProvider;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * SUPPRESS_EXCEPTIONS and DEFAULT_PATH_LEAF_TO_NULL make reads of absent paths yield null, and
     * JsonOrgJsonProvider lets JsonPath read JSONObject input and return JSONObject and JSONArray
     * values, which the instanceof checks below rely on.
     */
    private static final Configuration jsonConfiguration = Configuration.builder()
            .options(Option.SUPPRESS_EXCEPTIONS, Option.DEFAULT_PATH_LEAF_TO_NULL)
            .jsonProvider(new JsonOrgJsonProvider())
            .build();

    public static Double extractDouble(JSONObject jsonObject, String jsonPath, double defaultValue) {
        Object rawValue;
        try {
            rawValue = JsonPath.parse(jsonObject, jsonConfiguration).read(jsonPath);
        } catch (Exception e) {
            return defaultValue;
        }
        // Other results are converted through toString and parseDouble, so an Integer 3 gives 3.0
        // and the string "2.5" gives 2.5. A null leaf throws inside the try and ends at
        // defaultValue.
        if (rawValue instanceof Double) {
            return (Double) rawValue;
        } else {
            try {
                return Double.parseDouble(rawValue.toString());
            } catch (Exception e) {
            }
        }
        return defaultValue;
    }

    public static String extractString(JSONObject jsonObject, String jsonPath, String defaultValue) {
        Object rawValue;
        try {
            rawValue = JsonPath.parse(jsonObject, jsonConfiguration).read(jsonPath);
        } catch (Exception e) {
            return defaultValue;
        }
        // Only real strings are accepted; a numeric leaf such as 5 is not converted and yields
        // defaultValue.
        if (rawValue instanceof String) {
            return rawValue.toString();
        }
        return defaultValue;
    }

    public static JSONObject extractJSONObject(JSONObject jsonObject, String jsonPath) {
        Object rawValue;
        try {
            rawValue = JsonPath.parse(jsonObject, jsonConfiguration).read(jsonPath);
        } catch (Exception e) {
            return new JSONObject();
        }
        // A missing path and a non-object value, such as an array, both produce a fresh empty
        // object, never null.
        if (rawValue instanceof JSONObject) {
            return (JSONObject) rawValue;
        }
        return new JSONObject();
    }

    public static JSONObject stringToJsonObject(String str) {
        JSONObject result = new JSONObject();
        try {
            // If parsing fails, result keeps the empty object created before the try.
            result = new JSONObject(str);
        } catch (Exception e) {
        }
        return result;
    }

    public static JSONArray stringToJsonArray(String str) {
        JSONArray result = new JSONArray();
        try {
            result = new JSONArray(str);
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean stringIsJson(String str) {
        try {
            // Only objects count, so a valid array string such as "[1]" returns false.
            new JSONObject(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static JSONObject merge(JSONObject originalJsonObject, JSONObject updateJsonObject) {
        // mergedJson is the original instance, not a copy, so the original object is changed in
        // place and also returned.
        JSONObject mergedJson = originalJsonObject;
        Iterator<String> keys = updateJsonObject.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                // A key set to JSON null in the update removes that key from the result. isNull is
                // also true for absent keys, but keys() only yields keys that are present.
                if (updateJsonObject.isNull(key)) {
                    mergedJson.remove(key);
                } else {
                    Object objFromUpdate = updateJsonObject.opt(key);
                    if (objFromUpdate instanceof JSONObject) {
                        Object objFromMerged = mergedJson.opt(key);
                        // Objects present on both sides are merged recursively, so {a:{x:1,y:2}}
                        // merged with {a:{y:3}} gives {a:{x:1,y:3}}. In every other case the
                        // update value replaces the original one.
                        if (objFromMerged instanceof JSONObject) {
                            objFromUpdate = merge(mergedJson.optJSONObject(key), (JSONObject) objFromUpdate);
                        }
                    }
                    // If a put throws, the loop stops and the keys already processed stay applied.
                    mergedJson.putOpt(key, objFromUpdate);
                }
            }
        } catch (Exception e) {
        }
        return mergedJson;
    }

    public static JSONObject buildGenericJsonObject(String key, Object val) {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips the put when key or val is null, so the object is then returned empty.
            json.putOpt(key, val);
        } catch (Exception e) {
        }
        return json;
    }

    public static JSONArray addToJsonArray(JSONArray array, int i, Object val) {
        try {
            // An index past the end pads the array with nulls, so i=3 on an empty array gives
            // [null,null,null,val]. A negative index throws, and the array is returned unchanged.
            array.put(i, val);
        } catch (Exception e) {
        }
        return array;
    }

    public static JSONObject addToJsonObject(JSONObject json, String key, Object val) {
        try {
            json.putOpt(key, val);
        } catch (Exception e) {
        }
        return json;
    }

    public static JSONObject addToJsonObjectIfNotPresent(JSONObject originalJSON, String keyToAdd, Object valToAdd) {
        if (originalJSON == null) originalJSON = new JSONObject();
        // An existing key is kept even when its value is JSON null, because has is true for it.
        if (originalJSON.has(keyToAdd)) {
            return originalJSON;
        }
        try {
            originalJSON.putOpt(keyToAdd, valToAdd);
        } catch (Exception e) {
        }
        return originalJSON;
    }

    public static String prettyPrint(JSONObject jsonObject) {
        return prettyPrint(jsonObject, 2);
    }

    public static String prettyPrint(JSONObject jsonObject, int indent) {
        // The compact form is computed first so that it is the fallback if indenting throws.
        String prettyStr = jsonObject.toString();
        try {
            prettyStr = jsonObject.toString(indent);
        } catch (Exception e) {
        }
        return prettyStr;
    }

    public static String prettyPrint(JSONArray jsonArray) {
        String prettyStr = jsonArray.toString();
        try {
            prettyStr = jsonArray.toString(2);
        } catch (Exception e) {
        }
        return prettyStr;
    }

    public static void logJsonObject(JSONObject jsonObject, String message) {
        try {
            // "JSH " is prepended only when message is null or empty, so a null message is logged
            // as "JSH null" followed by the JSON.
            Utils.logData((message == null || message.length() == 0 ? "JSH " : "") + message + " " + (jsonObject != null ? jsonObject.toString(2) : "NULL OBJECT"), 3);
        } catch (Exception e) {
        }
    }

    public static void logJsonArray(JSONArray jsonArray, String message) {
        try {
            Utils.logData((message == null || message.length() == 0 ? "JSH " : "") + message + " " + (jsonArray != null ? jsonArray.toString(2) : "NULL OBJECT"), 3);
        } catch (Exception e) {
        }
    }


    public static JSONObject nonNullJsonObject(JSONObject jsonObject) {
        return jsonObject == null ? new JSONObject() : jsonObject;
    }

    public static JSONArray nonNullJsonArray(JSONArray jsonArray) {
        return jsonArray == null ? new JSONArray() : jsonArray;
    }

    public static JSONObject addToJsonObject(JSONObject jsonObject, String ... keyVals) {
        try {
            // Arguments are read as key/value pairs, with j at each value index, so an odd
            // trailing key is ignored: ("a","1","b") adds only a=1.
            for (int i = 0, j = 1; j < keyVals.length; i += 2, j += 2) {
                jsonObject.put(keyVals[i], keyVals[i + 1]);
            }
        } catch (Exception e) {
        }
        return jsonObject;
    }
}
