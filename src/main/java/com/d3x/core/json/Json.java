package com.d3x.core.json;

import com.d3x.core.util.Option;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.Consumer;

/**
 * Static helpers for building and reading json objects
 */
public class Json {

    /**
     * Returns a new json object filled by the consumer
     *
     * @param consumer Adds the members of the object
     * @return The json object
     */
    public static JsonObject object(Consumer<JsonObject> consumer) {
        JsonObject object = new JsonObject();
        consumer.accept(object);
        return object;
    }

    /**
     * Returns the string held under the key, empty when the key is missing or JSON null
     *
     * @param object The json object
     * @param key    The member name
     * @return The optional string
     */
    public static Option<String> getString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? Option.empty() : Option.of(value.getAsString());
    }

    /**
     * Returns the string held under the key
     *
     * @param object The json object
     * @param key    The member name
     * @return The string
     * @throws JsonException when the key is missing or JSON null
     */
    public static String getStringOrFail(JsonObject object, String key) {
        Option<String> value = getString(object, key);
        if (value.isEmpty()) {
            throw new JsonException("Missing json string for key: " + key);
        }
        return value.get();
    }
}
