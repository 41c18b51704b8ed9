package com.d3x.core.json;

import com.d3x.core.util.Option;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

class JsonOption {
    static class Serializer implements JsonSerializer<Option<?>> {

        @Override
        public JsonElement serialize(Option<?> option, Type typeOfSrc, JsonSerializationContext context) {
            // Both a null reference and an empty option are written as JSON null.
            if(option == null || option.isEmpty()) {
                return JsonNull.INSTANCE;
            }
            Object value = option.get();
            // Serializes with the runtime class, so fields of a subclass are written, not just the
            // declared type's.
            Class<?> valueType = value.getClass();
            return context.serialize(value, valueType);
        }
    }

    static class Deserializer implements JsonDeserializer<Option<?>> {

        @Override
        public Option<?> deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            // JSON null becomes an empty option rather than a null reference.
            if(json == null || json.equals(JsonNull.INSTANCE)) {
                return Option.empty();
            }
            // Needs a parameterized Option type; a raw Option type fails this cast with
            // ClassCastException.
            ParameterizedType pType = (ParameterizedType)type;
            Type actual = pType.getActualTypeArguments()[0];
            Object value = context.deserialize(json, actual);
            return Option.of(value);
        }
    }
}
