package com.evtelix.mobile.stream.live.ui;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The user's LWitness registration, kept as JSON; its fields are copied into the device-data
 * packet sent to the server.
 */
public class UserRegistration {

    private final JSONObject mValues;

    private UserRegistration(JSONObject values) {
        mValues = values;
    }

    /**
     * A null or unreadable text gives an empty registration.
     */
    public static UserRegistration fromJson(String json) {
        if (json == null) {
            return new UserRegistration(new JSONObject());
        }
        try {
            return new UserRegistration(new JSONObject(json));
        } catch (JSONException e) {
            // Malformed text is logged and treated as no registration, so copyValues then adds
            // nothing.
            e.printStackTrace();
            return new UserRegistration(new JSONObject());
        }
    }

    public void copyValues(JSONObject target) throws JSONException {
        Iterator<String> keys = mValues.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A value replaces any key of the same name already in the target.
            target.put(key, mValues.get(key));
        }
    }
}
