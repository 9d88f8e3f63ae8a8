/*
 * Drives the settings, info and exit screens through AppTest's helpers on a freshly registered
 * user. Settings are checked in the preferences file and in their effects: the alarm period after
 * a restart, a switch to another stub server, and a single no-internet toast for an address where
 * nothing answers. Info is checked for its logo, texts and agreement dialog, and exit for the
 * login state it empties.
 */
package com.example.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.AmServer;

/** Settings, info, exit. */
public class SettingsTest extends AppTest {
    /**
     * Fills both settings fields, the URL and the period in seconds, and presses save; the outcome
     * shows as a toast.
     */
    private void save(String url, String period) {
        field(R.string.serverUrl).setText(url);
        field(R.string.notificationPeriodSettings).setText(period);
        find(am.getString(R.string.save)).performClick();
    }

    @Test
    public void settingsSavedAndUsed() throws Exception {
        register("alice", "secret1");
        // The URL stored at registration, read before any save.
        String defaultUrl = settings().getString("restUrl", "");
        menu(3);
        // The form shows the URL field empty and the period in seconds, 60 here.
        assertEquals("", field(R.string.serverUrl).getText().toString());
        assertEquals("60", field(R.string.notificationPeriodSettings).getText().toString());
        // A two-letter URL is refused with the required toast, while an empty one saves and keeps
        // the stored URL.
        save("ab", "120");
        assertEquals(am.getString(R.string.required), toast());
        save("", "120");
        assertEquals(am.getString(R.string.success), toast());
        assertEquals(defaultUrl, settings().getString("restUrl", null));
        // 120 seconds are stored as "120000" milliseconds.
        assertEquals("120000", settings().getString("notificationPeriod", null));
        find(am.getString(R.string.batterySafe)).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(am).getNextStartedActivity().getAction());
        // After a restart the alarm repeats every 120000 ms, so the saved period reaches the
        // schedule.
        launch();
        assertTrue(waitFor(() -> findHolding(am.getString(R.string.favorites)) != null));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) am.getSystemService(Context.ALARM_SERVICE));
        assertEquals(120000, alarms.peekNextScheduledAlarm().getIntervalMs());
        // A second stub server on 8081; after switching to it, opening the profile ends on the
        // login screen with the authentication-error toast.
        AmServer other = new AmServer(8081, 20);
        try {
            menu(3);
            save("http://localhost:8081/rest", "120");
            menu(2);
            assertTrue(waitFor(() -> am.findViewById(R.id.login) != null));
            assertEquals(am.getString(R.string.authenticationError), toast());
        } finally {
            other.stop();
        }
    }

    @Test
    public void serverOutOfReachToastOnceAndBackCloses() {
        register("alice", "secret1");
        menu(3);
        save("http://localhost:8082/rest", "60");
        // Nothing listens on 8082 in this test, so the dialogs list cannot load; the toast count
        // taken first shows whether the warning repeats.
        int toasts = ShadowToast.shownToastCount();
        menu(0);
        assertTrue(waitFor(() -> am.getString(R.string.noInternet).equals(toast())));
        // Keeps the looper running one more second, after which exactly one new toast must have
        // been shown.
        Screen.waitFor(() -> false, 1000);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // Back on the dialogs list finishes the activity.
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(am.isFinishing());
    }

    @Test
    public void infoShowsLogoYearSloganVersionAndAgreement() {
        register("alice", "secret1");
        menu(4);
        assertNotNull(byDrawable(R.drawable.logo));
        assertNotNull(find("(c) " + Calendar.getInstance().get(Calendar.YEAR)));
        assertNotNull(find(am.getString(R.string.aboutSlogan)));
        // Version name 1.0.20 and code 20 as the info screen prints them.
        assertNotNull(find(am.getString(R.string.versionCode) + ": 1.0.20 (20)"));
        find(am.getString(R.string.agreement)).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Политика конфиденциальности"));
    }

    @Test
    public void exitLogsOutAndLoginWorksAgain() {
        register("alice", "secret1");
        menu(5);
        // Declining the exit keeps the session: userId stays "1", the first user registered.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("1", settings().getString("userId", null));
        exit();
        // Exit empties userId and the session id rather than removing them, and logging in again
        // restores the id.
        assertEquals("", settings().getString("userId", null));
        assertEquals("", settings().getString("restSessionId", null));
        login("alice", "secret1");
        assertEquals("1", settings().getString("userId", null));
    }
}
