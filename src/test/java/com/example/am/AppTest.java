package com.example.am;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.AmServer;

/**
 * The server replacement for each test, and the steps a person takes in Am.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    AmServer server;
    ActivityController<Am> controller;
    Am am;

    @Before
    public void startServer() throws Exception {
        server = new AmServer(80, newestVersion());
    }

    @After
    public void stopServer() {
        close();
        server.stop();
    }

    /** Closes the running Am as the system would. */
    void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    int newestVersion() {
        return 20;
    }

    /** Starts Am as the launcher would. */
    Am launch() {
        close();
        controller = Robolectric.buildActivity(Am.class).setup();
        am = controller.get();
        return am;
    }

    boolean waitFor(java.util.function.BooleanSupplier condition) {
        return Screen.waitFor(condition);
    }

    /** The visible text view, not a field, whose text is the given one, or null. */
    TextView find(String text) {
        return findText(shown -> shown.equals(text));
    }

    /** The visible text view, not a field, whose text holds the given one, or null. */
    TextView findHolding(String text) {
        return findText(shown -> shown.contains(text));
    }

    private TextView findText(java.util.function.Predicate<String> match) {
        for (View view : Screen.views(am.getWindow().getDecorView())) {
            if (view instanceof TextView && !(view instanceof EditText) && view.isShown()
                    && match.test(((TextView) view).getText().toString())) {
                return (TextView) view;
            }
        }
        return null;
    }

    void waitAndClick(String text) {
        assertTrue("no " + text + " in\n" + shown(), waitFor(() -> find(text) != null));
        find(text).performClick();
    }

    String shown() {
        return Screen.texts(am.getWindow().getDecorView());
    }

    /** Clicks the menu button at the index: dialogs, search, profile, settings, info, exit. */
    void menu(int index) {
        for (View view : Screen.views(am.getWindow().getDecorView())) {
            if (view instanceof LinearLayout && ((LinearLayout) view).getChildCount() == 6
                    && Screen.views(view).stream().filter(child -> child instanceof Button).count() == 6) {
                ((LinearLayout) view).getChildAt(index).performClick();
                return;
            }
        }
        throw new AssertionError("no menu in\n" + shown());
    }

    /** Answers the latest dialog's question with the button (AlertDialog.BUTTON_POSITIVE, ...). */
    void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /** Exit from the menu, confirmed: the login screen. */
    void exit() {
        menu(5);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> am.findViewById(R.id.login) != null));
    }

    /** An existing user's login on the login screen, with the dialogs list shown. */
    void login(String login, String password) {
        authenticate(login, password, true, R.id.submit);
        assertTrue(waitFor(() -> findHolding(am.getString(R.string.favorites)) != null));
    }

    /** The visible field with the hint. */
    EditText field(int hint) {
        for (View view : Screen.views(am.getWindow().getDecorView())) {
            if (view instanceof EditText && view.isShown() && am.getString(hint).equals(String.valueOf(((EditText) view).getHint()))) {
                return (EditText) view;
            }
        }
        throw new AssertionError("no field " + am.getString(hint) + " in\n" + shown());
    }

    /** Finds the user through search and sends the first message, back to the dialogs list. */
    void writeTo(String login, String text) {
        menu(1);
        field(R.string.searchPlaceholder).setText(login);
        find(am.getString(R.string.find)).performClick();
        waitAndClick(login);
        int count = server.messages.size();
        field(R.string.message).setText(text);
        find(">").performClick();
        assertTrue(waitFor(() -> server.messages.size() > count && findHolding(login + ": " + text) != null));
    }

    /** Alice writes to Bob; Bob logs in again and opens the dialog. */
    void bobOpensDialogWithAlice(String text) {
        register("bob", "secret2");
        exit();
        registerHere("alice", "secret1");
        writeTo("bob", text);
        exit();
        login("bob", "secret2");
        openDialog(text);
        assertTrue(waitFor(() -> find(text) != null && find("alice") != null));
    }

    /** Opens the dialog whose entry in the list holds the text. */
    void openDialog(String text) {
        assertTrue(waitFor(() -> findHolding(text) != null));
        ((View) findHolding(text).getParent().getParent()).performClick();
        assertTrue(waitFor(() -> byDrawable(R.drawable.menu_symbol) != null));
    }

    /** The visible view that shows the drawable, as background or image, or null. */
    View byDrawable(int drawable) {
        for (View view : Screen.views(am.getWindow().getDecorView())) {
            android.graphics.drawable.Drawable shown = view instanceof android.widget.ImageView
                    ? ((android.widget.ImageView) view).getDrawable() : view.getBackground();
            if (view.isShown() && shown != null && org.robolectric.Shadows.shadowOf(shown).getCreatedFromResId() == drawable) {
                return view;
            }
        }
        return null;
    }

    void press(int key) {
        am.onKeyDown(key, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key));
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Fills the login screen and presses the button; the agreement is ticked when asked. */
    void authenticate(String login, String password, boolean agree, int button) {
        assertTrue(waitFor(() -> am.findViewById(R.id.login) != null && am.findViewById(R.id.login).isShown()));
        ((EditText) am.findViewById(R.id.login)).setText(login);
        ((EditText) am.findViewById(R.id.password)).setText(password);
        if (agree) {
            am.findViewById(R.id.agreement).performClick();
        }
        am.findViewById(button).performClick();
    }

    /** A new user, registered on a fresh start, with the dialogs list shown. */
    Am register(String login, String password) {
        launch();
        registerHere(login, password);
        return am;
    }

    /** A new user, registered on the login screen already shown, with the dialogs list shown. */
    void registerHere(String login, String password) {
        authenticate(login, password, true, R.id.register);
        assertTrue(waitFor(() -> findHolding(am.getString(R.string.favorites)) != null));
    }

    /** The app's settings file. */
    SharedPreferences settings() {
        return am.getSharedPreferences(am.getString(R.string.appName), Context.MODE_PRIVATE);
    }
}
