/*
 * Binds a chat text bubble, plus an optional title button and a link preview image. setAlignment
 * picks gravity and bubble colours depending on whether the message is the user's own, and stores
 * the text colour that bindText then passes to bindCard, so setAlignment has to run before
 * bindText. bind(content) shows, hides or resets the title button and the preview, loads the
 * preview image through Glide, and attaches MessageClickListener handlers. The static dispatch
 * methods let those handlers run the content's action with a context.
 */
package im.crisp.client.internal.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.content.MessageTextContent;
import im.crisp.client.internal.util.Appearance.ThemeColor;

final class MessageTextHolder extends ThemedHolder {

    /**
     * All views come from findViewById, so the non-null markers depend on the inflated layout
     * containing every one of these ids.
     */
    @NonNull
    private final CardView card;
    @NonNull
    private final MaterialTextView text;
    @NonNull
    private final CardView preview;
    @NonNull
    private final AppCompatImageView previewImage;
    @NonNull
    private final AppCompatImageView playIcon;
    @NonNull
    private final MaterialButton titleButton;

    /**
     * Set by applyBubbleTheme; it stays 0 until setAlignment has run at least once.
     */
    private int textColor;

    public MessageTextHolder(@NonNull View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.crisp_sdk_message_text_card);
        text = itemView.findViewById(R.id.crisp_sdk_message_text_text);
        preview = itemView.findViewById(R.id.crisp_sdk_message_text_preview);
        previewImage = itemView.findViewById(R.id.crisp_sdk_message_text_preview_img);
        playIcon = itemView.findViewById(R.id.crisp_sdk_message_text_preview_play);
        titleButton = itemView.findViewById(R.id.crisp_sdk_message_text_preview_title);
    }

    /**
     * The view argument is ignored; only the content and context are used to run its action.
     */
    private static void runAction(MessageTextContent content, Context context, View v) {
        content.perform(context);
    }

    // Static entry points used by the click listener class.
    public static void dispatchRunAction(MessageTextContent content, Context context, View v) {
        runAction(content, context, v);
    }

    public static void dispatchPerformAction(MessageTextContent content, Context context, View v) {
        performAction(content, context, v);
    }

    public void bind(@Nullable MessageTextContent content) {
        // The request manager is scoped to itemView, so loads follow that view's lifecycle.
        RequestManager glide = Glide.with(itemView);
        // Null content resets every optional part, so a recycled holder shows no leftover title,
        // listener or preview image.
        if (content == null) {
            titleButton.setOnClickListener(null);
            titleButton.setVisibility(View.GONE);
            titleButton.setText(null);
            preview.setOnClickListener(null);
            preview.setVisibility(View.GONE);
            // Clearing the Glide target cancels any request still pending for this recycled view
            // before its drawable is dropped.
            glide.clear(previewImage);
            previewImage.setImageDrawable(null);
            playIcon.setVisibility(View.GONE);
            return;
        }

        Context context = itemView.getContext();
        boolean titleless = content.isTitleless();
        // Titleless content gets no button; the play icon further down is shown only in this case.
        if (titleless) {
            titleButton.setOnClickListener(null);
            titleButton.setVisibility(View.GONE);
            titleButton.setText(null);
        } else {
            titleButton.setText(content.getTitle());
            titleButton.setOnClickListener(
                    new MessageClickListener(content, context, 0));
            titleButton.setVisibility(View.VISIBLE);
        }

        if (content.hasPreview()) {
            // The old request is cleared before the new load, so an image requested for a previous
            // binding cannot replace the new one.
            glide.clear(previewImage);
            glide.load(content.getPreviewUri().toString()).into(previewImage);
            // The play overlay appears on the preview only when there is no title button.
            playIcon.setVisibility(titleless ? View.VISIBLE : View.GONE);
            preview.setOnClickListener(
                    new MessageClickListener(content, context, 1));
            preview.setVisibility(View.VISIBLE);
            return;
        }

        // Without a preview, the image, overlay, listener and card are all reset, just as for null
        // content.
        glide.clear(previewImage);
        previewImage.setImageDrawable(null);
        playIcon.setVisibility(View.GONE);
        preview.setOnClickListener(null);
        preview.setVisibility(View.GONE);
    }

    /**
     * Runs the same perform call as runAction and likewise ignores the view.
     */
    private static void performAction(MessageTextContent content, Context context, View v) {
        content.perform(context);
    }

    private void applyBubbleTheme(@NonNull Context context, boolean isMine) {
        // The base theme is applied first so that the bubble colours set below take precedence.
        applyTheme(context);

        ThemeColor theme = ThemeColor.getThemeColor();
        int primary = theme.getRegular(context);
        int reverse = theme.getReverse(context);

        Resources resources = context.getResources();
        int myBackgroundColor = resources.getColor(R.color.crisp_sdk_chat_bubble_mine_background);
        int myTextColor = resources.getColor(R.color.crisp_sdk_chat_bubble_mine_foreground);

        // Other participants' bubbles use the theme's regular and reverse colours; the user's own
        // bubbles switch to the fixed resource colours.
        int color = primary;
        int accentColor = reverse;
        if (isMine) {
            color = myBackgroundColor;
            accentColor = myTextColor;
        }

        // Kept so that bindText can reuse the colour chosen for the current alignment.
        textColor = accentColor;

        card.setCardBackgroundColor(color);
        text.setTextColor(accentColor);
        text.setLinkTextColor(accentColor);
    }

    public void bindText(@Nullable String value) {
        // The same stored colour is passed for both colour arguments of bindCard.
        bindCard(card, textColor, textColor, text, value);
    }

    @Override
    public void setAlignment(boolean isMine) {
        super.setAlignment(isMine);
        int gravity = isMine ? Gravity.END : Gravity.START;
        ((LinearLayoutCompat) container).setGravity(gravity);
        // The theme is reapplied on every alignment call, because a recycled holder can move
        // between the user's own messages and other messages.
        applyBubbleTheme(itemView.getContext(), isMine);
    }
}
