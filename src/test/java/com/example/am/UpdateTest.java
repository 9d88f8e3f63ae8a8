/*
 * Launches with the stub server offering version 21 and answers the update question both ways.
 */
package com.example.am;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** With a newer version served: the update screen and its question. */
public class UpdateTest extends AppTest {
    @Override
    int newestVersion() {
        // One above the app's version 20, so the start asks about the update.
        return 21;
    }

    private void startAsked() {
        launch();
        assertTrue(waitFor(() -> find(am.getString(R.string.appUpdateInfo)) != null));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void yesDownloadsTheUpdate() {
        startAsked();
        answer(AlertDialog.BUTTON_POSITIVE);
        File file = new File(Environment.getExternalStorageDirectory(), "Download/am-21.apk");
        // Yes downloads the package under the name served, into Download.
        assertTrue(waitFor(file::exists));
    }

    @Test
    public void noClosesTheApp() {
        startAsked();
        answer(AlertDialog.BUTTON_NEGATIVE);
        // No finishes the activity.
        assertTrue(waitFor(am::isFinishing));
    }
}
