package com.cylanex.manager.services.annotation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

public class IntentMaker implements KeepMe {

    public IntentMaker(String data){

        GsonBuilder gsonbulder = new GsonBuilder();
        // Nulls are serialised, and only @Expose fields are read or written.
        gsonbulder.serializeNulls();
        Gson gson = gsonbulder.excludeFieldsWithoutExposeAnnotation().create();
        JsonReader jsonReader = new JsonReader(new StringReader(data));
        // Lenient mode accepts loosely formed JSON; parse errors are printed, not thrown.
        jsonReader.setLenient(true);
        JIntent jIntent = null;
        try {
            jIntent = gson.fromJson(jsonReader, JIntent.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
