package com.cylanex.manager.services.annotation;

import com.cylanex.manager.connect.annotation.DefualtValue;
import com.cylanex.manager.db.annotation.JsonName;
import com.cylanex.manager.db.annotation.JsonNameNew;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;

/**
 * Fills an object from JSON by each field's @JsonNameNew key or, failing that, its @JsonName key.
 * A field whose type has such keys itself is filled the same way (from an object, or from a string
 * holding one); a key absent from both leaves the field, or sets its @DefualtValue.
 */
public class JsonBaby {

    public static <T> T fill(T target, String json) {
        return fill(target, JsonParser.parseString(json).getAsJsonObject());
    }

    public static <T> T fill(T target, JsonObject json) {
        Gson gson = new Gson();
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                JsonName old = f.getAnnotation(JsonName.class);
                JsonNameNew neu = f.getAnnotation(JsonNameNew.class);
                if (old == null && neu == null) continue;
                f.setAccessible(true);
                JsonElement e = null;
                if (neu != null && json.has(neu.value())) e = json.get(neu.value());
                else if (old != null && json.has(old.value())) e = json.get(old.value());
                try {
                    if (e == null || e.isJsonNull()) {
                        DefualtValue dv = f.getAnnotation(DefualtValue.class);
                        if (e == null && dv != null) {
                            if (f.getType() == int.class) f.setInt(target, (int) dv.defualtValue());
                            else if (f.getType() == float.class) f.setFloat(target, dv.defualtValue());
                        }
                        continue;
                    }
                    if (hasJsonNames(f.getType())) {
                        JsonObject o = e.isJsonObject() ? e.getAsJsonObject()
                                : JsonParser.parseString(e.getAsString()).getAsJsonObject();
                        f.set(target, fill(f.getType().newInstance(), o));
                    } else if (f.getType() == String.class && !e.isJsonPrimitive()) {
                        f.set(target, e.toString());
                    } else {
                        f.set(target, gson.fromJson(e, f.getGenericType()));
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return target;
    }

    private static boolean hasJsonNames(Class<?> type) {
        if (type.isPrimitive() || type.getName().startsWith("java.")) return false;
        for (Field f : type.getDeclaredFields()) {
            if (f.getAnnotation(JsonName.class) != null || f.getAnnotation(JsonNameNew.class) != null) return true;
        }
        return false;
    }
}
