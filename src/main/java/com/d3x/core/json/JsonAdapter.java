package com.d3x.core.json;

import com.d3x.core.util.Option;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import lombok.Data;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

/**
 * A custom adapter for reading / writing JSON
 *
 * @param <T> object type
 */
public interface JsonAdapter<T> {

    /**
     * Optionally schema object if required
     *
     * @return JSON schema object
     */
    JsonSchema schema();

    /**
     * Deserialise an object
     *
     * @param engine Engine being used
     * @param reader JSON stream reader
     * @return Entity read
     */
    Read<T> read(JsonEngine engine, JsonReader reader);

    /**
     * Serialise an object
     *
     * @param engine Engine being used
     * @param writer JSON stream writer
     * @return entity writer
     */
    Write<T> write(JsonEngine engine, JsonWriter writer);

    /**
     * Wrap provided adapter with schema details
     *
     * @return Wraps input adapter
     */
    default JsonAdapter<T> withSchema() {
        // The wrapper takes its schema from this adapter, so schema() must return a non-null
        // schema before wrapping, because both read and write call its name and version.
        return new WithSchema<>(this);
    }

    /**
     * Write an object to an stream for the given type
     *
     * @param engine Engine being used
     * @param writer Stream writer
     * @param type   Type to write as
     * @param entity Entity to place in document
     * @param <X>    Type of entity
     * @throws IOException JSON write error
     */
    default <X> void writeObject(JsonEngine engine, JsonWriter writer, Type type, X entity) throws IOException {
        // A null entity is written as JSON null, and no adapter is looked up for its type.
        if (entity == null) {
            writer.nullValue();
        } else {
            JsonIO<X> io = engine.io(type);
            io.output(writer).write(entity);
        }
    }

    /**
     * Write a list of objects to an stream for the given type
     *
     * @param engine   Engine being used
     * @param writer   Stream writer
     * @param type     Inner type
     * @param entities Entities to place in document
     * @param <X>      Type of entity
     * @throws IOException JSON write error
     */
    default <X> void writeList(JsonEngine engine, JsonWriter writer, Class<X> type, List<X> entities) throws IOException {
        // A null list is written as an empty array, so whoever reads it back gets [] and cannot
        // tell null from empty.
        if (entities == null) {
            writer.beginArray().endArray();
        } else {
            JsonIO<List<X>> io = engine.io(type).asList();
            io.output(writer).write(entities);
        }
    }

    /**
     * Write a double entry
     *
     * @param writer JSON stream writer
     * @param name   Entry name
     * @param value  Value
     * @throws IOException where error encountered writing to stream
     */
    default void writeDouble(JsonWriter writer, String name, double value) throws IOException {
        writer.name(name);
        // JSON has no literal for NaN or infinity, and a non-lenient Gson writer rejects them, so
        // they are written as null; readDouble then returns empty for them.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            writer.nullValue();
        } else {
            writer.value(value);
        }
    }

    /**
     * Write a String entry
     *
     * @param writer JSON stream writer
     * @param name   Entry name
     * @param value  Value
     * @throws IOException where error encountered writing to stream
     */
    default void writeString(JsonWriter writer, String name, String value) throws IOException {
        writer.name(name);
        if (value == null) {
            writer.nullValue();
        } else {
            writer.value(value);
        }
    }

    /**
     * Read an optional boolean
     *
     * @param reader JSON stream reader
     * @return Optional entry
     * @throws IOException JSON stream reader error
     */
    default Option<Boolean> readBoolean(JsonReader reader) throws IOException {
        // The null token must be consumed with nextNull so the reader moves past it. Any other
        // token that is not a boolean makes nextBoolean throw.
        final JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return Option.empty();
        }
        return Option.of(reader.nextBoolean());
    }

    /**
     * Read an optional int
     *
     * @param reader JSON stream reader
     * @return Optional entry
     * @throws IOException JSON stream reader error
     */
    default Option<Integer> readInt(JsonReader reader) throws IOException {
        // As in readBoolean, a null is consumed and returned as empty. nextInt also throws for a
        // number that does not fit an int, such as 1.5 or 3000000000.
        final JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return Option.empty();
        }
        return Option.of(reader.nextInt());
    }

    /**
     * Read an optional long
     *
     * @param reader JSON stream reader
     * @return Optional entry
     * @throws IOException JSON stream reader error
     */
    default Option<Long> readLong(JsonReader reader) throws IOException {
        final JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return Option.empty();
        }
        return Option.of(reader.nextLong());
    }

    /**
     * Read an optional double
     *
     * @param reader JSON stream reader
     * @return Optional entry
     * @throws IOException JSON stream reader error
     */
    default Option<Double> readDouble(JsonReader reader) throws IOException {
        final JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return Option.empty();
        }
        return Option.of(reader.nextDouble());
    }

    /**
     * Read an optional string
     *
     * @param reader JSON stream reader
     * @return Optional entry
     * @throws IOException JSON stream reader error
     */
    default Option<String> readString(JsonReader reader) throws IOException {
        final JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return Option.empty();
        }
        return Option.of(reader.nextString());
    }

    /**
     * Read an optional object
     *
     * @param engine Engine being used
     * @param reader JSON reader
     * @param type   Object type
     * @param <V>    Object type
     * @return Optional object
     * @throws IOException JSON stream reader error
     */
    default <V> Option<V> readObject(JsonEngine engine, JsonReader reader, Type type) throws IOException {
        final JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return Option.empty();
        }
        JsonIO<Object> jsonIO = engine.io(type);
        // The cast is unchecked, so the caller's V must match type; otherwise a ClassCastException
        // surfaces where the value is later used.
        V value = (V) jsonIO.input(reader).read();
        return Option.of(value);
    }

    /**
     * Object reader implementation
     *
     * @param <T> Object type
     */
    interface Read<T> {
        /**
         * Read from the stream reader provided
         *
         * @return Object read
         * @throws IOException JSON Stream reader errors
         */
        T apply() throws IOException;
    }

    /**
     * Object writer implementation
     *
     * @param <T> Object type
     */
    interface Write<T> {
        /**
         * Write to the stream writer provided
         *
         * @param value Value to write
         * @throws IOException JSON writer errors
         */
        void apply(T value) throws IOException;
    }

    /**
     * Gson fills these fields by name, so they must stay schemaName and schemaVersion to match the
     * keys that write emits. A header with no schemaVersion reads as 0.
     */
    @Data
    class Header {
        private final String schemaName;
        private final int schemaVersion;
    }

    /**
     * Ensures a message header includes schema version details
     * <p>
     * <p>
     * {
     * "header": { "schemaName": "name", "schemaVersion": 1},
     * "body": {}
     * }
     */
    class WithSchema<T> implements JsonAdapter<T> {

        /**
         * The delegate handles only the body value; this class adds the surrounding header object
         * on write and checks it on read.
         */
        private JsonAdapter<T> delegate;

        public WithSchema(JsonAdapter<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public JsonSchema schema() {
            return delegate.schema();
        }

        @Override
        public Read<T> read(JsonEngine engine, JsonReader reader) {
            return () -> {
                // Key order is fixed: the first key must be header and the second body, both
                // compared ignoring case. A message with body first is rejected.
                reader.beginObject();
                String name = reader.nextName();
                if (!name.equalsIgnoreCase("header")) {
                    throw new JsonException("Malformed json, expect message with header / body structure");
                }
                // Gson consumes exactly the header object from the shared reader, which leaves it
                // positioned at the body key.
                Gson gson = new GsonBuilder().create();
                Header header = gson.fromJson(reader, Header.class);
                // Names are compared ignoring case, but versions must match exactly, so a message
                // written under any other version is rejected.
                if (!header.schemaName.equalsIgnoreCase(schema().getName())) {
                    throw new JsonException(String.format("Incompatible schema name for IO adapter: %s != %s", schema().getName(), header.schemaName));
                }
                if (header.schemaVersion != schema().getVersion()) {
                    throw new JsonException(String.format("Incompatible schema version for IO adapter: %s != %s", schema().getVersion(), header.schemaVersion));
                }
                name = reader.nextName();
                if (!name.equalsIgnoreCase("body")) {
                    throw new JsonException("Malformed json, expect 'body' object in payload");
                }
                T result = delegate.read(engine, reader).apply();
                // endObject throws if anything follows the body, so extra keys after body fail the
                // read.
                reader.endObject();
                return result;
            };
        }

        @Override
        public Write<T> write(JsonEngine engine, JsonWriter writer) {
            // This writes the same header-then-body layout that read requires.
            return value -> {
                writer.beginObject();
                writer.name("header");
                writer.beginObject();
                writer.name("schemaName").value(schema().getName());
                writer.name("schemaVersion").value(schema().getVersion());
                writer.endObject();
                writer.name("body");
                delegate.write(engine, writer).apply(value);
                writer.endObject();
                // Flushing after each value pushes the complete message to the underlying stream.
                writer.flush();
            };
        }
    }
}
