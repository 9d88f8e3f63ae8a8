/*
 * Drives an open dialog between two stub-server users through its popup menu, smile picker, file
 * chooser and player. Most tests start from bobOpensDialogWithAlice, which leaves bob, user 1,
 * logged in with alice's dialog open. Later steps often exit and log in as alice, user 2, to see
 * what arrived. Attachments are written to the cache dir and handed back as the chooser's result,
 * then checked by the stub's message list, the uploaded bytes and files under the app's files dir.
 * Test images come from javax.imageio with known sizes, so the scaling checks can use exact
 * numbers.
 */
package com.example.am;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import stub.AmServer;

/** Ban and abuse, smiles, attachments, downloads, images and audio. */
public class DialogActionsTest extends AppTest {
    /**
     * Clicks the menu symbol and calls the popup's listener directly with the item at the index: 0
     * is ban or unban, 1 is abuse. The item is returned so that its new title can be checked.
     */
    private MenuItem popupItem(int index) {
        byDrawable(R.drawable.menu_symbol).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().getItem(index);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        return item;
    }

    @Test
    public void banUnbanAndAbuseFromDialogMenu() {
        bobOpensDialogWithAlice("Привет");
        MenuItem ban = popupItem(0);
        // Bob is user 1, and after the ban his list holds alice's id 2.
        assertTrue(waitFor(() -> server.users.get(1).banned.contains(2)));
        assertEquals(am.getString(R.string.menuUnban), ban.getTitle().toString());
        assertEquals(am.getString(R.string.banSuccess), toast());
        popupItem(1);
        // Each abuse is stored as an array whose second element is the reported user, here alice.
        assertTrue(waitFor(() -> server.abuses.size() == 1 && server.abuses.get(0)[1] == 2));
        exit();
        login("alice", "secret1");
        int count = server.messages.size();
        openDialog("bob: Привет");
        field(R.string.message).setText("Ты здесь?");
        find(">").performClick();
        // A condition that is never true makes this a plain 1000 ms wait, which gives a blocked
        // send time to reach the server if it were going to.
        Screen.waitFor(() -> false, 1000);
        // alice's message to bob after the ban must not add a message on the server.
        assertEquals(count, server.messages.size());
        exit();
        login("bob", "secret2");
        openDialog("alice: Привет");
        // Bob never sees the blocked message either.
        assertEquals(null, find("Ты здесь?"));
        MenuItem unban = popupItem(0);
        assertTrue(waitFor(() -> !server.users.get(1).banned.contains(2)));
        assertEquals(am.getString(R.string.menuBan), unban.getTitle().toString());
    }

    @Test
    public void smilesAudioTextAndImage() {
        bobOpensDialogWithAlice("Привет");
        byDrawable(R.drawable.smile).performClick();
        find("Привет!").performClick();
        // Choosing a phrase in the smile picker sends it at once, as a message of type smile.
        assertTrue(waitFor(() -> "smile".equals(last().type)));
        byDrawable(R.drawable.smile).performClick();
        find(am.getString(R.string.textPhrase)).performClick();
        find("Доброй ночи").performClick();
        // A text phrase is only put into the message field and is not sent.
        assertEquals("Доброй ночи", field(R.string.message).getText().toString());
        find(am.getString(R.string.smileImage)).performClick();
        byDrawable(R.drawable.smile3).performClick();
        // An image smile is sent as type smile_image and is shown in the dialog.
        assertTrue(waitFor(() -> "smile_image".equals(last().type) && byDrawable(R.drawable.smile3) != null));
        exit();
        login("alice", "secret1");
        openDialog("bob: ");
        // On alice's side the smile arrives as an audio smile with a play button, and the image
        // smile shows its picture.
        assertNotNull(find(am.getString(R.string.audioSmile)));
        assertNotNull(byDrawable(R.drawable.player_play));
        assertNotNull(byDrawable(R.drawable.smile3));
    }

    private AmServer.Message last() {
        // The newest message on the stub server.
        return server.messages.get(server.messages.size() - 1);
    }

    private File file(String name, byte[] content) throws Exception {
        File file = new File(am.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** A small real PNG. */
    static byte[] png() throws Exception {
        // 40 by 30 pixels.
        return image(40, 30, "png");
    }

    /** A real image of the size, in the format ("png", "jpg"). */
    static byte[] image(int width, int height, String format) throws Exception {
        // A TYPE_INT_RGB image starts all black; the tests only rely on its format and size.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** Picks the files in the chooser that the file button opens, and sends them. */
    private void attachAndSend(File... files) {
        byDrawable(R.drawable.file).performClick();
        // The file button starts an activity for result, and its intent is kept so the result can
        // be delivered to that same request.
        Intent chooser = shadowOf(am).getNextStartedActivityForResult().intent;
        // The first file goes in through newRawUri and the others as extra items, so the app gets
        // a result with several files picked.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(am).receiveResult(chooser, Activity.RESULT_OK, data);
        // The counter shown next to the field equals the number of files picked.
        assertNotNull(find(String.valueOf(files.length)));
        int count = server.messages.size();
        find(">").performClick();
        // Each file becomes one server message, and sending is finished once the file button is
        // enabled again.
        assertTrue(waitFor(() -> server.messages.size() == count + files.length && byDrawable(R.drawable.file).isEnabled()));
    }

    @Test
    public void filesAttachedEncryptedAndUploaded() throws Exception {
        bobOpensDialogWithAlice("Привет");
        byte[] text = "Список покупок".getBytes("UTF-8");
        attachAndSend(file("notes.txt", text), file("photo.png", png()));
        assertEquals("file", last().type);
        // The second-to-last message is notes.txt. Its upload must be longer than the text and
        // must not contain it, so the file went up encrypted.
        byte[] uploaded = server.files.get(server.messages.get(server.messages.size() - 2).file);
        assertTrue(uploaded.length > text.length && !new String(uploaded, "UTF-8").contains("Список"));
        assertTrue(waitFor(() -> find("notes.txt") != null));
        // Walking the tree finds the kept copy at any depth under message/1.
        try (java.util.stream.Stream<java.nio.file.Path> kept = Files.walk(new File(am.getFilesDir(), "message/1").toPath())) {
            assertTrue(kept.anyMatch(path -> path.endsWith("notes.txt")));
        }
    }

    @Test
    public void peerDownloadsAttachmentDecrypted() throws Exception {
        bobOpensDialogWithAlice("Привет");
        byte[] text = "Список покупок".getBytes("UTF-8");
        attachAndSend(file("notes.txt", text));
        exit();
        login("alice", "secret1");
        openDialog("bob: ");
        find("notes.txt").performClick();
        // The download is decrypted into Download on external storage and must equal the original
        // bytes.
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/notes.txt");
        assertTrue(waitFor(() -> am.getString(R.string.fileDownloadEnd).equals(toast())));
        assertArrayEquals(text, Files.readAllBytes(saved.toPath()));
    }

    /** The images that the dialog shows, in its order. */
    private List<ImageView> images() {
        // Dialog images are the ImageViews whose layout height is 203 dp, converted to pixels with
        // the display density.
        int height = (int) (203 * am.getResources().getDisplayMetrics().density);
        return Screen.views(am.getWindow().getDecorView()).stream()
                .filter(view -> view instanceof ImageView && view.getLayoutParams().height == height)
                .map(view -> (ImageView) view).collect(Collectors.toList());
    }

    @Test
    public void eachImageShownAndAudioPlaysAndStops() throws Exception {
        bobOpensDialogWithAlice("Привет");
        attachAndSend(file("wide.png", image(1600, 1000, "png")));
        attachAndSend(file("tall.jpg", image(1200, 800, "jpg")));
        exit();
        login("alice", "secret1");
        assertTrue(waitFor(() -> findHolding("bob: ") != null));
        ((View) findHolding("bob: ").getParent().getParent()).performClick();
        // Both images saved before the main looper shows either of them
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The jpg as kept on alice's device.
        File tall = new File(am.getFilesDir(), "message/2/image/tall.jpg");
        long end = System.currentTimeMillis() + 20000;
        // For up to 20 s, one main-looper task runs at a time while fewer than two images are laid
        // out. Otherwise the loop sleeps so that the downloads can finish, and it ends once both
        // views exist and the jpg is on disk.
        while ((images().size() < 2 || !tall.exists()) && System.currentTimeMillis() < end) {
            if (images().size() < 2 && !looper.isIdle()) {
                looper.runOneTask();
            } else {
                Thread.sleep(10);
            }
        }
        // Each image view ends up with a rounded bitmap once its picture is loaded.
        assertTrue(waitFor(() -> images().stream().allMatch(image -> image.getDrawable() instanceof RoundedBitmapDrawable)));
        // Sent at half the size
        assertEquals(600, javax.imageio.ImageIO.read(tall).getWidth());
        // 512 px wide, in each picture's own proportions
        assertEquals(2, images().size());
        // The png is 1600 by 1000, so at 512 wide it is 1000 × 512 / 1600 = 320 high.
        assertEquals(320, images().get(0).getDrawable().getIntrinsicHeight());
        // The jpg is stored at 600 by 400, so at 512 wide it is 400 × 512 / 600 = 341.33,
        // truncated to 341.
        assertEquals(341, images().get(1).getDrawable().getIntrinsicHeight());
        byDrawable(R.drawable.smile).performClick();
        find("Привет!").performClick();
        assertTrue(waitFor(() -> byDrawable(R.drawable.player_play) != null));
        File track = new File(am.getFilesDir(), "message/2/audio/cat_hello.wav");
        // Registers a 60 s media entry for the smile's sound file, so that the shadow MediaPlayer
        // has data to prepare and play from that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(am, Uri.fromFile(track)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        byDrawable(R.drawable.player_play).performClick();
        // Play creates am.myMediaPlayer and swaps in the stop icon; stop sets it back to null and
        // restores the play icon.
        assertTrue(waitFor(() -> am.myMediaPlayer != null && am.myMediaPlayer.isPlaying()));
        assertNotNull(byDrawable(R.drawable.player_stop));
        byDrawable(R.drawable.player_stop).performClick();
        assertEquals(null, am.myMediaPlayer);
        assertNotNull(byDrawable(R.drawable.player_play));
    }
}
