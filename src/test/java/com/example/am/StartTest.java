package com.example.am;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

/** The version check, the server key, then the login screen. */
public class StartTest extends AppTest {
    @Test
    public void firstStartShowsLoginScreen() {
        launch();
        assertTrue(waitFor(() -> am.findViewById(R.id.login) instanceof EditText));
        assertNotNull(am.findViewById(R.id.register));
    }
}
