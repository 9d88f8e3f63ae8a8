/*
 * Tests the login screen against the stub server. Registering creates a server user with keys and
 * a local user row, while a short login or a missing agreement tick is refused before anything is
 * sent. The agreement opens the server's texts, and a wrong password leaves the login screen in
 * place. An application password saved in settings then guards the next launch.
 */
package com.example.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.example.am.storage.Database;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.AmServer;

/** Register, agreement, login, app lock. */
public class AuthenticationTest extends AppTest {
    @Test
    public void registerMakesKeysAndShowsDialogs() {
        register("alice", "secret1");
        // alice is the only user registered in this test, stored under 1.
        AmServer.User user = server.users.get(1);
        assertEquals("alice", user.login);
        assertFalse(user.rsaPrivate.isEmpty());
        // The public key the client keeps in its settings must be the same one the server
        // received.
        assertEquals(settings().getString("rsaPublic", ""), user.rsaPublic);
        // The select returns its rows as a map keyed from 0, and the first row must be alice.
        LinkedHashMap<?, ?> rows = (LinkedHashMap<?, ?>) Database.select(am, "user").execute(null, null, "sync");
        assertEquals("alice", ((LinkedHashMap<?, ?>) rows.get(0)).get("login"));
    }

    @Test
    public void shortFieldsOrNoAgreementAreRequired() {
        launch();
        // "al" is too short, so registration is refused with the required toast even though the
        // agreement is ticked.
        authenticate("al", "secret1", true, R.id.register);
        assertEquals(am.getString(R.string.required), toast());
        ((EditText) am.findViewById(R.id.login)).setText("alice");
        // authenticate already ticked the agreement, so this second click clears it and the now
        // valid login is refused for the missing tick.
        am.findViewById(R.id.agreement).performClick();
        am.findViewById(R.id.register).performClick();
        assertEquals(am.getString(R.string.required), toast());
        // Neither refused attempt reached the server.
        assertTrue(server.users.isEmpty());
    }

    @Test
    public void agreementShowsServerTexts() {
        launch();
        assertTrue(waitFor(() -> am.findViewById(R.id.agreement) != null));
        am.findViewById(R.id.agreement).performClick();
        // Clicking the agreement opens an AlertDialog whose message must hold both server texts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains("Пользовательское соглашение") && text.contains("Политика конфиденциальности"));
    }

    @Test
    public void loginBringsBackKeysAndWrongPasswordFails() {
        register("alice", "secret1");
        String rsaPublic = settings().getString("rsaPublic", "");
        exit();
        authenticate("alice", "wrong12", true, R.id.submit);
        // The failed login is reported after the server answers, so the toast is waited for rather
        // than read at once.
        assertTrue(waitFor(() -> am.getString(R.string.authenticationErrorRequires).equals(toast())));
        assertNotNull(am.findViewById(R.id.login));
        login("alice", "secret1");
        assertEquals(rsaPublic, settings().getString("rsaPublic", ""));
        // Logging in again must not create a second server user.
        assertEquals(1, server.users.size());
    }

    @Test
    public void applicationPasswordLocksNextStart() {
        register("alice", "secret1");
        // Index 3 is the settings button.
        menu(3);
        ((EditText) Screen.views(am.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof EditText && am.getString(R.string.applicationPassword)
                        .equals(String.valueOf(((EditText) v).getHint()))).findFirst().get()).setText("pin1234");
        // After saving the application password, launch starts a fresh activity, which must ask
        // for that password.
        find(am.getString(R.string.save)).performClick();
        launch();
        assertTrue(waitFor(() -> am.findViewById(R.id.passwordApplication) != null));
        // An empty field gives the required toast, a wrong pin gives the authentication error, and
        // the saved pin opens the dialogs list.
        am.findViewById(R.id.submitProtect).performClick();
        assertEquals(am.getString(R.string.required), toast());
        ((EditText) am.findViewById(R.id.passwordApplication)).setText("pin0000");
        am.findViewById(R.id.submitProtect).performClick();
        assertEquals(am.getString(R.string.authenticationError), toast());
        ((EditText) am.findViewById(R.id.passwordApplication)).setText("pin1234");
        am.findViewById(R.id.submitProtect).performClick();
        assertTrue(waitFor(() -> findHolding(am.getString(R.string.favorites)) != null));
    }
}
