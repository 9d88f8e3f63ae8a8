/*
 * Binds one personage entry's views, drawables and phrase string to a click so that a single Am
 * method can serve every entry. Each entry gets its own listener instance holding its own
 * references.
 */
package com.example.am;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Captures one personage's views, its phrases (smilesString) and their layout params at
 * construction. The click is forwarded unchanged to Am.onSmilesAudioItemClick.
 */
public final class SmilesAudioClickListener implements View.OnClickListener {
    public final Am am;
    public final LinearLayout layout;
    public final GradientDrawable drawable;
    public final TextView textView;
    public final GradientDrawable backgroundDrawable;
    /**
     * Kept as the raw string; no splitting or parsing happens here.
     */
    public final String smilesString;
    public final LinearLayout.LayoutParams layoutParams;
    public final LinearLayout itemLayout;

    public SmilesAudioClickListener(Am am, LinearLayout layout, GradientDrawable drawable, TextView textView, GradientDrawable backgroundDrawable, String smilesString, LinearLayout.LayoutParams layoutParams, LinearLayout itemLayout) {
        this.am = am;
        this.layout = layout;
        this.drawable = drawable;
        this.textView = textView;
        this.backgroundDrawable = backgroundDrawable;
        this.smilesString = smilesString;
        this.layoutParams = layoutParams;
        this.itemLayout = itemLayout;
    }

    @Override
    public void onClick(View view) {
        // Argument order must match Am.onSmilesAudioItemClick's parameter list, with the clicked
        // view added last.
        am.onSmilesAudioItemClick(layout,  drawable,  textView,  backgroundDrawable,  smilesString,  layoutParams,  itemLayout,  view);
    }
}
