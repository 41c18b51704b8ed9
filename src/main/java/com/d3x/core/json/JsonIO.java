/*
 * Reads and writes values of one type as JSON by asking a JsonEngine for an adapter and driving
 * Gson's streaming JsonReader and JsonWriter with it. The configuring methods never change the
 * receiver: each returns a new JsonIO with the same type, engine, schema flag and version, so a
 * shared instance can be specialised freely. Every input and output overload funnels into its
 * JsonReader or JsonWriter form, which picks the adapter at that moment and wraps it in an Input
 * or Output. fromString and toString use that same path over in-memory byte buffers and turn
 * IOException into JsonException.
 */
package com.d3x.core.json;

import com.d3x.core.util.Generic;
import com.d3x.core.util.IO;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

/**
 * Lombok generates a getter per field and the four-argument constructor that version, schema and
 * the as-collection methods use to copy the configuration.
 */
@Getter
@AllArgsConstructor
public class JsonIO <T> {
    private Type type;
    private JsonEngine engine;
    private boolean schema;
    /**
     * The two-argument constructor sets -1, and any negative value asks the engine for its default
     * adapter rather than a versioned one.
     */
    private int version;


    /**
     * Lombok's NonNull makes this constructor throw NullPointerException when type or engine is
     * null; the generated four-argument constructor has no such check.
     */
    JsonIO(@NonNull Type type, @NonNull JsonEngine engine) {
        this.type = type;
        this.engine = engine;
        this.schema = false;
        this.version = -1;
    }

    public JsonIO<T> version(int version) {
        return new JsonIO<>(type, engine, schema, version);
    }

    public JsonIO<T> schema(boolean schema) {
        return new JsonIO<>(type, engine, schema, version);
    }

    /**
     * The element type is combined with List.class through Generic.of, so the engine is later
     * asked for an adapter of that composite type; asStream, asIterator and asSet do the same with
     * their own container class.
     */
    public JsonIO<List<T>> asList() {
        return new JsonIO<>(Generic.of(List.class, type), engine, schema, version);
    }

    public JsonIO<Stream<T>> asStream() {
        return new JsonIO<>(Generic.of(Stream.class, type), engine, schema, version);
    }

    public JsonIO<Iterator<T>> asIterator() {
        return new JsonIO<>(Generic.of(Iterator.class, type), engine, schema, version);
    }

    public JsonIO<Set<T>> asSet() {
        return new JsonIO<>(Generic.of(Set.class, type), engine, schema, version);
    }

    public Input input(URL url) throws IOException {
        return input(url.openStream());
    }

    /**
     * Reads the file as uncompressed; the three-argument overload lets IO.fromFile treat it as
     * compressed.
     */
    public Input input(File file) throws IOException {
        return input(IO.fromFile(file, false));
    }

    public Input input(File file, boolean compressed) throws IOException {
        return input(IO.fromFile(file, compressed));
    }

    public Input input(String text) {
        return input(new ByteArrayInputStream(text.getBytes()));
    }

    /**
     * Adds buffering, character decoding and a JsonReader on top of the stream, which is only
     * closed when Input.close closes that reader.
     */
    public Input input(InputStream is) {
        return input(new JsonReader(new InputStreamReader(new BufferedInputStream(is))));
    }

    public Input input(Reader reader) {
        return input(new JsonReader(new BufferedReader(reader)));
    }

    /**
     * The adapter is looked up on every call, so one JsonIO can open many inputs; with schema set
     * the adapter is replaced by its withSchema form.
     */
    public Input input(JsonReader reader) {
        // A negative version means the engine's default adapter for the type
        if(this.version < 0) {
            JsonAdapter<T> adapter = engine.getAdapter(type);
            adapter = this.schema ? adapter.withSchema() : adapter;
            return new Input(reader, adapter);
        } else {
            JsonAdapter<T> adapter = engine.getAdapter(type, this.version);
            adapter = this.schema ? adapter.withSchema() : adapter;
            return new Input(reader, adapter);
        }
    }

    /**
     * File outputs pass close as true, so the Output closes its file after a single write.
     */
    public Output output(File file) throws IOException {
        return output(IO.toFile(file), true);
    }

    public Output output(File file, boolean compressed) throws IOException {
        return output(IO.toFile(file, compressed), true);
    }

    /**
     * With close false the caller keeps ownership of the stream, and the Output only flushes it
     * after each write.
     */
    public Output output(OutputStream os) {
        return output(os, false);
    }

    public Output output(OutputStream os, boolean close) {
        return output(new JsonWriter(new OutputStreamWriter(new BufferedOutputStream(os))), close);
    }

    public Output output(JsonWriter writer) {
        return output(writer, false);
    }

    public Output output(JsonWriter writer, boolean close) {
        if(this.version < 0) {
            JsonAdapter<T> adapter = engine.getAdapter(type);
            adapter = this.schema ? adapter.withSchema() : adapter;
            return new Output(close, writer, adapter);
        } else {
            JsonAdapter<T> adapter = engine.getAdapter(type, this.version);
            adapter = this.schema ? adapter.withSchema() : adapter;
            return new Output(close, writer, adapter);
        }
    }

    /**
     * A null string gives null rather than an exception.
     */
    public T fromString(String json) {
        if(json == null) {
            return null;
        }
        ByteArrayInputStream is = new ByteArrayInputStream(json.getBytes());
        try {
            return input(is).read();
        } catch (IOException ex) {
            throw new JsonException("Failed to read object from json", ex);
        } finally {
            IO.close(is);
        }
    }

    /**
     * Writes with two-space indentation and keeps null fields, and returns null for a null value.
     */
    public String toString(T value) {
        if(value == null) {
            return null;
        }
        // 10240 bytes is only the starting capacity; the array grows for larger documents.
        ByteArrayOutputStream os = new ByteArrayOutputStream(10240);
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(os));
        try {
            // This overload leaves close false, so write only flushes, and os holds the whole
            // document before it is turned into a String.
            this.output(writer)
                    .pretty(true)
                    .nulls(true)
                    .write(value);
            return new String(os.toByteArray());
        } catch (IOException ex) {
            throw new JsonException("Failed to serialize object to json", ex);
        } finally {
            IO.close(writer);
            IO.close(os);
        }
    }

    public class Input implements Closeable {
        private JsonReader reader;
        private JsonAdapter<T> adapter;

        /**
         * The adapter's read returns a function that is applied here to build the value; the
         * reader stays open until close.
         */
        public T read() throws IOException {
            return adapter.read(engine, reader).apply();
        }

        @Override
        public void close() {
            IO.close(reader);
        }

        public Input(JsonReader reader, JsonAdapter<T> adapter) {
            this.reader = reader;
            this.adapter = adapter;
        }
    }

    public class Output implements Closeable {
        /**
         * True for File outputs and for output(os, true), which makes write close the writer after
         * its first value.
         */
        private boolean close;
        private boolean closed;
        private JsonWriter writer;
        private JsonAdapter<T> adapter;

        public Output nulls(boolean nulls) {
            writer.setSerializeNulls(nulls);
            return this;
        }

        public Output pretty(boolean pretty) {
            // An empty indent turns pretty printing off in JsonWriter, giving compact output.
            writer.setIndent(pretty ? "  " : "");
            return this;
        }

        public Output htmlSafe(boolean htmlSafe) {
            writer.setHtmlSafe(htmlSafe);
            return this;
        }

        /**
         * The flush pushes the text through the buffered layers even when the writer stays open,
         * so the target holds the full value after each call.
         */
        public void write(T value) throws IOException {
            adapter.write(engine, writer).apply(value);
            writer.flush();
            if(close) {
                close();
            }
        }

        @Override
        public void close() throws IOException {
            // A closed writer cannot flush, and a file Output has closed itself after its write
            if (!closed) {
                closed = true;
                writer.flush();
                writer.close();
            }
        }

        public Output(boolean close, JsonWriter writer, JsonAdapter<T> adapter) {
            this.close = close;
            this.writer = writer;
            this.adapter = adapter;
        }
    }
}
