/*
 * Tests the dialogs list and an open dialog against the stub server. Messages must reach the
 * server encrypted, show decrypted to the peer and be kept locally. Deleting a dialog hides it on
 * the server for that user, and a message added on the server shows up through the periodic
 * refresh. A send queued behind other background work must still reach the server after a garbage
 * collection.
 */
package com.example.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;

import com.example.am.storage.Database;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

import org.junit.Test;

import stub.AmServer;

/** The dialogs list, delete, open a dialog, send a message. */
public class DialogsTest extends AppTest {
    @Test
    public void dialogsListShowsPeersLastMessageDecrypted() throws Exception {
        register("bob", "secret2");
        exit();
        registerHere("alice", "secret1");
        writeTo("bob", "Привет, Боб");
        // The server stores ciphertext, not the typed text.
        assertNotEquals("Привет, Боб", server.messages.get(server.messages.size() - 1).content);
        // Alice keeps her pair keys for her favorites and for Bob
        Map<?, ?> alice = (Map<?, ?>) ((Map<?, ?>) Database.select(am, "user").where("login = ?", new String[]{"alice"})
                .execute(null, null, "sync")).get(0);
        // The row's data JSON holds aes_others, itself a JSON string keyed by user id: 2 is
        // alice's own favorites and 1 is bob.
        assertEquals("[\"2\",\"1\"]", new JSONObject(new JSONObject((String) alice.get("data")).getString("aes_others")).names().toString());
        exit();
        login("bob", "secret2");
        assertTrue(waitFor(() -> findHolding("alice: Привет, Боб") != null));
        // Bob's list entry also shows "1" and "•" next to the new message.
        assertNotNull(find("1"));
        assertNotNull(find("•"));
    }

    @Test
    public void deleteDialogConfirmed() {
        register("alice", "secret1");
        // Confirming "-" hides the favorites dialog for alice, user 1; the stub's first message
        // belongs to that dialog.
        find("-").performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        AmServer.Message favorites = server.messages.get(0);
        assertTrue(waitFor(() -> favorites.hiddenFor.contains(1)));
    }

    @Test
    public void openDialogShowsPeerMessagesDecrypted() {
        bobOpensDialogWithAlice("Как дела?");
        assertNotNull(find(am.getString(R.string.userOnline)));
        AmServer.Message first = server.messages.get(server.messages.size() - 1);
        // Opening the dialog marks alice's message as read on the server.
        assertTrue(first.read);
        // Alice's message again, as her client would send it: the 10 s refresh shows it.
        AmServer.Message again = new AmServer.Message();
        // The copy keeps every field except the id, so the client must decrypt it just like the
        // first one, and two views with the text must appear.
        again.id = server.messages.size() + 1;
        again.sender = first.sender;
        again.recipient = first.recipient;
        again.type = first.type;
        again.content = first.content;
        again.secure = first.secure;
        server.messages.add(again);
        assertTrue(waitFor(() -> Screen.views(am.getWindow().getDecorView()).stream().filter(view ->
                view instanceof android.widget.TextView && "Как дела?".equals(((android.widget.TextView) view).getText().toString()))
                .count() == 2));
    }

    @Test
    public void sendMessageIsEncryptedKeptAndShown() {
        bobOpensDialogWithAlice("Как дела?");
        field(R.string.message).setText("Отлично!");
        find(">").performClick();
        assertTrue(waitFor(() -> find("Отлично!") != null));
        AmServer.Message sent = server.messages.get(server.messages.size() - 1);
        // The message is sent by bob, user 1.
        assertEquals(1, sent.sender);
        assertNotEquals("Отлично!", sent.content);
        // Exactly one local message row holds the same ciphertext the server got.
        LinkedHashMap<?, ?> rows = (LinkedHashMap<?, ?>) Database.select(am, "message")
                .where("content = ?", new String[]{sent.content}).execute(null, null, "sync");
        assertEquals(1, rows.size());
    }

    @Test
    public void messageWaitingBehindOtherWorkStillReachesServerAfterGarbageCollection() {
        register("alice", "secret1");
        openDialog(am.getString(R.string.favorites));
        int count = server.messages.size();
        CountDownLatch busy = new CountDownLatch(1);
        // This task blocks on the latch and occupies AsyncTask's default serial executor, so the
        // send has to queue behind it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        field(R.string.message).setText("Дойдёт");
        find(">").performClick();
        // The garbage collection runs while the send is still queued; the message must still reach
        // the server once countDown frees the executor.
        System.gc();
        busy.countDown();
        assertTrue(waitFor(() -> server.messages.size() > count));
    }
}
