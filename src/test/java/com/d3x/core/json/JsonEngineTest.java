/*
 * Tests JsonEngine and JsonIO round trips. They cover plain objects, JDK value types, durations in
 * several text forms and Option values. They also cover schema envelopes, versioned readers,
 * registered Gson serializers and deserializers, and a custom JsonAdapter using its default
 * helpers. The rest covers collection views and file, URL, reader and stream input and output.
 * Person and Address get equals from Lombok, so a value read back can be compared with the one
 * written.
 */
package com.d3x.core.json;

import com.d3x.core.util.Generic;
import com.d3x.core.util.IdVersion;
import com.d3x.core.util.Option;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.StringReader;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonEngineTest {

    @EqualsAndHashCode @AllArgsConstructor
    static class Address {
        String street;
        int number;
    }

    @EqualsAndHashCode @AllArgsConstructor
    static class Person {
        String name;
        Address address;
        String nick;
    }

    /**
     * One field per type whose written text the next test checks.
     */
    @EqualsAndHashCode @AllArgsConstructor
    static class Special {
        LocalDate date;
        LocalTime time;
        LocalDateTime dateTime;
        ZonedDateTime zoned;
        URL url;
        Year year;
        ZoneId zone;
        File file;
        Currency currency;
        TimeZone timeZone;
        IdVersion idVersion;
    }

    /**
     * Has no equals, so only its Option field is checked after reading an explicit JSON null.
     */
    static class Holder {
        Option<String> nick;
    }

    /**
     * JUnit's default lifecycle makes a new test instance per test, so each test registers schemas
     * and adapters on an engine of its own.
     */
    private final JsonEngine engine = new JsonEngine();
    /**
     * nick is null, so equality after reading also needs the null member to come back as null.
     */
    private final Person jack = new Person("Jack", new Address("Main", 12), null);

    @Test
    void plainObjectRoundTrips() {
        JsonIO<Person> io = engine.io(Person.class);
        String json = io.toString(jack);
        assertTrue(json.contains("\"street\": \"Main\""), json);
        assertEquals(jack, io.fromString(json));
    }

    @Test
    void jdkTypesWriteInEngineFormAndReadBack() throws Exception {
        // The zoned value is in London in January, when the offset is zero, so its expected text
        // shows Z before the zone id.
        Special value = new Special(LocalDate.of(2016, 1, 2), LocalTime.of(10, 12, 12), LocalDateTime.of(2016, 1, 2, 10, 12, 12),
                ZonedDateTime.of(2016, 1, 2, 10, 12, 12, 0, ZoneId.of("Europe/London")), new URL("http://localhost/x"), Year.of(2024),
                ZoneId.of("Europe/London"), new File("/tmp/a.json"), Currency.getInstance("EUR"), TimeZone.getTimeZone("America/New_York"),
                IdVersion.parse("trade:1:7"));
        JsonIO<Special> io = engine.io(Special.class);
        String json = io.toString(value);
        // Forms are checked as substrings of the default output, which puts a space after each
        // colon.
        for (String form : List.of("\"date\": \"2016-01-02\"", "\"time\": \"10:12:12\"", "\"dateTime\": \"2016-01-02T10:12:12\"",
                "\"zoned\": \"2016-01-02T10:12:12Z[Europe/London]\"", "\"url\": \"http://localhost/x\"", "\"year\": 2024",
                "\"zone\": \"Europe/London\"", "\"file\": \"/tmp/a.json\"", "\"currency\": \"EUR\"", "\"timeZone\": \"America/New_York\"",
                "\"idVersion\": \"trade:1:7\"")) {
            assertTrue(json.contains(form), form + " in " + json);
        }
        assertEquals(value, io.fromString(json));
        // parse splits at the last ':', so the id may hold colons itself: trade:1:7 gives id
        // trade:1 and version 7.
        assertEquals(new IdVersion("trade:1", 7), IdVersion.parse("trade:1:7"));
        assertThrows(IllegalArgumentException.class, () -> IdVersion.parse("trade"));
        // A non-numeric version fails in Integer.parseInt, whose NumberFormatException is an
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> IdVersion.parse("trade:x"));
    }

    @Test
    void durationReadsEachFormAndRejectsMalformed() {
        JsonIO<Duration> io = engine.io(Duration.class);
        // A bare JSON number is read as milliseconds.
        assertEquals(Duration.ofMillis(2500), io.fromString("2500"));
        assertEquals(Duration.ofMillis(2500), io.fromString("\"2.5s\""));
        assertEquals(Duration.ofMillis(1500), io.fromString("\"1.5 sec\""));
        // Fractions scale by the unit: 2.5 minutes is 150 seconds, and 2.5 days below is 60 hours.
        assertEquals(Duration.ofSeconds(150), io.fromString("\"2.5 min\""));
        assertEquals(Duration.ofMinutes(150), io.fromString("\"2.5h\""));
        assertEquals(Duration.ofHours(60), io.fromString("\"2.5 days\""));
        // Parts of a millisecond are cut, not rounded: 2.7ms reads as 2ms.
        assertEquals(Duration.ofMillis(2), io.fromString("\"2.7ms\""));
        // Blank text reads as a zero duration.
        assertEquals(Duration.ZERO, io.fromString("\" \""));
        // Negative values and unknown units must fail with JsonException.
        assertThrows(JsonException.class, () -> io.fromString("\"-5s\""));
        assertThrows(JsonException.class, () -> io.fromString("\"5 weeks\""));
        // 93784005 ms is 1 day, 2 hours, 3 minutes, 4 seconds and 5 ms, so the round trip checks
        // that no part is lost.
        Duration duration = Duration.ofMillis(93784005);
        assertEquals(duration, io.fromString(io.toString(duration)));
    }

    @Test
    void optionWritesEmptyAsNullAndReadsNullAsEmpty() {
        // Generic.of supplies the parameterized type Option<String>, which a class literal can't
        // express.
        JsonIO<Option<String>> io = engine.io(Generic.of(Option.class, String.class));
        assertEquals("null", io.toString(Option.empty()));
        assertTrue(io.fromString("null").isEmpty());
        assertEquals("Jack", io.fromString(io.toString(Option.of("Jack"))).get());
        // A field of type Option must read JSON null as an empty option, not leave the field null.
        assertTrue(engine.io(Holder.class).fromString("{\"nick\": null}").nick.isEmpty());
    }

    @Test
    void envelopeWritesHeaderAndBodyAndChecksSchema() {
        engine.register(JsonSchema.of(Person.class, "person", 1));
        JsonIO<Person> io = engine.io(Person.class).schema(true);
        String json = io.toString(jack);
        // The output holds the schema header, with schemaName and schemaVersion, and the value
        // under body.
        assertTrue(json.contains("\"schemaName\": \"person\"") && json.contains("\"body\""), json);
        assertEquals(jack, io.fromString(json));
        // Reading checks the header against the registered schema, so a changed name or version
        // must fail.
        assertThrows(JsonException.class, () -> io.fromString(json.replace("\"person\"", "\"people\"")));
        assertThrows(JsonException.class, () -> io.fromString(json.replace("\"schemaVersion\": 1", "\"schemaVersion\": 2")));
    }

    @Test
    void versionsReadWithTheirOwnAdapters() {
        // Version 1 stored the name under "fullName"
        engine.register(JsonSchema.of(Person.class, "person", 1), (JsonDeserializer<Person>) (json, type, ctx) ->
                new Person(json.getAsJsonObject().get("fullName").getAsString(), null, null));
        // Version 2 has no adapter of its own, so it uses the default mapping.
        engine.register(JsonSchema.of(Person.class, "person", 2));
        // The io without a version must use version 2 here, since the version 1 reader would find
        // no fullName in this output.
        assertEquals(jack, engine.io(Person.class).fromString(engine.io(Person.class).toString(jack)));
        // version(1) selects the reader registered for that version.
        assertEquals("Jill", engine.io(Person.class).version(1).fromString("{\"fullName\": \"Jill\"}").name);
        // No version 3 is registered, so reading must fail.
        assertThrows(JsonException.class, () -> engine.io(Person.class).version(3).fromString("{}"));
    }

    @Test
    void registeredSerializersAndDeserializersAreUsed() {
        engine.register(Address.class, (JsonSerializer<Address>) (v, t, ctx) -> new JsonPrimitive(v.street + "/" + v.number));
        engine.register(Address.class, (JsonDeserializer<Address>) (v, t, ctx) ->
                new Address(v.getAsString().split("/")[0], Integer.parseInt(v.getAsString().split("/")[1])));
        assertEquals("\"Main/12\"", engine.io(Address.class).toString(jack.address));
        assertEquals(jack.address, engine.io(Address.class).fromString("\"Main/12\""));
        // The registration also applies to Address as a field inside Person.
        assertTrue(engine.io(Person.class).toString(jack).contains("\"address\": \"Main/12\""));

        // The same kind of pair registered under a schema instead of a bare class turns Year's
        // number form into a Y-prefixed string.
        JsonSchema schema = JsonSchema.of(Year.class, "year", 2);
        engine.register(schema, (JsonSerializer<Year>) (v, t, ctx) -> new JsonPrimitive("Y" + v.getValue()));
        engine.register(schema, (JsonDeserializer<Year>) (v, t, ctx) -> Year.of(Integer.parseInt(v.getAsString().substring(1))));
        assertEquals("\"Y2024\"", engine.io(Year.class).toString(Year.of(2024)));
        assertEquals(Year.of(2024), engine.io(Year.class).fromString("\"Y2024\""));
    }

    /** Writes an address as {"street":..., "number":..., "score":..., "owner":..., "tags":[...]} with the default helpers */
    static class AddressAdapter implements JsonAdapter<Address> {
        /**
         * NaN at first, so the first write gives a score that the reader returns as empty.
         */
        double score = Double.NaN;
        /**
         * Keep what the latest read saw, so the test can inspect them after fromString returns.
         */
        Option<Double> scoreRead;
        Option<Person> ownerRead;

        @Override
        public JsonSchema schema() {
            return JsonSchema.of(Address.class, "address", 1);
        }

        @Override
        public Read<Address> read(JsonEngine engine, JsonReader reader) {
            // Reads members by position and ignores their names, so it depends on the write order:
            // street, number, score, owner, tags.
            return () -> {
                reader.beginObject();
                reader.nextName();
                String street = readString(reader).get();
                reader.nextName();
                int number = readInt(reader).get();
                reader.nextName();
                scoreRead = readDouble(reader);
                reader.nextName();
                ownerRead = readObject(engine, reader, Person.class);
                reader.nextName();
                // The tags array is skipped, but it must still be consumed before endObject.
                reader.skipValue();
                reader.endObject();
                return new Address(street, number);
            };
        }

        @Override
        public Write<Address> write(JsonEngine engine, JsonWriter writer) {
            return value -> {
                writer.beginObject();
                writeString(writer, "street", value.street);
                writer.name("number").value(value.number);
                writeDouble(writer, "score", score);
                writer.name("owner");
                // The owner is a fixed Person written through the engine, which the reader gets
                // back through readObject.
                writeObject(engine, writer, Person.class, new Person("Jack", null, null));
                writer.name("tags");
                writeList(engine, writer, String.class, List.of("a", "b"));
                writer.endObject();
            };
        }
    }

    @Test
    void customAdapterRoundTripsWithDefaultHelpers() {
        AddressAdapter adapter = new AddressAdapter();
        engine.register(adapter);
        String json = engine.io(Address.class).toString(jack.address);
        assertTrue(json.contains("\"tags\": [") && json.contains("\"owner\": {"), json);
        assertEquals(jack.address, engine.io(Address.class).fromString(json));
        // The NaN score written first reads back as empty.
        assertTrue(adapter.scoreRead.isEmpty());
        assertEquals("Jack", adapter.ownerRead.get().name);
        // The write lambda reads score each time it runs, so the next write carries 2.5.
        adapter.score = 2.5;
        engine.io(Address.class).fromString(engine.io(Address.class).toString(jack.address));
        assertEquals(2.5, adapter.scoreRead.get());
    }

    @Test
    void objectTypeDispatchesOnHeaderSchema() {
        // Only version 2 is registered, and the header written for an Object io must carry it.
        engine.register(JsonSchema.of(Person.class, "person", 2));
        JsonIO<Object> io = engine.io(Object.class);
        String json = io.toString(jack);
        assertTrue(json.contains("\"schemaVersion\": 2"), json);
        // The header's schema name lets the reader pick Person even though the io is typed as
        // Object.
        assertEquals(jack, io.fromString(json));
        // An unregistered schema name can't be mapped to a type, so reading must fail.
        assertThrows(JsonException.class, () -> io.fromString(json.replace("\"person\"", "\"people\"")));
        // JSON null reads as null without any header.
        assertNull(io.fromString("null"));
    }

    @Test
    void collectionsRoundTrip() throws Exception {
        JsonIO<String> strings = engine.io(String.class);
        List<String> list = List.of("b", "a", "b");
        // The list view keeps order and the duplicate b.
        assertEquals(list, strings.asList().fromString(strings.asList().toString(list)));
        assertEquals(Set.of("a", "b"), strings.asSet().fromString(strings.asSet().toString(Set.of("a", "b"))));
        assertEquals(list, strings.asStream().fromString("[\"b\", \"a\", \"b\"]").collect(Collectors.toList()));
        // Whitespace is stripped because the default output is pretty printed.
        assertEquals("[\"b\",\"a\",\"b\"]", strings.asStream().toString(list.stream()).replaceAll("\\s", ""));
        Iterator<String> iterator = strings.asIterator().fromString(strings.asIterator().toString(list.iterator()));
        assertEquals("b", iterator.next());
        JsonIO<SortedSet<String>> sorted = engine.io(Generic.of(SortedSet.class, String.class));
        // The sorted set drops the second a and orders the rest, so first gives a.
        SortedSet<String> read = sorted.fromString("[\"c\", \"a\", \"b\", \"a\"]");
        assertEquals(new TreeSet<>(List.of("a", "b", "c")), read);
        assertEquals("a", read.first());

        // Each read gives a collection of its own
        JsonIO<List<List<String>>> nested = engine.io(Generic.of(List.class, Generic.of(List.class, String.class)));
        assertEquals(List.of(List.of("a", "b"), List.of("c")), nested.fromString("[[\"a\",\"b\"],[\"c\"]]"));
        // Two top-level arrays in one text need a lenient reader.
        JsonReader reader = new JsonReader(new StringReader("[\"a\"] [\"b\", \"c\"]"));
        reader.setStrictness(Strictness.LENIENT);
        // The input wraps this reader, so each read continues where the last one stopped.
        JsonIO<List<String>>.Input input = strings.asList().input(reader);
        List<String> first = input.read();
        List<String> second = input.read();
        assertNotSame(first, second);
        assertEquals(List.of("a"), first);
        assertEquals(List.of("b", "c"), second);
    }

    @Test
    void filesAndStreamsReadBack(@TempDir File dir) throws Exception {
        JsonIO<Person> io = engine.io(Person.class);
        File plain = new File(dir, "person.json");
        File compressed = new File(dir, "person.json.gz");
        // Closing the output in try-with-resources flushes the file before it is read below.
        try (JsonIO<Person>.Output output = io.output(plain)) {
            output.write(jack);
        }
        io.output(compressed, true).write(jack);
        assertEquals(jack, io.input(plain).read());
        assertEquals(jack, io.input(compressed, true).read());
        // The same value must read back from a URL, a Reader, an InputStream and a String, as well
        // as from a File.
        assertEquals(jack, io.input(plain.toURI().toURL()).read());
        assertEquals(jack, io.input(new FileReader(plain)).read());
        assertEquals(jack, io.input(new FileInputStream(plain)).read());
        assertEquals(jack, io.input(new StringReader(io.toString(jack))).read());

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // pretty(false) writes compact output with no newline, and it still reads back.
        io.output(os).pretty(false).write(jack);
        assertFalse(os.toString().contains("\n"), os.toString());
        assertEquals(jack, io.fromString(os.toString()));
    }
}
