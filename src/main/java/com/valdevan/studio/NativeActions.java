/*
 * Helpers for building the JSON objects that the app hands around; the service builds its call
 * notice with object.
 */
package com.valdevan.studio;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeActions {
    private NativeActions() {}

    /**
     * Pairs are read as key, value, key, value; a key is taken as its string form.
     */
    static JSONObject object(Object... keyValues) throws JSONException {
        JSONObject object = new JSONObject();
        for (int index = 0; index + 1 < keyValues.length; index += 2) {
            object.put(String.valueOf(keyValues[index]), keyValues[index + 1]);
        }
        return object;
    }
}
