package com.example.am;

import java.util.HashMap;

    /**
     * Request parameters that carry the message text and talker id. This is a HashMap, so key
     * order is not preserved.
     */
    class Am$25 extends HashMap<String, String> {
        final Am am;

        final String finalMessageText;

        final String talkerId;

        Am$25(Am am, String messageText, String talker) {
            super();
            this.am = am;
            finalMessageText = messageText;
            talkerId = talker;
            put("method", "getSearchWriteSend");
            put("messageText", finalMessageText);
            put("talkerId", talkerId);
        }
    }
