/*
 * Maps the Option type to and from JSON: an empty option becomes JSON null and a present one
 * becomes its value's own JSON, and the reverse on reading. Serializer and Deserializer work on
 * Gson's JsonElement tree, while NullAsEmpty sits in front of whatever adapter Gson would
 * otherwise use for Option and handles the null token itself.
 */
package com.d3x.core.json;

import com.d3x.core.util.Option;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

class JsonOption {
    static class Serializer implements JsonSerializer<Option<?>> {

        @Override
        public JsonElement serialize(Option<?> option, Type typeOfSrc, JsonSerializationContext context) {
            if(option == null || option.isEmpty()) {
                return JsonNull.INSTANCE;
            }
            Object value = option.get();
            // The runtime class, not the declared type argument, chooses the serializer, so a
            // subclass value is written with its own fields.
            Class<?> valueType = value.getClass();
            return context.serialize(value, valueType);
        }
    }

    static class Deserializer implements JsonDeserializer<Option<?>> {

        @Override
        public Option<?> deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            if(json == null || json.equals(JsonNull.INSTANCE)) {
                return Option.empty();
            }
            // The target type must be parameterized, such as Option<Integer>; its first argument,
            // Integer there, is the type the element is read as.
            ParameterizedType pType = (ParameterizedType)type;
            Type actual = pType.getActualTypeArguments()[0];
            Object value = context.deserialize(json, actual);
            return Option.of(value);
        }
    }

    /**
     * Gson never hands JSON null to a registered deserializer, so this reads it as an empty option before the
     * Deserializer is asked, and hands everything else on.
     */
    static class NullAsEmpty implements TypeAdapterFactory {

        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson this factory does not handle the type, so Gson moves on to
            // the next factory.
            if (type.getRawType() != Option.class) {
                return null;
            }
            // getDelegateAdapter skips this factory and returns the adapter Gson would pick after
            // it, so reading does not loop back into this one.
            TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter writer, T value) throws IOException {
                    delegate.write(writer, value);
                }

                @Override
                public T read(JsonReader reader) throws IOException {
                    if (reader.peek() != JsonToken.NULL) {
                        return delegate.read(reader);
                    }
                    // The null token has to be consumed so the reader moves past it before the
                    // next value is read.
                    reader.nextNull();
                    return (T) Option.empty();
                }
            };
        }
    }
}
