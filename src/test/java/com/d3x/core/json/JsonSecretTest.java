/*
 * Checks how JsonEngine writes and reads a Secret field. Without a Crypto the password appears as
 * plain text; with one it is absent from the JSON yet still reads back equal. A registered
 * versioned schema must keep that encryption, and a wrong key or non-cipher input must throw.
 */
package com.d3x.core.json;

import com.d3x.core.util.Crypto;
import com.d3x.core.util.Secret;
import lombok.AllArgsConstructor;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonSecretTest {

    @AllArgsConstructor
    static class Login {
        String user;
        Secret password;
    }

    private final Login login = new Login("jack", Secret.of("hunter2"));

    @Test
    void secretIsPlainWithoutCrypto() {
        JsonIO<Login> io = new JsonEngine().io(Login.class);
        String json = io.toString(login);
        // The match expects a colon followed by one space, so it depends on the writer's spacing.
        assertTrue(json.contains("\"password\": \"hunter2\""), json);
        assertEquals(login.password, io.fromString(json).password);
    }

    @Test
    void secretIsEncryptedWithCryptoInEveryVersion() {
        JsonEngine engine = new JsonEngine().crypto(new Crypto("open sesame"));
        String json = engine.io(Login.class).toString(login);
        assertFalse(json.contains("hunter2"), json);
        assertEquals(login.password, engine.io(Login.class).fromString(json).password);

        // The io fetched after registering version 2 must still encrypt the password.
        engine.register(JsonSchema.of(Login.class, "login", 2));
        String version2 = engine.io(Login.class).toString(login);
        assertFalse(version2.contains("hunter2"), version2);
        assertEquals(login.password, engine.io(Login.class).fromString(version2).password);

        JsonEngine other = new JsonEngine().crypto(new Crypto("wrong"));
        // The text was written with the "open sesame" key, so reading it with another key must
        // fail.
        assertThrows(RuntimeException.class, () -> other.io(Login.class).fromString(json));
        assertThrows(RuntimeException.class, () -> new Crypto("open sesame").decrypt("not cipher text"));
    }
}
