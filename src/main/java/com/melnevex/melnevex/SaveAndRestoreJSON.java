/*
 * Contract for objects that write their state to a JSONObject and rebuild their fields from one.
 */
package com.melnevex.melnevex;

import org.json.JSONObject;

public interface SaveAndRestoreJSON {
    public JSONObject toJSON();
    public void restore(JSONObject json);
}
