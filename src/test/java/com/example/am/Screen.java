package com.example.am;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests and the launcher need to drive Am as a person would: wait for the app's
 * background requests while its main looper runs, and read the visible views.
 */
final class Screen {
    private Screen() {
    }

    /** Runs the main looper, its clock included, until the condition holds (20 s at most). */
    static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 20000);
    }

    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Every view below the root, in drawing order. */
    static List<View> views(View root) {
        List<View> result = new ArrayList<>();
        result.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                result.addAll(views(group.getChildAt(i)));
            }
        }
        return result;
    }

    /** The texts and hints of the visible text views, one a line. */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        for (View view : views(root)) {
            if (view instanceof TextView && view.isShown()) {
                TextView text = (TextView) view;
                String hint = text.getHint() == null ? "" : " [" + text.getHint() + "]";
                if (text.getText().length() > 0 || !hint.isEmpty()) {
                    out.append(text.getText()).append(hint).append('\n');
                }
            }
        }
        return out.toString();
    }
}
