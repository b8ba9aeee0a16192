package com.tormerio.contacts;

import android.annotation.SuppressLint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One change to a named field, serialized as {"name": name, "<diff type>": [value]}.
 */
public class ContactDiffInfo {

    public enum DiffType {
        ADD,
        DELETE,
        UPDATE;

        /**
         * The lowercase enum name becomes the JSON key, so renaming a constant changes the output
         * format.
         */
        @SuppressLint("DefaultLocale")
        public String getDesc() {
            return this.toString().toLowerCase();
        }
    }

    public String name;
    public DiffType diffType;
    public String value;

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            JSONArray array = new JSONArray();
            // The value always goes in a one-element array at index 0.
            array.put(0, value);
            // A null diffType throws NullPointerException here, outside the JSONException catch.
            jsonObject.put(diffType.getDesc(), array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
