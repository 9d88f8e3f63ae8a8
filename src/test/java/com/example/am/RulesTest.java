/*
 * Unit tests of the app's building blocks without the UI: Crypt round trips under AES and RSA,
 * Database selects, updates and clears in sync and async mode, Utility's file names, dates,
 * genders and settings, and Rest against the AmServer stub. Each test uses the Robolectric
 * application as its context. Database is closed after every test, and the Rest test starts and
 * stops its own server on port 8082.
 */
package com.example.am;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;

import com.example.am.network.Rest;
import com.example.am.storage.Database;
import com.example.am.utility.Crypt;
import com.example.am.utility.Utility;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.AmServer;

/** The rules the app rests on: Crypt, Database, Utility, Rest. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The Robolectric application; Crypt, Database and Utility all take it as their context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Database is reached through static calls, so it is closed after every test, whatever the
     * test left open.
     */
    @After
    public void closeDatabase() {
        Database.close();
    }

    /**
     * AES Crypt keyed by a two-entry array: the Base64 of the password's bytes, then an empty
     * string; two different passwords give two different keys.
     */
    private Crypt aes(String password) {
        Crypt crypt = new Crypt(app, "AES");
        crypt.setKeys(new Object[]{Utility.base64Encode(password.getBytes(), ""), ""});
        return crypt;
    }

    // Crypt

    @Test
    public void aesRoundTripAndRejectsChangedOrForeignCiphertext() throws Exception {
        Crypt crypt = aes("пароль");
        String cipher = crypt.encrypt("Секрет");
        // Encrypting the same text twice must give two different ciphertexts.
        assertNotEquals(cipher, crypt.encrypt("Секрет"));
        assertEquals("Секрет", crypt.decrypt(cipher));
        // A wrong key does not throw: decrypt hands back its input unchanged.
        assertEquals(cipher, aes("другой").decrypt(cipher));
        byte[] bytes = Utility.base64Decode(cipher, "");
        // Flips the lowest bit of the last byte so the ciphertext no longer matches; decrypt again
        // returns it as given rather than garbled text.
        bytes[bytes.length - 1] ^= 1;
        String changed = Utility.base64Encode(bytes, "");
        assertEquals(changed, crypt.decrypt(changed));
        // Streams follow the same rules: the six bytes come back after a round trip, and a foreign
        // key leaves the encrypted bytes as they are.
        byte[] file = {0, 1, 2, 3, 4, 5};
        byte[] encrypted = Utility.toBytesInputStream(crypt.encryptFile(new ByteArrayInputStream(file)));
        assertArrayEquals(file, Utility.toBytesInputStream(crypt.decryptFile(new ByteArrayInputStream(encrypted))));
        assertArrayEquals(encrypted, Utility.toBytesInputStream(aes("другой").decryptFile(new ByteArrayInputStream(encrypted))));
    }

    @Test
    public void rsaRoundTripWithPublicKeyOnlyAndForeignPairFails() {
        Crypt owner = new Crypt(app, "RSA");
        // The owner keeps the whole pair; index 1 of the generated keys goes to the sender, next
        // to an empty first entry.
        Object[] keys = owner.generateKeys();
        Crypt sender = new Crypt(app, "RSA");
        sender.setKeys(new Object[]{"", keys[1]});
        String cipher = sender.encrypt("ключ диалога");
        assertEquals("ключ диалога", owner.decrypt(cipher));
        Crypt stranger = new Crypt(app, "RSA");
        stranger.generateKeys();
        // A stranger's own pair cannot read it, and decrypt returns the ciphertext unchanged.
        assertEquals(cipher, stranger.decrypt(cipher));
    }

    // Database

    public static class Receiver extends ContextWrapper {
        /**
         * Results handed over by async selects, in arrival order.
         */
        final List<Object> results = new ArrayList<>();

        Receiver(Application app) {
            super(app);
        }

        /**
         * Called with the result of an async execute whose first argument is "rows".
         */
        public void rows(Object result, Object[] methodData) {
            results.add(result);
        }
    }

    private void insertUser(String login, String name) {
        // Synchronous insert with null in the first two execute arguments.
        Database.insert(app, "user").data(new HashMap<>(Map.of("login", login, "name", name))).execute(null, null, "sync");
    }

    @Test
    public void selectColumnMapWhereSortSyncAsyncAndClear() {
        insertUser("bob", "Боб");
        insertUser("alice", "Алиса");
        // The data map lists the columns by position, so each row map keeps name before login; the
        // rows are keyed 0, 1 in sort order, and login ASC puts alice first.
        LinkedHashMap<?, ?> rows = (LinkedHashMap<?, ?>) Database.select(app, "user")
                .data(new HashMap<>(Map.of("0", "name", "1", "login"))).sort("login ASC").execute(null, null, "sync");
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("name", "login"), new ArrayList<>(((Map<?, ?>) rows.get(0)).keySet()));
        assertEquals("Алиса", ((Map<?, ?>) rows.get(0)).get("name"));
        Receiver receiver = new Receiver(app);
        // Async execute returns null at once; the row arrives through receiver.rows, and waitFor
        // turns the main looper until it does.
        assertEquals(null, Database.select(receiver, "user").where("login = ?", new String[]{"bob"})
                .execute("rows", null, "async"));
        assertTrue(Screen.waitFor(() -> receiver.results.size() == 1));
        assertEquals("Боб", ((Map<?, ?>) ((Map<?, ?>) receiver.results.get(0)).get(0)).get("name"));
        // Raw SQL with ? placeholders bound in order, the new name first and the login second.
        Database.queryRaw(app, "UPDATE user SET name = ? WHERE login = ?", new String[]{"Борис", "bob"});
        assertEquals("Борис", ((Map<?, ?>) ((Map<?, ?>) Database.select(app, "user").where("login = ?", new String[]{"bob"})
                .execute(null, null, "sync")).get(0)).get("name"));
        // After clear a select on user gives an empty map, not null.
        Database.clear(app);
        assertTrue(((Map<?, ?>) Database.select(app, "user").execute(null, null, "sync")).isEmpty());
    }

    // Utility

    @Test
    public void fileNamesDatesGendersAndSettings() {
        // The name is the last path segment of a link with the query string dropped; text without
        // a slash gives an empty string.
        assertEquals("photo.png", Utility.extractLinkFileName("http://am.example.org/files/5/photo.png?5"));
        assertEquals("", Utility.extractLinkFileName("photo.png"));
        TimeZone zone = TimeZone.getDefault();
        // getDate formats in the JVM default zone, so UTC is set and the old zone restored in
        // finally: 124200 s is one day (86400 s) plus 37800 s, that is 10.5 hours, giving
        // 02.01.1970 10:30.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("02.01.1970 10:30", Utility.getDate("124200"));
        } finally {
            TimeZone.setDefault(zone);
        }
        Utility utility = new Utility(app);
        // true turns a localised label into the stored value, false turns it back; the placeholder
        // label outside the list gives an empty string.
        assertEquals("female", utility.transformGender(app.getString(R.string.female), true));
        assertEquals(app.getString(R.string.male), utility.transformGender("male", false));
        assertEquals("", utility.transformGender("- Пол -", true));
        // Index 2 of the list is the localised female label.
        assertEquals(app.getString(R.string.female), utility.getGenderList().get(2));
        // Values are stored as strings, so the Integer 60000 reads back as "60000".
        Map<String, String> all = utility.setSettings(Map.of("period", 60000, "url", "http://a"));
        assertEquals("60000", all.get("period"));
        assertEquals(Map.of("url", "http://a"), utility.getSettings(new String[]{"url"}));
        // A key never stored throws NullPointerException instead of giving null.
        assertThrows(NullPointerException.class, () -> utility.getSettings(new String[]{"missing"}));
    }

    // Rest

    public static class Caller {
        /**
         * Callback that Rest is given by name; it does nothing, since the test reads sendRest's
         * return value.
         */
        public void setRestResult(Object[] data, Object result) {
        }
    }

    private String call(String url, String key) {
        // The settings Rest needs for one call: the stub's module, an empty session id and token
        // cipher, the key under test and the URL.
        Map<String, String> settings = new HashMap<>(Map.of("versionCode", "20", "restKey", key,
                "restModule", AmServer.MODULE, "restSessionName", "AM_SESSION", "restSessionId", "",
                "restTokenCipher", "", "restUrl", url, "restEncoding", "UTF-8"));
        // Asks for an app update above version 20, with isWait false.
        Map<String, String> parameters = new HashMap<>(Map.of("restMethod", "get_app_update",
                "custom", "&version_code=20", "isWait", "false"));
        return new Rest<>(new Caller(), settings, parameters, "setRestResult").sendRest(new Object[0]);
    }

    @Test
    public void restGivesNullTextOnOtherStatusOrNoServer() throws Exception {
        // A stub on 8082 offering version 21, newer than the 20 sent, answers with the path of its
        // package.
        AmServer server = new AmServer(8082, 21);
        try {
            assertEquals("/update/am-21.apk", call("http://localhost:8082/rest", AmServer.KEY));
            // A wrong key gives the four-letter text "null", not a null reference.
            assertEquals("null", call("http://localhost:8082/rest", "wrong"));
        } finally {
            server.stop();
        }
        // The same text comes back once the server is stopped and nothing answers.
        assertEquals("null", call("http://localhost:8082/rest", AmServer.KEY));
    }
}
