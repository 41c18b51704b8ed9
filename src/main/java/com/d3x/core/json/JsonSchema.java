package com.d3x.core.json;

import java.lang.reflect.Type;

import lombok.Value;

/**
 * Names the json schema of a type at one version; the engine keys its adapters by it, so two schemas are equal
 * when their type, name and version are equal.
 */
@Value(staticConstructor = "of")
public class JsonSchema {
    Type type;
    String name;
    int version;

    /**
     * Returns a schema named by the type: a class by its simple name, any other type by its type name
     *
     * @param type    The java type
     * @param version The schema version
     * @return The schema
     */
    public static JsonSchema of(Type type, int version) {
        String name = type instanceof Class ? ((Class<?>) type).getSimpleName() : type.getTypeName();
        return of(type, name, version);
    }
}
