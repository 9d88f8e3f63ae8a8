/*
 * Forwards a smiles tab click to Am.onSmilesTabClick with the tab's layout, drawables, label and
 * the layouts captured at construction.
 */
package com.example.am;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SmilesTabClickListener implements View.OnClickListener {
    public final Am am;
    public final LinearLayout layout;
    public final GradientDrawable drawable;
    public final TextView textView;
    public final GradientDrawable backgroundDrawable;
    /**
     * Only the array reference is kept, so element changes made after construction are seen at
     * click time.
     */
    public final LinearLayout[] layouts;

    public SmilesTabClickListener(Am am, LinearLayout layout, GradientDrawable drawable, TextView textView, GradientDrawable backgroundDrawable, LinearLayout[] layouts) {
        this.am = am;
        this.layout = layout;
        this.drawable = drawable;
        this.textView = textView;
        this.backgroundDrawable = backgroundDrawable;
        this.layouts = layouts;
    }

    @Override
    public void onClick(View view) {
        am.onSmilesTabClick(layout, drawable, textView, backgroundDrawable, layouts, view);
    }
}
