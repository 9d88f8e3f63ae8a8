/*
 * Builds a text message map from Am's user to a given talker, keys kept in insertion order.
 */
package com.example.am;

import java.util.LinkedHashMap;

    class TalkerMessage extends LinkedHashMap<String, String> {
        TalkerMessage(Am am, String talkerId, String messageCrypt) {
            put("sender", am.userId);
            put("recipient", talkerId);
            put("type", "text");
            put("content", messageCrypt);
        }
    }
