package com.cylanex.manager.services.annotation;

import com.cylanex.manager.connect.HttpRequestModel;
import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

/**
 * Names a field in request JSON: by its short wire key, and as itself when it has none.
 */
public class fieldname {
    public static final FieldNamingStrategy IDENTITY = new FieldNamingStrategy() {
        @Override
        public String translateName(Field f) {
            return HttpRequestModel.getShortKey(f.getName());
        }
    };
}
