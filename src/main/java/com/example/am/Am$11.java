package com.example.am;

import java.util.HashMap;

    /**
     * Request parameters that contain only the method key asking for the dialog.
     */
    class Am$11 extends HashMap<String, String> {
        final Am am;

        Am$11(Am am) {
            super();
            this.am = am;
            put("method", "getDialog");
        }
    }
