/*
 * Parameter map of a getSearchWriteSend request, holding the method name, message text and talker
 * id.
 */
package com.example.am;

import java.util.HashMap;

    class SearchWriteRequest extends HashMap<String, String> {
        SearchWriteRequest(String messageText, String talkerId) {
            put("method", "getSearchWriteSend");
            put("messageText", messageText);
            put("talkerId", talkerId);
        }
    }
