/*
 * Settings map built from the settings form: password, REST URL and notification period.
 */
package com.example.am;

import java.util.HashMap;

    class SettingsValues extends HashMap<String, String> {
        SettingsValues(Am am, String applicationPassword, String restUrlNew, String notificationPeriodNew) {
            put("applicationPassword", applicationPassword);
            // A URL of two characters or fewer, the empty one included, keeps am.restUrl instead.
            put("restUrl", restUrlNew.length() <= 2 ? am.restUrl : restUrlNew);
            // Seconds become milliseconds, so "120" is stored as "120000"; a period that is not a
            // whole number throws NumberFormatException.
            put("notificationPeriod", String.valueOf(Integer.parseInt(notificationPeriodNew) * 1000));
        }
    }
