package net.elsaza.pipes.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonSerializer;

/**
 * Gson set up for the language's values: NaN and infinities are written instead of failing, and
 * every Iterable (rows and lazy sequences included) is written as a JSON array of its elements.
 */
public abstract class SafeGson {
    private static final Gson INSTANCE = create();

    public static Gson create() {
        return new GsonBuilder()
                .serializeSpecialFloatingPointValues()
                .registerTypeHierarchyAdapter(Iterable.class, (JsonSerializer<Iterable<?>>) (src, type, context) -> {
                    JsonArray array = new JsonArray();
                    for (Object element : src)
                        array.add(context.serialize(element));
                    return array;
                })
                .create();
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        return INSTANCE.fromJson(json, cls);
    }
}
