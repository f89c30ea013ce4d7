/*
 * Static helpers with no shared state, so they can be called in any order: they build network
 * options from an input context, copy an authorization value into headers, resolve an endpoint URL
 * from a template given as a Map or JSONObject, convert a JSONObject to a HashMap, and split a
 * column map into single-column entries tagged as text.
 */
package com.wellato.binarydatamanager.util;

import com.wellato.binarydatamanager.constant.BinaryErrorConstants;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.wellato.sdkcommons.CommonUtility.KNYCommonUtility;
import com.wellato.sdkcommons.Database.Contants.ObjectAttributeDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

    /**
     * Copies two context entries under new keys; a missing key yields a null value, and
     * inputContext itself must not be null.
     */
    public static HashMap<String, Object> getNetworkOptions(Map<String, Object> inputContext) {
        HashMap<String, Object> options = new HashMap<>(2);
        options.put("context", inputContext.get("applicationContext"));
        options.put("skipMessageIntegrity", inputContext.get("disableIntegrityCheck"));
        return options;
    }

    /**
     * The given map is modified and returned; a null map is replaced by a new one, and the header
     * is added only when isValidString accepts the value.
     */
    public static HashMap<String, String> injectKonyAuthorization(HashMap<String, String> headers, HashMap<String, Object> options) {
        if (headers == null) headers = new HashMap<>();
        if (options == null) return headers;

        String konyAuthorization = (String) options.get("X-Kony-Authorization");
        if (KNYCommonUtility.isValidString(konyAuthorization)) {
            headers.put("X-Kony-Authorization", konyAuthorization);
        }
        return headers;
    }

    /**
     * Returns an empty string when either argument is null, when the template is neither a Map nor
     * a JSONObject, or when it has no "domain" key.
     */
    public static String getEndPointURL(Object templateConfig, HashMap<String, Object> options) throws BinaryDataException {
        String endPointURL = "";
        if (templateConfig != null && options != null) {
            String middlewareDomain = null, relativePath = null;

            Map<String, Object> templateConfigMap = null;
            JSONObject templateConfigJSONObject = null;
            if ((templateConfig instanceof Map)) {
                templateConfigMap = (Map<String, Object>) templateConfig;
                if (templateConfigMap.containsKey("domain")) {
                    middlewareDomain = templateConfigMap.get("domain").toString();
                    // The "relativepath" key is read only when "domain" is present.
                    relativePath = templateConfigMap.get("relativepath").toString();
                }
            } else if ((templateConfig instanceof JSONObject)) {
                templateConfigJSONObject = (JSONObject) templateConfig;
                if (templateConfigJSONObject.has("domain")) {
                    try {
                        middlewareDomain = templateConfigJSONObject.getString("domain");
                        relativePath = templateConfigJSONObject.getString("relativepath");
                    } catch (JSONException exp) {
                        throw new BinaryDataException(BinaryErrorConstants.CODE_TEMPLATE_PARSING,
                                BinaryErrorConstants.MSG_TEMPLATE_PARSING, exp, "-1");
                    }
                }
            }
            if (middlewareDomain == null) return endPointURL;

            // The placeholder is matched ignoring case and replaced by the "domain" entry of
            // options.
            if ("#middlewaredomain".equalsIgnoreCase(middlewareDomain)) {
                middlewareDomain = options.get("domain").toString();
            }
            // Plain concatenation with no separator inserted: domain "d" and relativepath "/p"
            // give "d/p".
            endPointURL = middlewareDomain + relativePath;
        }
        return endPointURL;
    }

    /**
     * It accepts JSONObject as input and returns HashMap<String, Object> as output
     *
     * @param jsonObject JSONObject
     * @return HashMap<String, Object>
     */
    public static HashMap<String, Object> getHashMapFromJSONObject(JSONObject jsonObject) throws BinaryDataException {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        try {
            // A null or empty object yields an empty map, never null.
            if (jsonObject != null && jsonObject.length() != 0) {
                for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                    // Get a key
                    String key = iterator.next();
                    // Get value corresponding to the key and store it in value variable.
                    Object value = jsonObject.get(key);
                    // Values are stored as returned by get, so nested objects and arrays keep
                    // their JSON types.
                    hashMap.put(key, value);
                }
            }
        } catch (JSONException e) {
            BinaryLogger.logError("[CommonUtils getHashMapFromJSONObject] caught exception while parsing the template to JSONObject" + e.getMessage());
            // Uses error code 5009 and a null last argument, unlike the "-1" passed in
            // getEndPointURL.
            throw new BinaryDataException(5009, "Unable to covert to JSON Object", e, null);
        }
        return hashMap;
    }

    /**
     * Returns null for null input; each column becomes its own map holding the column value first
     * and then the TEXT data type, so {"a":"1"} gives [{a=1, dataType=TEXT}], and list order
     * follows HashMap iteration.
     */
    public static List<LinkedHashMap<String, Object>> convertToOrderedKeyValuePair(HashMap<String, String> columns) {
        if (columns != null) {
            List<LinkedHashMap<String, Object>> insertValueMapList = new ArrayList<LinkedHashMap<String, Object>>(8);
            for (String column : columns.keySet()) {
                LinkedHashMap<String, Object> insertValueMap = new LinkedHashMap<String, Object>(2);
                insertValueMap.put(column, columns.get(column));
                insertValueMap.put("dataType", ObjectAttributeDataType.TEXT);

                insertValueMapList.add(insertValueMap);
            }
            return insertValueMapList;
        }
        return null;
    }
}
