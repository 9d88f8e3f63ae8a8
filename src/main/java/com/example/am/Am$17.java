package com.example.am;

import java.util.LinkedHashMap;

    /**
     * Outgoing text message from the current user to the open dialog. LinkedHashMap keeps sender,
     * recipient, type and content in this order.
     */
    class Am$17 extends LinkedHashMap<String, String> {
        final Am am;

        final String finalMessageNewText;

        Am$17(Am am, String messageNewText) {
            super();
            this.am = am;
            finalMessageNewText = messageNewText;
            put("sender", am.userId);
            put("recipient", am.dialogId);
            put("type", "text");
            put("content", finalMessageNewText);
        }
    }
