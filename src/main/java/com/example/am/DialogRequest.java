/*
 * A request parameter map whose single entry sets method to getDialog.
 */
package com.example.am;

import java.util.HashMap;

    class DialogRequest extends HashMap<String, String> {
        DialogRequest() {
            put("method", "getDialog");
        }
    }
