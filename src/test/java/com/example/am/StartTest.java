package com.example.am;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.AmServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AmServer server;

    @Before
    public void setUp() throws Exception {
        server = new AmServer(80, 20);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstStartShowsLoginScreen() {
        Am am = Robolectric.buildActivity(Am.class).setup().get();
        assertTrue(Screen.waitFor(() -> am.findViewById(R.id.login) instanceof EditText));
        System.out.println(Screen.texts(am.getWindow().getDecorView()));
    }
}
