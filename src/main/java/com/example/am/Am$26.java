package com.example.am;

import java.util.LinkedHashMap;

    /**
     * Outgoing text message addressed to the given talker rather than the open dialog. The content
     * holds the encrypted text as passed in.
     */
    class Am$26 extends LinkedHashMap<String, String> {
        final Am am;

        final String messageCrypt;

        final String talkerId;

        Am$26(Am am, String talker, String encryptedMessage) {
            super();
            this.am = am;
            talkerId = talker;
            messageCrypt = encryptedMessage;
            put("sender", am.userId);
            put("recipient", talkerId);
            put("type", "text");
            put("content", messageCrypt);
        }
    }
