/*
 * Lets Gson turn a Bundle into a JSON object and back. create hands out an adapter only for Bundle
 * types. write walks the keys and recurses into nested bundles, and read rebuilds a Bundle,
 * storing each number in the narrowest type that holds it.
 */
package com.cylanex.manager.connect.annotation;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes a Bundle as a JSON object (strings, numbers, booleans and nested bundles) and reads it
 * back; whole numbers come back as int or long, others as double.
 */
public class BundleTypeAdapterFactory implements TypeAdapterFactory {

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null tells Gson that this factory does not handle the type, so Gson falls back
        // to its other adapters.
        if (!Bundle.class.isAssignableFrom(type.getRawType())) return null;
        return (TypeAdapter<T>) new TypeAdapter<Bundle>() {
            @Override
            public void write(JsonWriter out, Bundle bundle) throws IOException {
                if (bundle == null) {
                    out.nullValue();
                    return;
                }
                out.beginObject();
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    out.name(key);
                    // Nested bundles recurse. Any value that is not a Bundle, Boolean or Number,
                    // such as an array or a parcelable, is written as its toString() text, so it
                    // comes back as a string.
                    if (value == null) out.nullValue();
                    else if (value instanceof Bundle) write(out, (Bundle) value);
                    else if (value instanceof Boolean) out.value((Boolean) value);
                    else if (value instanceof Number) out.value((Number) value);
                    else out.value(value.toString());
                }
                out.endObject();
            }

            @Override
            public Bundle read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                Bundle bundle = new Bundle();
                in.beginObject();
                while (in.hasNext()) {
                    String key = in.nextName();
                    switch (in.peek()) {
                        case BEGIN_OBJECT:
                            bundle.putBundle(key, read(in));
                            break;
                        case BOOLEAN:
                            bundle.putBoolean(key, in.nextBoolean());
                            break;
                        case NUMBER:
                            // The number is read as raw text so whole values are not forced
                            // through double. For example, 7 is stored as int, 3000000000 fails
                            // the int check and is stored as long, and 1.5 or 1e3 fail
                            // Long.parseLong and become doubles.
                            String n = in.nextString();
                            try {
                                long l = Long.parseLong(n);
                                if (l == (int) l) bundle.putInt(key, (int) l);
                                else bundle.putLong(key, l);
                            } catch (NumberFormatException e) {
                                bundle.putDouble(key, Double.parseDouble(n));
                            }
                            break;
                        case NULL:
                            in.nextNull();
                            // A JSON null keeps the key present with a null string value instead
                            // of dropping it.
                            bundle.putString(key, null);
                            break;
                        default:
                            // String tokens are stored as strings.
                            bundle.putString(key, in.nextString());
                    }
                }
                in.endObject();
                return bundle;
            }
        };
    }
}
