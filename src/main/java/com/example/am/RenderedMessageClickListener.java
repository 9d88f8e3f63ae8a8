package com.example.am;

import android.view.View;
import android.widget.ImageView;

/**
 * Captures the message's player view, its text, type, link, secure type, view id and message id
 * when the message is rendered. The click is forwarded to Am.onRenderedMessageClick with them.
 */
public final class RenderedMessageClickListener implements View.OnClickListener {
    public final Am am;
    public final ImageView player;
    public final String textFormat;
    public final String type;
    public final String link;
    public final String secureType;
    public final int viewId;
    public final String id;

    public RenderedMessageClickListener(Am am, ImageView player, String textFormat, String type, String link, String secureType,int viewId, String id) {
        this.am = am;
        this.player = player;
        this.textFormat = textFormat;
        this.type = type;
        this.link = link;
        this.secureType = secureType;
        this.viewId = viewId;
        this.id = id;
    }

    @Override
    public void onClick(View v) {
        // The view id is the one captured at render time, even if the list has changed since.
        am.onRenderedMessageClick(player, textFormat, type, link, secureType, viewId, id, v);
    }
}
