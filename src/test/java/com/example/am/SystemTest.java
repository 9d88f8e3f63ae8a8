/*
 * Tests of the app's contact with the system: the repeating alarm that leads to a new-message
 * notification, the boot broadcast that schedules it again, the back and volume keys, database
 * file encryption and the update download. The volume test swaps in a shadow that carries out
 * stream volume adjustments. Each test starts from a registered user, through AppTest's helpers
 * and the stub server.
 */
package com.example.am;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Notifications, keys, the public calls. */
public class SystemTest extends AppTest {
    @Test
    public void alarmReachesNoticeWhichNotifiesAndBootSetsAlarmAgain() throws Exception {
        // Bob writes to alice while she is logged out, so a message waits for her when she logs in
        // again.
        register("alice", "secret1");
        exit();
        registerHere("bob", "secret2");
        writeTo("alice", "Ты где?");
        exit();
        login("alice", "secret1");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) am.getSystemService(Context.ALARM_SERVICE));
        // The operation of the scheduled alarm; sending it plays the alarm firing.
        PendingIntent alarm = alarms.peekNextScheduledAlarm().operation;
        ShadowNotificationManager notifications = shadowOf((NotificationManager) am.getSystemService(Context.NOTIFICATION_SERVICE));
        alarm.send();
        // The waiting message gives exactly one notification, titled newMessage.
        assertTrue(waitFor(() -> notifications.size() == 1));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(am.getString(R.string.newMessage), notification.extras.getString(Notification.EXTRA_TITLE));
        ((NotificationManager) am.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // After the notifications are cleared, a second firing within a second posts none, so the
        // same message is not announced twice.
        alarm.send();
        Screen.waitFor(() -> false, 1000);
        assertEquals(0, notifications.size());
        ((AlarmManager) am.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
        assertEquals(null, alarms.peekNextScheduledAlarm());
        am.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(waitFor(() -> alarms.peekNextScheduledAlarm() != null));
        assertEquals(60000, alarms.peekNextScheduledAlarm().getIntervalMs());
    }

    /** The host's part that Robolectric leaves out: volume steps of the audio service. */
    @Implements(AudioManager.class)
    public static class VolumeShadow extends ShadowAudioManager {
        @Implementation
        protected void adjustStreamVolume(int stream, int direction, int flags) {
            // direction is ADJUST_RAISE (1), ADJUST_LOWER (-1) or ADJUST_SAME (0), so adding it to
            // the current volume moves one step: volume 5 becomes 6 on a raise.
            setStreamVolume(stream, getStreamVolume(stream) + direction, flags);
        }
    }

    @Test
    @Config(shadows = VolumeShadow.class)
    public void keysBackWaitAndVolume() {
        register("alice", "secret1");
        // Back inside an open dialog returns to the list without finishing the activity.
        openDialog(am.getString(R.string.favorites));
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(waitFor(() -> findHolding(am.getString(R.string.favorites)) != null));
        assertFalse(am.isFinishing());
        menu(2);
        // Back while the profile is still loading shows the wait toast and stays; the profile then
        // shows alice.
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(am.getString(R.string.wait), toast());
        assertTrue(waitFor(() -> find("alice") != null));
        AudioManager audio = (AudioManager) am.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The app's key handler turns the volume keys into one step up or down on the music
        // stream.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Back on the loaded profile finishes the activity.
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(am.isFinishing());
    }

    @Test
    public void protectDatabaseAndDownloadAppUpdate() throws Exception {
        register("alice", "secret1");
        File database = am.getDatabasePath("database");
        File encrypted = am.getDatabasePath("database_crypt");
        byte[] plain = Files.readAllBytes(database.toPath());
        // Encrypting replaces the database file by database_crypt, whose bytes lack the SQLite
        // header text; ISO-8859-1 maps each byte to one char, so the search runs over the raw
        // bytes.
        am.protectDatabase("encrypt");
        assertFalse(database.exists());
        assertFalse(new String(Files.readAllBytes(encrypted.toPath()), "ISO-8859-1").contains("SQLite format"));
        // Decrypting removes the encrypted copy and restores the original byte for byte.
        am.protectDatabase("decrypt");
        assertFalse(encrypted.exists());
        assertArrayEquals(plain, Files.readAllBytes(database.toPath()));
        // The file keeps the link's name under the Download folder of external storage, and a
        // toast is shown.
        am.startDownloadAppUpdate("http://am.example.org/update/am-20.apk");
        File update = new File(Environment.getExternalStorageDirectory(), "Download/am-20.apk");
        assertTrue(waitFor(update::exists));
        assertNotNull(toast());
    }
}
