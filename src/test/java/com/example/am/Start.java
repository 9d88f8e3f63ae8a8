package com.example.am;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.AmServer;

/**
 * The start, not a test (kept out of `mvn test`; run with `mvn test -Dtest=Start`): the server
 * replacement, then Am by its launcher intent under Robolectric, and what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        AmServer server = new AmServer(80, 20);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.am");
        Am am = Robolectric.buildActivity(Am.class, launcher).setup().get();
        Screen.waitFor(() -> am.findViewById(R.id.login) instanceof EditText);
        System.out.println("Am shows:\n" + Screen.texts(am.getWindow().getDecorView()));
        server.stop();
    }
}
