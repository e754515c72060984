package im.crisp.client.internal.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.ui.LinkifyHelper;

/**
 * Message row with the operator's avatar and name beside a content container. Subclasses find
 * their own views after this constructor and then call applyTheme themselves.
 */
public abstract class ThemedHolder extends RecyclerView.ViewHolder {

    protected final View container;
    protected final View avatar;
    protected final View sender;

    public ThemedHolder(@NonNull View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.crisp_sdk_message_content);
        avatar = itemView.findViewById(R.id.crisp_sdk_message_operator_avatar);
        sender = itemView.findViewById(R.id.crisp_sdk_message_operator);
    }

    /**
     * Colours of the content; the base row has none of its own.
     */
    public void applyTheme(@NonNull Context context) {
    }

    /**
     * Bottom margin: larger after the last message of a day, smaller inside a streak of messages
     * from one sender (hideSender) than after its last one.
     */
    public void applySpacing(boolean hideSender, boolean lastOfDay) {
        Resources resources = itemView.getResources();
        // lastOfDay takes precedence over hideSender. Example: the last message of a streak at the
        // end of a day gets the day margin.
        int margin = lastOfDay ? R.dimen.crisp_sdk_message_lastOfDay_marginBottom
                : hideSender ? R.dimen.crisp_sdk_message_default_marginBottom
                : R.dimen.crisp_sdk_message_lastOfStreak_marginBottom;
        // The cast requires the parent to supply MarginLayoutParams; any other type throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
        params.bottomMargin = resources.getDimensionPixelSize(margin);
        itemView.setLayoutParams(params);
    }

    /**
     * Hides the sender's name; the avatar keeps its space unless gone is set.
     */
    public void hideSender(boolean gone) {
        // INVISIBLE keeps the avatar's width so rows in a streak stay aligned.
        avatar.setVisibility(gone ? View.GONE : View.INVISIBLE);
        sender.setVisibility(View.GONE);
    }

    /**
     * The visitor's own messages show no avatar or sender name.
     */
    public void setAlignment(boolean isMine) {
        // Sets both views every time, which undoes an earlier hideSender on a recycled holder.
        avatar.setVisibility(isMine ? View.GONE : View.VISIBLE);
        sender.setVisibility(isMine ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the text in the card with its links opening through UriLauncher; no text hides the
     * card.
     */
    protected void bindCard(@NonNull CardView card, int textColor, int linkColor,
                            @NonNull TextView text, @Nullable String value) {
        text.setTextColor(textColor);
        text.setLinkTextColor(linkColor);
        text.setText(value);
        if (value != null) {
            Linkify.addLinks(text, Linkify.WEB_URLS);
            LinkifyHelper.linkifyUrls(text);
        }
        // An empty string still sets the text but hides the card, just as null does.
        card.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
