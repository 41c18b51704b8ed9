package com.d3x.core.json;

import com.d3x.core.util.Cron;
import com.d3x.core.util.Crypto;
import com.d3x.core.util.IdVersion;
import com.d3x.core.util.Option;
import com.d3x.core.util.Secret;
import com.d3x.core.util.Try;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

/**
 * <p>
 * Supports efficient, generic json serialization of immutable 'Domain objects' representing a structured message, whose
 * structure changes over time.  Generic json serialization of objects like e.g. java domain objects is non longer possible
 * when the json message structure changes. Say for example we have the following object structure.
 *
 * <pre>
 * class Sample {
 *   public String name;
 *   public Date dob;
 * }
 * </pre>
 * The json object would look like this
 * <pre>
 * {
 *   "name":"Jack",
 *   "dob":"2016-01-02T10:12:12"
 * }
 * </pre>
 * When the object is persisted it is usually written with no structure information.  If the structure changes it might
 * look like this
 * <pre>
 * {
 *   "name":"Jack",
 *   "dob":"2016-01-02T10:12:12",
 *   "type":"customer"
 * }
 * <pre>
 * As each json object change any persisted data stored against a prior structure or collection which retains the same
 * JVM object structure (i.e. by type) can no longer be reliably deserialized.
 *
 * <p>
 * As a simple work around in version 'n + 1' of the main JVM message encapsulating the various object fields (which could
 * also have their own internal structure and could change over time) an envelope message header is written to json
 * with a JVM 'name/type' and version, so that when the data is read back in later revisions of the software the
 * deserializer knows exactly how to handle the json content. In a JSON structure it looks like this
 * <pre>
 * {
 *   "header" : {"type":"sample", "version":"2"},
 *   "body"   : {"name":"Jack", "dob":"2016-01-02T10:12:12", "type":"customer"}
 * }
 * </pre>
 * This allows older schema version to remain operable.  JVM based server side components always need to support
 * older versions via migrations when instantiating the domain object.
 *
 * <p>
 * Date/times (i.e. date, time, datetime and zoned datetime) are always serialized in ISO format, irrespective of
 * the json schema version.
 *
 */
public class JsonEngine {

  // We cache gson instances built against specific draft versions of json schema
  private Map<Integer,Gson> gsonMap = new HashMap<>();

  // We cache instances of the latest schema version against the type
  private Map<Type, JsonSchema> latestMap = new HashMap<>();

  // We index the schema/adapters
  private Map<JsonSchema, JsonAdapter<?>> ioMap = new HashMap<>();

  // We build GsonBuilders and cache
  private Map<Integer,GsonBuilder> builderMap = new HashMap<>();

  // We do a reverse index from schema to value type
  private Map<String,Type> schemaTypeMap = new HashMap<>();

  // The date formats
  private DateTimeFormatter dateFormat        = DateTimeFormatter.ISO_LOCAL_DATE;
  private DateTimeFormatter timeFormat        = DateTimeFormatter.ISO_LOCAL_TIME;
  private DateTimeFormatter dateTimeFormat    = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
  private DateTimeFormatter zonedDateTimeFormat = DateTimeFormatter.ISO_ZONED_DATE_TIME;

  // The crypto for secrets, which every builder takes when it is made
  private Option<Crypto> crypto = Option.empty();

  public JsonEngine() {
    builder(1); // Built on the fly if not found for version
  }

  /**
   * Returns a Gson instance configured for the given json schema draft version.
   *
   * @param version The desired schema version
   * @return The gson object
   */
  public synchronized Gson getGson(int version) {
    Gson gson = gsonMap.get(version);
    if (gson != null) {
      return gson;
    } else {
      GsonBuilder builder = builder(version);
      gson = builder.create();
      gsonMap.put(version, gson);
      return gson;
    }
  }

  /**
   * Return a builder for the specified draft schema version
   *
   * @param version The schema version
   * @return The gson builder
   */
  private synchronized GsonBuilder builder(int version) {

    GsonBuilder builder = builderMap.get(version);
    if (builder != null) {
      return builder;
    }

    builder = new GsonBuilder();

    // Standard configuration
    builder.disableHtmlEscaping();
    // This makes NaN and the infinities write as bare tokens; by default Gson rejects them with an
    // exception.
    builder.serializeSpecialFloatingPointValues();

    // Add in the serializers for the special and JDK classes
    registerSerializers(builder);
    // Add in the deserializers for the special and JDK classes
    registerDeserializers(builder);

    // Make sure we cache this for later requests with the same version
    builderMap.put(version, builder);

    return builder;
  }

  private void registerSerializers(GsonBuilder builder) {

    // Register any necessary type adapters for special D3X and JDK objects
    builder.registerTypeAdapter(Cron.class, new JsonCron.Serializer());
    builder.registerTypeAdapter(Option.class, new JsonOption.Serializer());
    builder.registerTypeAdapter(Duration.class, new JsonDuration.Serializer());
    // Secrets use the engine's crypto, if any. crypto() replaces this pair of adapters on existing builders.
    builder.registerTypeAdapter(Secret.class, new JsonSecret.Serializer(crypto));

    builder.registerTypeAdapter(URL.class, serializer(v -> new JsonPrimitive(v.toString())));
    builder.registerTypeAdapter(Year.class, serializer((Year v) -> new JsonPrimitive(v.getValue())));
    builder.registerTypeHierarchyAdapter(ZoneId.class, serializer((ZoneId v) -> new JsonPrimitive(v.getId())));
    builder.registerTypeAdapter(File.class, serializer((File v) -> new JsonPrimitive(v.getAbsolutePath())));
    builder.registerTypeAdapter(Currency.class, serializer((Currency v) -> new JsonPrimitive(v.getCurrencyCode())));
    builder.registerTypeAdapter(IdVersion.class, serializer(v -> new JsonPrimitive(v.toString())));
    builder.registerTypeHierarchyAdapter(TimeZone.class, serializer((TimeZone v) -> new JsonPrimitive(v.getID())));

    // Dates and times use the ISO formats held in the fields, so for example a LocalDate writes as
    // "2016-01-02".
    builder.registerTypeAdapter(LocalDate.class, serializer((LocalDate v) -> new JsonPrimitive(v.format(dateFormat))));
    builder.registerTypeAdapter(LocalTime.class, serializer((LocalTime v) -> new JsonPrimitive(v.format(timeFormat))));
    builder.registerTypeAdapter(LocalDateTime.class, serializer((LocalDateTime v) -> new JsonPrimitive(v.format(dateTimeFormat))));
    builder.registerTypeAdapter(ZonedDateTime.class, serializer((ZonedDateTime v) -> new JsonPrimitive(v.format(zonedDateTimeFormat))));
  }

  /**
   * Register any necessary type adapters for special D3X and JDK objects
   *
   * @param builder The builder reference
   */
  private void registerDeserializers(GsonBuilder builder) {

    builder.registerTypeAdapter(Cron.class, new JsonCron.Deserializer());
    builder.registerTypeAdapter(Option.class, new JsonOption.Deserializer());
    // Registered after the Option adapters, so Gson asks it first
    builder.registerTypeAdapterFactory(new JsonOption.NullAsEmpty());
    builder.registerTypeAdapter(Duration.class, new JsonDuration.Deserializer());
    builder.registerTypeAdapter(Secret.class, new JsonSecret.Deserializer(crypto));

    builder.registerTypeAdapter(URL.class, deserializer(v -> Try.call(() -> new URL(v.getAsString()))));
    // A Year is stored as a JSON number, not a string, which matches the serializer above.
    builder.registerTypeAdapter(Year.class, deserializer(v -> Year.of(v.getAsInt())));
    builder.registerTypeAdapter(ZoneId.class, deserializer(v -> ZoneId.of(v.getAsString())));
    builder.registerTypeAdapter(File.class, deserializer(v -> new File(v.getAsString())));
    builder.registerTypeAdapter(Currency.class, deserializer(v -> Currency.getInstance(v.getAsString())));
    builder.registerTypeAdapter(IdVersion.class, deserializer(v -> IdVersion.parse(v.getAsString())));
    builder.registerTypeAdapter(TimeZone.class, deserializer(v -> TimeZone.getTimeZone(v.getAsString())));

    builder.registerTypeAdapter(LocalDate.class, deserializer(v -> LocalDate.parse(v.getAsString(), dateFormat)));
    builder.registerTypeAdapter(LocalTime.class, deserializer(v -> LocalTime.parse(v.getAsString(), timeFormat)));
    builder.registerTypeAdapter(LocalDateTime.class, deserializer(v -> LocalDateTime.parse(v.getAsString(), dateTimeFormat)));
    builder.registerTypeAdapter(ZonedDateTime.class, deserializer(v -> ZonedDateTime.parse(v.getAsString(), zonedDateTimeFormat)));

  }

  /**
   * Registers the io adapter against its schema and updates the latest schema for the adapter's type
   *
   * @param io      The adapter to register
   * @param <T>     The type of the value handled by the adapter
   * @return This engine
   */
  public <T> JsonEngine register(JsonAdapter<T> io) {

    // Write the (default,delegate) adapter into the schema map
    ioMap.put(io.schema(), io);

    // And add this into the map of io by type
    JsonSchema schema = io.schema();
    // A type can be registered at several versions. latestMap keeps the highest version seen so
    // far, so registering a lower version later does not displace it.
    Type type = schema.getType();
    String name = schema.getName();

    // Now we construct a comparator to order schema so that the 'latest' is returned
    Comparator<JsonSchema> comparator = Comparator.comparingInt(JsonSchema::getVersion);

    // Stream the types into the map excludeing all but the 'latest' version of the schema for the type,
    JsonSchema latest = ioMap.keySet().stream()
        .filter(v -> v.getType().equals(type))
        .max(comparator)
        .orElse(io.schema());

    // And cache the 'latest' schema for the type
    latestMap.put(type, latest);
    // Names form the reverse index used when reading envelopes. If two types are registered under
    // the same name, the later one wins.
    schemaTypeMap.put(name, type);

    return this;
  }

  /**
   * Register gson based serialization for the given schema
   *
   * @param schema The schema to register
   * @return This engine
   */
  public JsonEngine register(JsonSchema schema) {

    // The Gson captured here is the one built before the adapters below are added, because each
    // put() rebuilds this version's Gson afterwards. The lambdas therefore delegate to a Gson that
    // lacks them and do not call back into themselves.
    Gson gson = getGson(schema.getVersion());

    // Register the serializer and deserializer
    register(schema, (JsonSerializer) (v, t, ctx) -> gson.toJsonTree(v));
    register(schema, (JsonDeserializer) (v, t, ctx) -> gson.fromJson(v, t));

    return this;
  }

  /**
   * @param schema The schema to register
   * @param serializer The json serializer
   * @param <T> The type of the serializer
   * @return The engine reference
   */
  public <T> JsonEngine register(@NonNull JsonSchema schema, @NonNull JsonSerializer<T> serializer) {
    return put(schema, serializer);
  }

  /**
   * @param type The deserializer type
   * @param deserializer The deserializer
   * @param <T> The type of the deserializer
   */
  public <T> JsonEngine register(@NonNull Class<T> type, @NonNull JsonDeserializer<T> deserializer) {
    // Class-based registrations always go in at schema version 1 and use the version 1 Gson.
    return put(JsonSchema.of(type, 1), deserializer);
  }

  /**
   * @param type The serializer type
   * @param serializer The serializer
   * @param <T> The type of the serializer
   */
  public <T> JsonEngine register(@NonNull Class<T> type, @NonNull JsonSerializer<T> serializer) {
    return put(JsonSchema.of(type, 1), serializer);
  }

  /**
   * Register a custom deserializer for the specified schema
   *
   * @param schema The json schema (version defines the gson serialization version)
   * @param deserializer The deserializer function
   * @param <T> The type Class
   */
  public <T> JsonEngine register(@NonNull JsonSchema schema, @NonNull JsonDeserializer<T> deserializer) {
    return put(schema, deserializer);
  }

  /**
   * This routes the adapter into the Gson for the schema's version, maps the schema name to its
   * type, and adds a DefaultAdapter so the schema shows up in ioMap and latestMap.
   */
  private JsonEngine put(JsonSchema schema, Object gsonAdapter) {

    // Add in the proper gson gsonAdapter for the schema version
    int version = schema.getVersion();
    builder(version).registerTypeAdapter(schema.getType(), gsonAdapter);
    // The builder is cached per version and mutated in place. The cached Gson for the version must
    // be recreated, or getGson() keeps returning one built without this adapter.
    gsonMap.put(version, builder(version).create());
    // Register the schema/type mapping
    schemaTypeMap.put(schema.getName(), schema.getType());

    // So we register an default adapter for the schema to generate the entry in the schema/gsonAdapter map
    register(new DefaultAdapter(schema));

    return this;
  }

  /**
   * Registers secret serializers / deserializers which use the given crypto for encryption and decryption
   *
   * @param crypto The crypto reference for secret encryption
   * @return This engine
   */
  public JsonEngine crypto(Crypto crypto) {

    // A builder first created after this call takes the crypto from this field
    this.crypto = Option.of(crypto);

    // For each builder we register the crypto serializers / deserializers and rebuild the gson
    builderMap.forEach((version, builder)  -> {
      // These registrations come after the defaults, and Gson gives later registrations for the
      // same type precedence.
      builder.registerTypeAdapter(Secret.class, new JsonSecret.Serializer(Option.of(crypto)));
      builder.registerTypeAdapter(Secret.class, new JsonSecret.Deserializer(Option.of(crypto)));
      // A built Gson does not see later builder changes, so every builder touched here is rebuilt
      // and its cached Gson replaced.
      gsonMap.put(version, builder.create());
    });

    return this;
  }

  /**
   * The JsonIO is bound to this engine, so it sees registrations made after it is created.
   */
  public <T> JsonIO<T> io(Type type) {
    return new JsonIO<>(type, this);
  }

  public <T> JsonIO<T> io(Class<T> type) {
    return new JsonIO<>(type, this);
  }

  /**
   * Returns the specified io adapter for the given io type and the latest version that we have on hand.  If the
   * registry does not hold an adaptor for the type then a default adapter is created for it.
   *
   * @param typeClass The type of the adaptor
   * @param <T> The type of the adaptor
   * @return The JsonAdapter for the type
   */
  public <T> JsonAdapter<T> getAdapter(Class<T> typeClass) {
    return getAdapter((Type)typeClass);
  }

  /**
   * Returns to adaptor for the specified type and version
   *
   * @param typeClass The java type
   * @param version The version (which need not be the value of the highest version we have on file)
   * @param <T> The type of the value
   * @return The type adaptor
   */
  public <T> JsonAdapter<T> getAdapter(Class<T> typeClass, int version) {
    return getAdapter((Type)typeClass, version);
  }

  /**
   * Return an adaptor for the specified type and the latest version that we have on hand. I.e. this may or may
   * not be the highest version that physically exists
   *
   * @param type The type of the adaptor
   * @param <T> The type of the adaptor
   * @return The JsonAdapter for the type
   */
  @SuppressWarnings("unchecked")
  public <T> JsonAdapter<T> getAdapter(Type type) {

    // Look for the latest schema version for the given type
    JsonSchema latest = latestMap.get(type);
    // Registered adapters are checked first, so a registration for Object.class overrides the
    // envelope-reading ObjectAdapter. Adapters built below are created anew on each call and are
    // not cached.
    if (latest != null)  {
      return (JsonAdapter<T>) ioMap.get(latest);
    }

    // If there isn't a bespoke adaptor for the object type then we create an ObjectAdapter
    if (type.equals(Object.class)) {
      return new ObjectAdapter<>();
    }

    // Class<T>
    if (type instanceof Class) {
      // Get a name for the type
      String name = ((Class<?>)type).getSimpleName();
      // We create and return a default adapter that delegates to the GSON Json deserializer
      return new DefaultAdapter<>(JsonSchema.of(type, name, 1));
    }

    // Only List, Collection, Stream, Iterator, Set and SortedSet get element-wise handling here.
    // Any other parameterized type, for example a Map, falls through to a plain Gson adapter.
    if (type instanceof ParameterizedType) {

      ParameterizedType pType = (ParameterizedType) type;
      Type rawType = pType.getRawType();

      // Deal with List<T>, Collection<T>
      if (rawType.equals(List.class) || rawType.equals(Collection.class)) {
        // The element adapter is resolved through this same method, so registered element types
        // keep their versioned adapters and nested collections recurse.
        Type argType = pType.getActualTypeArguments()[0];
        JsonAdapter<Object> delegate = getAdapter(argType);
        JsonSchema schema = JsonSchema.of(type, "list", 1);
        return new ArrayAdapter<>(schema, delegate, ArrayList::new);
      }

      // Deal with Stream<T>
      if (rawType.equals(Stream.class)) {
        Type argType = pType.getActualTypeArguments()[0];
        JsonAdapter<Object> delegate = getAdapter(argType);
        JsonSchema schema = JsonSchema.of(type, "stream", 1);
        return new StreamAdapter<>(schema, delegate);
      }

      // Deal with Iterator<T>
      if (rawType.equals(Iterator.class)) {
        Type argType = pType.getActualTypeArguments()[0];
        JsonAdapter<Object> delegate = getAdapter(argType);
        // Stream and Iterator share the schema name "stream".
        JsonSchema schema = JsonSchema.of(type, "stream", 1);
        return new IteratorAdapter<>(schema, delegate);
      }

      // Deal with Set<T>
      if (rawType.equals(Set.class)) {
        Type argType = pType.getActualTypeArguments()[0];
        JsonAdapter<Object> delegate = getAdapter(argType);
        JsonSchema schema = JsonSchema.of(type, "set", 1);
        return new ArrayAdapter<>(schema, delegate, HashSet::new);
      }

      // Deal with SortedSet<T>
      if (rawType.equals(SortedSet.class)) {
        Type argType = pType.getActualTypeArguments()[0];
        JsonAdapter<Object> delegate = getAdapter(argType);
        JsonSchema schema = JsonSchema.of(type, "sortedSet", 1);
        // A TreeSet without a comparator needs mutually comparable elements. Otherwise adding
        // elements during read throws ClassCastException.
        return new ArrayAdapter<>(schema, delegate, TreeSet::new);
      }

    }

    // Everything else we get back to basics by constructing an adaptor which uses gson for the details
    return new DefaultAdapter<>(JsonSchema.of(type, type.getTypeName(), 1));

  }

  /**
   * Returns to adaptor for the specified type and version
   *
   * @param type The java type
   * @param version The version (which need not be the value of the highest version we have on file)
   * @param <T> The type of the value
   * @return The type adaptor
   */
  @SuppressWarnings("unchecked")
  public <T> JsonAdapter<T> getAdapter(Type type, int version) {
    // If the version is the latest we have on file then we simply return the adaptor
    JsonSchema latest = latestMap.get(type);
    // Unlike getAdapter(Type), this method never falls back to a default adapter. A type with no
    // registration fails even when the requested version is 1.
    if (latest == null) {
      throw new JsonException("No json IO adapter registered for type: " + type);
    }

    if (latest.getVersion() == version) {
      return (JsonAdapter<T>) ioMap.get(latest);
    }

    // We construct the type/version tuple and look it up in the map of adaptors
    String name = latest.getName();
    // Older versions are looked up under the latest schema's name. For example, if the latest is
    // "sample" version 2, a request for version 1 finds only an adapter registered as ("sample",
    // 1) for the same type.
    JsonSchema schema = JsonSchema.of(type, name, version);
    JsonAdapter<?> io = ioMap.get(schema);
    if (io != null) {
      return (JsonAdapter<T>) io;
    }
    throw new JsonException("No json IO adapter for type and version: " + type + ", " + version);
  }

  /**
   * @param function The json element function
   * @param <T> The 'to' type
   * @return The json serializer
   */
  private <T> JsonSerializer<T> serializer(Function<T, JsonElement> function) {
    // The function is applied only to non-null values. A null is written as JSON null.
    return (value, type, ctx) -> (value == null) ? JsonNull.INSTANCE : function.apply(value);
  }

  /**
   * @param function The json deserializer generator
   * @param <T> The from type
   * @return The json deserializer
   */
  private <T> JsonDeserializer<T> deserializer(Function<JsonElement, T> function) {
    // A missing value or JSON null becomes null before the function runs, so the parsing lambdas
    // never see a null.
    return (value, type, ctx) -> (value == null || value.equals(JsonNull.INSTANCE)) ? null : function.apply(value);
  }

  /**
   * Default implementation
   *
   */
  private class DefaultAdapter<T> implements JsonAdapter<T> {

    /**
     * Delegates all work to the Gson for the schema's version, using the schema's type as the
     * declared type.
     */
    @Getter @Accessors(fluent = true)
    private JsonSchema schema;

    @Override
    public final Read<T> read(JsonEngine engine, JsonReader reader) {
      // The adapter may be written against a different version of the schema. There has to be a code mechanism
      // to make sure backward compatibility is maintained when deserializing
      return () -> {
        // The Gson is fetched when the Read is applied, not when read() is called. A Gson rebuilt
        // by later registrations or by crypto() is therefore still used.
        int version = schema.getVersion();
        Gson gson = getGson(version);
        return gson.fromJson(reader, schema.getType());
      };
    }

    @Override
    public final Write<T> write(JsonEngine engine, JsonWriter writer) {
      // The adapter may be written against a different version of the schema. There has to be a code mechanism
      // to make sure backward compatibility is maintained when deserializing
      return (value) -> {
        int version = schema.getVersion();
        Gson gson = getGson(version);
        gson.toJson(value, schema.getType(), writer);
        // The writer is flushed after each value.
        writer.flush();
      };
    }

    public DefaultAdapter(JsonSchema schema) {
      this.schema = schema;
    }
  }

  /**
   * Json adapter for generic 'Object' types.
   * <p>
   * We use the JsonSchema to generate a header for the object. When de-serializing we take this schema and map to a
   * JVM class and then look up the IO adaptor consistent with the data that was written.
   *
   */
  private class ObjectAdapter<T> implements JsonAdapter<T> {

    /**
     * Reads a header/body envelope and dispatches on the schema named in the header. A value is
     * written with the adapter of its runtime class.
     */
    @Override
    public JsonSchema schema() {
      return JsonSchema.of(Object.class, "object", 1);
    }

    @Override
    public JsonAdapter<T> withSchema() {
      return this;
    }

    /**
     * The adapter may be written against a different version of the schema than the one used to store the contents. So
     * we must look inside the storage JSON to see what the schema version used was. There has to be a code mechanism
     * to make sure backward compatibility is maintained for old schema
     *
     * @param engine The json engine reference
     * @param reader The reader reference
     * @return The value
     */
    @Override
    public Read<T> read(JsonEngine engine, JsonReader reader) {
      return () -> {
        // The write side gives JSON null for a null value, so it reads back as null
        if (reader.peek() == JsonToken.NULL) {
          reader.nextNull();
          return null;
        }

        reader.beginObject();

        // Die if name is not header
        String name = reader.nextName();
        // Field order is fixed. "header" must come first and "body" second, matched
        // case-insensitively. Any other order throws before the body is read.
        if (!name.equalsIgnoreCase("header")) {
          throw new JsonException("Malformed json, expect message with 'header' / 'body' structure");
        }

        // Read the message header and then lookup against the registry to read the body
        Gson gson = getGson(1);
        Header header = gson.fromJson(reader, Header.class);

        String schemaName = header.getSchemaName();
        // The header name is resolved through schemaTypeMap, so only names added by register() or
        // put() can be read back. The body is then read with the adapter for the exact version in
        // the header.
        Type type = schemaTypeMap.get(schemaName);
        if (type == null) {
          throw new JsonException("Unrecognized schema type, no IO adapter for: " + schemaName);
        }

        JsonAdapter<Object> io = getAdapter(type, header.getSchemaVersion());

        // Read the body
        name = reader.nextName();
        if (!name.equalsIgnoreCase("body")) {
          throw new JsonException("Malformed json, expect 'body' object in message");
        }

        Object result = io.read(engine, reader).apply();
        // endObject() fails if the envelope holds any field after "body".
        reader.endObject();
        return (T) result;
      };
    }

    @Override
    public Write<T> write(JsonEngine engine, JsonWriter writer) {
      return (value) -> {
        if (value == null) {
          writer.nullValue();
          writer.flush();
        } else {
          // Dispatch uses the runtime class, so the declared Object type does not limit which
          // registered adapter writes the value.
          Class<?> type = value.getClass();
          JsonAdapter<Object> io = (JsonAdapter<Object>) getAdapter(type).withSchema();
          io.write(engine, writer).apply(value);
        }
      };
    }

  }

  /**
   * Serialize an instance of 'Array' and does not interpret the data
   *
   * @param <T> The collection type
   */
  private class ArrayAdapter<T> implements JsonAdapter<T> {

    /**
     * Reads a JSON array into a new collection from the supplier, whose kind (list, set or sorted set)
     * decides ordering and duplicate handling, and writes any Collection as an array.
     */
    @Getter @Accessors(fluent = true)
    private JsonSchema      schema;
    private JsonAdapter<Object> delegate;
    private Supplier<Collection<Object>> supplier;

    public ArrayAdapter(JsonSchema schema, JsonAdapter<Object> delegate, Supplier<Collection<Object>> supplier) {
      this.schema = schema;
      this.delegate = delegate;
      this.supplier = supplier;
    }

    @Override
    public Read<T> read(JsonEngine engine, JsonReader reader) {
      return () -> {
        // A null written as JSON null reads back as null
        if (reader.peek() == JsonToken.NULL) {
          reader.nextNull();
          return null;
        }
        Collection<Object> result = supplier.get();
        reader.beginArray();
        // Get the delegate reader
        Read<Object> input = delegate.read(engine, reader);
        // The single delegate Read is applied once per element, each call consuming one value from
        // the shared reader. An empty array yields the collection with nothing added.
        JsonToken token = reader.peek();
        while (token != JsonToken.END_ARRAY) {
          // Use the delegate to read the next item
          Object item = input.apply();
          // Add to the result list
          result.add(item);
          // Get next token from the array
          token = reader.peek();
        }
        reader.endArray();
        return (T) result;
      };
    }

    @Override
    public Write<T> write(JsonEngine engine, JsonWriter writer) {
      return (value) -> {
        if (value == null) {
          writer.nullValue();
        } else {
          Collection<Object> list = (Collection<Object>)value;
          Write<Object> output = delegate.write(engine, writer);
          // A null collection is written as JSON null, and an empty one as [].
          writer.beginArray();
          for (Object item : list) {
            // Use the delegate to write the json data
            output.apply(item);
          }
          writer.endArray();
          writer.flush();
        }
      };
    }

    @Override
    public JsonAdapter<T> withSchema() {
      // Only the element adapter changes. The schema and the collection supplier are carried over.
      return new ArrayAdapter<>(schema, delegate.withSchema(), supplier);
    }
  }


  /**
   * Serialize an instance of 'Stream' and does not interpret the data
   *
   * @param <T> The collection type
   */
  private class StreamAdapter<T> implements JsonAdapter<T> {

    /**
     * Reading materializes the whole array into a list before returning a stream over it, so
     * reading is not lazy.
     */
    @Getter @Accessors(fluent = true)
    private JsonSchema              schema;
    private JsonAdapter<Object> delegate;

    StreamAdapter(JsonSchema schema, JsonAdapter<Object> delegate) {
      this.schema = schema;
      this.delegate = delegate;
    }

    @Override
    public Read<T> read(JsonEngine engine, JsonReader reader) {
      return () -> {
        // A null written as JSON null reads back as null
        if (reader.peek() == JsonToken.NULL) {
          reader.nextNull();
          return null;
        }
        List<Object> result = new ArrayList<>();
        reader.beginArray();
        // Get the delegate reader
        Read<Object> input = delegate.read(engine, reader);
        JsonToken token = reader.peek();
        while (token != JsonToken.END_ARRAY) {
          // Use the delegate to read the next item
          Object item = input.apply();
          // Add to the result list
          result.add(item);
          // Get next token from the array
          token = reader.peek();
        }
        reader.endArray();
        return (T) result.stream();
      };
    }

    @Override
    public Write<T> write(JsonEngine engine, JsonWriter writer) {
      return (value) -> {
        if (value == null) {
          writer.nullValue();
        } else {
          // Iterate over the elements of the stream
          Iterator<Object> iterator = (Iterator<Object>)((Stream<?>)value).iterator();
          // Writing drives the stream through its iterator, which is a terminal operation. The
          // stream cannot be used again afterwards.
          Write<Object> output = delegate.write(engine, writer);
          // Write the array
          writer.beginArray();
          while (iterator.hasNext()) {
            Object item = iterator.next();
            // Use the delegate to write the json data
            output.apply(item);
          }
          writer.endArray();
          writer.flush();
        }
      };
    }

    @Override
    public JsonAdapter<T> withSchema() {
      return new StreamAdapter<>(schema, delegate.withSchema());
    }
  }

  /**
   * Serialize an instance of 'Iterator' and does not interpret the data
   *
   * @param <T> The collection type
   */
  private class IteratorAdapter<T> implements JsonAdapter<T> {

    /**
     * Reading collects every element before returning an iterator over the list.
     */
    @Getter @Accessors(fluent = true)
    private JsonSchema              schema;
    private JsonAdapter<Object> delegate;

    IteratorAdapter(JsonSchema schema, JsonAdapter<Object> delegate) {
      this.schema = schema;
      this.delegate = delegate;
    }

    @Override
    public Read<T> read(JsonEngine engine, JsonReader reader) {
      return () -> {
        // A null written as JSON null reads back as null
        if (reader.peek() == JsonToken.NULL) {
          reader.nextNull();
          return null;
        }
        List<Object> result = new ArrayList<>();
        reader.beginArray();
        // Get the delegate reader
        Read<Object> input = delegate.read(engine, reader);
        JsonToken token = reader.peek();
        while (token != JsonToken.END_ARRAY) {
          // Use the delegate to read the next item
          Object item = input.apply();
          // Add to the result list
          result.add(item);
          // Get next token from the array
          token = reader.peek();
        }
        reader.endArray();
        return (T) result.iterator();
      };
    }

    @Override
    public Write<T> write(JsonEngine engine, JsonWriter writer) {
      return (value) -> {
        if (value == null) {
          writer.nullValue();
        } else {
          // Writing exhausts the given iterator.
          Iterator<Object> iterator = (Iterator<Object>)value;
          Write<Object> output = delegate.write(engine, writer);
          // Write the array
          writer.beginArray();
          while (iterator.hasNext()) {
            Object item = iterator.next();
            // Use the delegate to write the json data
            output.apply(item);
          }
          writer.endArray();
          writer.flush();
        }
      };
    }

    @Override
    public JsonAdapter<T> withSchema() {
      return new IteratorAdapter<>(schema, delegate.withSchema());
    }
  }

}
