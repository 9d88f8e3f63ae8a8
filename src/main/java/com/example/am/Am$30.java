package com.example.am;

import java.util.HashMap;

    class Am$30 extends HashMap<String, String> {
        final Am am;

        final String finalApplicationPasswordTemp;

        final String restUrlNew;

        final String notificationPeriodNew;

        Am$30(Am am, String passwordTemp, String restUrlText, String periodText) {
            super();
            this.am = am;
            finalApplicationPasswordTemp = passwordTemp;
            restUrlNew = restUrlText;
            notificationPeriodNew = periodText;
            put("applicationPassword", finalApplicationPasswordTemp);
            // A restUrl of two characters or fewer counts as blank, and the current am.restUrl is
            // kept.
            put("restUrl", restUrlNew.length() <= 2 ? am.restUrl : restUrlNew);
            // The period is scaled by 1000, so "30" is stored as "30000". Non-numeric text throws
            // NumberFormatException out of this constructor.
            put("notificationPeriod", String.valueOf(Integer.parseInt(notificationPeriodNew) * 1000));
        }
    }
