package com.example.am;

import android.view.View;
import android.widget.ImageView;

/**
 * Captures the message's fields, its list position and its image url when the message is rendered.
 * The click is forwarded to Am.onRenderedMessageClick with those values.
 */
public final class RenderedMessageClickListener implements View.OnClickListener {
    public final Am am;
    public final ImageView imageView;
    public final String senderId;
    public final String recipientId;
    public final String messageType;
    public final String messageText;
    public final int position;
    public final String imageUrl;

    public RenderedMessageClickListener(Am am, ImageView imageView, String senderId, String recipientId, String messageType, String messageText,int position, String imageUrl) {
        this.am = am;
        this.imageView = imageView;
        this.senderId = senderId;
        this.recipientId = recipientId;
        this.messageType = messageType;
        this.messageText = messageText;
        this.position = position;
        this.imageUrl = imageUrl;
    }

    @Override
    public void onClick(View v) {
        // The position is the one captured at render time, even if the list has changed since.
        am.onRenderedMessageClick(imageView, senderId, recipientId, messageType, messageText, position, imageUrl, v);
    }
}
