/*
 * Builds a text message map from Am's user to Am's current dialog, keys kept in insertion order.
 */
package com.example.am;

import java.util.LinkedHashMap;

    class DialogMessage extends LinkedHashMap<String, String> {
        DialogMessage(Am am, String messageNewText) {
            put("sender", am.userId);
            put("recipient", am.dialogId);
            put("type", "text");
            put("content", messageNewText);
        }
    }
