package com.example.am;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Captures one audio item's views, its audioId and its layout params at construction. The click is
 * forwarded unchanged to Am.onSmilesAudioItemClick.
 */
public final class SmilesAudioClickListener implements View.OnClickListener {
    public final Am am;
    public final LinearLayout layout;
    public final GradientDrawable drawable;
    public final TextView textView;
    public final GradientDrawable backgroundDrawable;
    public final String audioId;
    public final LinearLayout.LayoutParams layoutParams;
    public final LinearLayout itemLayout;

    public SmilesAudioClickListener(Am am, LinearLayout layout, GradientDrawable drawable, TextView textView, GradientDrawable backgroundDrawable, String audioId, LinearLayout.LayoutParams layoutParams, LinearLayout itemLayout) {
        this.am = am;
        this.layout = layout;
        this.drawable = drawable;
        this.textView = textView;
        this.backgroundDrawable = backgroundDrawable;
        this.audioId = audioId;
        this.layoutParams = layoutParams;
        this.itemLayout = itemLayout;
    }

    @Override
    public void onClick(View view) {
        // Argument order must match onSmilesAudioItemClick, with the clicked view last.
        am.onSmilesAudioItemClick(layout,  drawable,  textView,  backgroundDrawable,  audioId,  layoutParams,  itemLayout,  view);
    }
}
