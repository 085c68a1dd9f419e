/*
 * Tests for NbrSecretStore on the in-memory AndroidKeyStore provider from stubs. They round-trip
 * secrets and then read the "nbr_secure" preferences directly to check what is stored. Errors are
 * provoked by tampering with a stored value and by deleting the key from the keystore.
 * lastGetError is read right after each get, since it reports on the most recent call.
 */
package com.bridedex.nbrclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.KeyStore;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NbrSecretStore on the stand-in keystore that the test JVM installs (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class NbrSecretStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the store writes to, opened here to inspect and alter its raw contents.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("nbr_secure", Context.MODE_PRIVATE);

    @Test
    public void setThenGetRoundTripsAndStoresOnlyIvAndCiphertext() {
        assertTrue(NbrSecretStore.set(app, "token", "s3cret-token"));
        assertTrue(NbrSecretStore.set(app, "pin", "4711"));

        assertEquals("s3cret-token", NbrSecretStore.get(app, "token"));
        assertNull(NbrSecretStore.lastGetError());
        assertEquals("4711", NbrSecretStore.get(app, "pin"));

        Map<String, ?> stored = prefs.getAll();
        // Two secrets give four entries, one IV and one ciphertext each under the name plus .iv
        // and .data.
        assertEquals(4, stored.size());
        // The stored IV must decode to 12 bytes.
        assertEquals(12, Base64.decode((String) stored.get("token.iv"), Base64.NO_WRAP).length);
        for (Object value : stored.values()) {
            // No stored value may contain either plaintext.
            assertFalse(value.toString().contains("s3cret") || value.toString().contains("4711"));
        }
    }

    @Test
    public void missesAndFailuresReturnNullWithTheirReason() throws Exception {
        assertNull(NbrSecretStore.get(app, "never_set"));
        // A name that was never set is a plain miss: null with no error, unlike the failures
        // below.
        assertNull(NbrSecretStore.lastGetError());

        // A null value is refused rather than stored.
        assertFalse(NbrSecretStore.set(app, "nothing", null));

        // Altered ciphertext fails the GCM tag check.
        assertTrue(NbrSecretStore.set(app, "token", "s3cret-token"));
        byte[] data = Base64.decode(prefs.getString("token.data", null), Base64.NO_WRAP);
        // Flipping the lowest bit of the first ciphertext byte is enough to break the tag.
        data[0] ^= 1;
        prefs.edit().putString("token.data", Base64.encodeToString(data, Base64.NO_WRAP)).commit();
        assertNull(NbrSecretStore.get(app, "token"));
        // The error is reported as the exception's simple class name.
        assertEquals("AEADBadTagException", NbrSecretStore.lastGetError());

        // Stored data whose key has left the keystore.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Deleting the alias from the stub keystore leaves ciphertext with no key, reported as
        // no_key.
        keyStore.deleteEntry("nbr_account_secret_key");
        assertNull(NbrSecretStore.get(app, "token"));
        assertEquals("no_key", NbrSecretStore.lastGetError());
    }
}
