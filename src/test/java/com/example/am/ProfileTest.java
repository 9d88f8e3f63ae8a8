/*
 * Tests search, profile editing and the profile photo against the stub server. search fills the
 * text, city and gender fields before pressing find, and openProfile presses menu index 2 and
 * waits for the login to show. Results are checked on the stub's user record and through toasts.
 * Photo uploads are checked by comparing the stored bytes with a PNG made by
 * DialogActionsTest.png.
 */
package com.example.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stub.AmServer;

/** Search, profile, profile photo. */
public class ProfileTest extends AppTest {
    private void search(String text, String city, int gender) {
        field(R.string.searchPlaceholder).setText(text);
        field(R.string.city).setText(city);
        // As the tests use it, position 1 matches bob's "male" and position 2 saves "female".
        spinner().setSelection(gender);
        find(am.getString(R.string.find)).performClick();
    }

    private Spinner spinner() {
        return (Spinner) Screen.views(am.getWindow().getDecorView()).stream()
                .filter(view -> view instanceof Spinner).findFirst().get();
    }

    @Test
    public void searchByTextCityGenderThenFirstMessage() {
        register("bob", "secret2");
        // Bob's city and gender are written straight into the stub's record instead of through the
        // app.
        server.users.get(1).city = "Казань";
        server.users.get(1).gender = "male";
        exit();
        registerHere("alice", "secret1");
        menu(1);
        // The first two searches miss, first on the city and then on the gender. The third finds
        // "bob" from "BO", which shows that letter case does not matter.
        search("BO", "Москва", 1);
        assertTrue(waitFor(() -> find(am.getString(R.string.noData)) != null));
        search("BO", "Казань", 2);
        assertTrue(waitFor(() -> find(am.getString(R.string.noData)) != null));
        search("BO", "Казань", 1);
        assertTrue(waitFor(() -> find("bob") != null));
        find("bob").performClick();
        field(R.string.message).setText("Привет из поиска");
        find(">").performClick();
        assertTrue(waitFor(() -> findHolding("bob: Привет из поиска") != null));
        AmServer.Message sent = server.messages.get(server.messages.size() - 1);
        // Bob is user 1, and the message goes out with secure "crypt" and no plain text in its
        // content.
        assertEquals(1, sent.recipient);
        assertEquals("crypt", sent.secure);
        assertTrue(!sent.content.contains("Привет"));
    }

    private void openProfile() {
        menu(2);
        assertTrue(waitFor(() -> find("alice") != null));
    }

    @Test
    public void profileStatusAndFieldsSaved() {
        register("alice", "secret1");
        openProfile();
        ((View) find(am.getString(R.string.statusChange)).getParent()).performClick();
        ((View) find("Злюсь").getParent()).performClick();
        assertTrue(waitFor(() -> "3".equals(server.users.get(1).status) && find("Злюсь") != null
                && find(am.getString(R.string.save)) != null));
        field(R.string.name).setText("Алиса");
        field(R.string.dateBirth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May and the field reads 17.05.1995.
        picker.updateDate(1995, 4, 17);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "17.05.1995".equals(field(R.string.dateBirth).getText().toString())));
        field(R.string.city).setText("Казань");
        // Position 2 is stored on the server as "female".
        spinner().setSelection(2);
        find(am.getString(R.string.save)).performClick();
        AmServer.User user = server.users.get(1);
        assertTrue(waitFor(() -> "Алиса".equals(user.name)));
        assertEquals("17.05.1995", user.dateBirth);
        assertEquals("Казань", user.city);
        assertEquals("female", user.gender);
        assertTrue(waitFor(() -> am.getString(R.string.success).equals(toast())));
    }

    @Test
    public void newPasswordNeedsRightOldOne() {
        register("alice", "secret1");
        openProfile();
        field(R.string.passwordNew).setText("newpass1");
        // With a wrong old password the save gives the required toast; with the right one it
        // succeeds, and the later login works with the new password.
        field(R.string.passwordOld).setText("wrong12");
        find(am.getString(R.string.save)).performClick();
        assertTrue(waitFor(() -> am.getString(R.string.required).equals(toast())));
        // Both fields are filled again before the second save.
        field(R.string.passwordNew).setText("newpass1");
        field(R.string.passwordOld).setText("secret1");
        find(am.getString(R.string.save)).performClick();
        assertTrue(waitFor(() -> am.getString(R.string.success).equals(toast())));
        exit();
        login("alice", "newpass1");
    }

    private ImageView photo() {
        // The profile photo is the first ImageView in the view tree.
        return (ImageView) Screen.views(am.getWindow().getDecorView()).stream()
                .filter(view -> view instanceof ImageView).findFirst().get();
    }

    private void pickPhoto(File file) {
        photo().performClick();
        // Answers the photo chooser as if the user had picked the file.
        Intent chooser = shadowOf(am).getNextStartedActivityForResult().intent;
        shadowOf(am).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void photoImageUploadedOtherFileRefused() throws Exception {
        register("alice", "secret1");
        openProfile();
        File text = new File(am.getCacheDir(), "notes.txt");
        // Three bytes that are not an image lead to the error toast.
        Files.write(text.toPath(), new byte[]{1, 2, 3});
        pickPhoto(text);
        assertEquals(am.getString(R.string.error), toast());
        File image = new File(am.getCacheDir(), "me.png");
        Files.write(image.toPath(), DialogActionsTest.png());
        assertTrue(waitFor(() -> photo().getDrawable() instanceof RoundedBitmapDrawable));
        // Clearing the drawable means the next wait can pass only once the newly picked image is
        // shown.
        photo().setImageDrawable(null);
        pickPhoto(image);
        assertTrue(waitFor(() -> photo().getDrawable() instanceof RoundedBitmapDrawable));
        // The stub's stored photo must equal the bytes png() produces, so the file was uploaded as
        // it was picked.
        assertTrue(java.util.Arrays.equals(DialogActionsTest.png(), server.users.get(1).photo));
    }
}
