/*
 * Holds a map of string keys to type-and-value pairs; Gson's @Expose marks both pair fields for
 * serialization.
 */
package com.cylanex.sharedPreferences;

import com.cylanex.manager.db.annotation.JsonName;
import com.cylanex.manager.db.annotation.JsonNameNew;
import com.cylanex.manager.services.annotation.KeepMe;
import com.google.gson.annotations.Expose;

import java.util.HashMap;

public class NgSetting implements KeepMe {
    /**
     * Starts empty; each key maps to one NgValueType whose type and Value are both plain strings.
     */
    public HashMap<String, NgValueType> data = new HashMap<>();
    public static class NgValueType implements KeepMe {
        @JsonName("type")
        @JsonNameNew("b")
        @Expose
        public String type;
        @JsonName("Value")
        @JsonNameNew("a")
        @Expose
        public String Value;
    }

}
