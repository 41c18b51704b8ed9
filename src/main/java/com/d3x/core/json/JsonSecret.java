/*
 * Converts Secret values to and from JSON strings for Gson. The serializer writes the secret's
 * text, encrypted first when a Crypto is present, and the deserializer reads the string back,
 * decrypting it with its own option. Both sides need the same crypto option. Otherwise encrypted
 * text is returned still encrypted, or plain text goes to decrypt and throws.
 */
package com.d3x.core.json;

import com.d3x.core.util.Crypto;
import com.d3x.core.util.Option;
import com.d3x.core.util.Secret;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Secret type JSON converter, encrypting the text when a crypto is present.
 */
class JsonSecret {

    static class Serializer implements JsonSerializer<Secret> {

        private final Option<Crypto> crypto;

        Serializer(Option<Crypto> crypto) {
            this.crypto = crypto;
        }

        @Override
        public JsonElement serialize(Secret secret, Type type, JsonSerializationContext context) {
            // A null secret becomes JSON null rather than a string, which the deserializer's null
            // check turns back into null.
            if (secret == null) {
                return JsonNull.INSTANCE;
            }
            String text = secret.getText();
            // Crypto draws a fresh random IV for each encrypt call, so the same secret writes
            // different text each time.
            return new JsonPrimitive(crypto.isEmpty() ? text : crypto.get().encrypt(text));
        }
    }

    static class Deserializer implements JsonDeserializer<Secret> {

        private final Option<Crypto> crypto;

        Deserializer(Option<Crypto> crypto) {
            this.crypto = crypto;
        }

        @Override
        public Secret deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            // JSON null gives a null Secret, so it never reaches getAsString or decrypt.
            if (json == null || json.equals(JsonNull.INSTANCE)) {
                return null;
            }
            String text = json.getAsString();
            return Secret.of(crypto.isEmpty() ? text : crypto.get().decrypt(text));
        }
    }
}
