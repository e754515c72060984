/*
 * Gathers the chat screens' colour and text lookups, each resolving an Android resource against
 * the Context the caller passes. ThemeColor holds colour resource ids and turns them into colour
 * values only when asked, so the result comes from that context's resources, including any night
 * or configuration variant. StringResolver maps each screen text to one string resource, and picks
 * between two resources where an alert depends on a flag or on availability. The only state kept
 * is the single default ThemeColor.
 */
package im.crisp.client.internal.util;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import im.crisp.client.R;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;

/**
 * Colours and texts of the chat screens.
 */
public final class Appearance {

    /**
     * The chat's theme colour with its lighter shade and the colour that reads on it.
     */
    public static final class ThemeColor {
        /**
         * This is the only instance built here, and getThemeColor hands it out, so every caller
         * shares the blue palette.
         */
        private static final ThemeColor DEFAULT = new ThemeColor(
                R.color.crisp_sdk_theme_blue_regular,
                R.color.crisp_sdk_theme_blue_onColor,
                R.color.crisp_sdk_theme_blue_shade100);

        /**
         * These are resource ids, not colour values, and each getter resolves them again on every
         * call.
         */
        private final int regular;
        private final int reverse;
        private final int shade100;

        /**
         * The constructor is private, so instances come only from this class; DEFAULT passes its
         * onColor id in the reverse slot.
         */
        private ThemeColor(int regular, int reverse, int shade100) {
            this.regular = regular;
            this.reverse = reverse;
            this.shade100 = shade100;
        }

        /**
         * This always returns DEFAULT, whatever the conversation or settings are.
         */
        @NonNull
        public static ThemeColor getThemeColor() {
            return DEFAULT;
        }

        /**
         * ContextCompat.getColor applies the context's theme where the platform supports it, and
         * throws Resources.NotFoundException for an unknown id.
         */
        public int getRegular(@NonNull Context context) {
            return ContextCompat.getColor(context, regular);
        }

        /**
         * This resolves the resource passed second to the constructor, which is the onColor id for
         * DEFAULT.
         */
        public int getReverse(@NonNull Context context) {
            return ContextCompat.getColor(context, reverse);
        }

        public int getShade100(@NonNull Context context) {
            return ContextCompat.getColor(context, shade100);
        }

        /**
         * This returns a ColorStateList, so the button can take a colour per view state; it
         * ignores the instance's ids, which is why it is static.
         */
        public static ColorStateList getSegmentedMediaBackgroundColor(@NonNull Context context) {
            return ContextCompat.getColorStateList(context,
                    R.color.crisp_sdk_button_filled_segmented_media_background);
        }

        /**
         * This is the text counterpart of the background state list above, from its own resource.
         */
        public static ColorStateList getSegmentedMediaTextColor(@NonNull Context context) {
            return ContextCompat.getColorStateList(context,
                    R.color.crisp_sdk_button_filled_segmented_media_text);
        }
    }

    /**
     * Texts of banners, alerts, pickers, feedback and helpdesk.
     */
    public static final class StringResolver {

        /**
         * Each getter reads one string in the context's current locale; the three dead-status
         * getters supply the main line, a link label and an updates label.
         */
        public static String getDeadStatus(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_health_main);
        }

        public static String getDeadLink(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_health_label_link);
        }

        public static String getDeadUpdates(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_health_label_updates);
        }

        /**
         * The title and description of the offline banner come from two separate resources.
         */
        public static String getOfflineTitle(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_offline_main);
        }

        public static String getOfflineDescription(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_offline_fail);
        }

        /**
         * This is the alert shown when connecting fails.
         */
        public static String getErrorAlert(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_minimized_connect_alert_failure);
        }

        /**
         * The force flag selects the stronger wording: true reads the phone_force resource, and
         * false reads phone_default.
         */
        public static String getPhoneAlert(@NonNull Context context, boolean force) {
            return context.getString(force
                    ? R.string.crisp_sdk_chat_chat_alerts_warn_reply_phone_force
                    : R.string.crisp_sdk_chat_chat_alerts_warn_reply_phone_default);
        }

        /**
         * This uses the same flag rule as getPhoneAlert, but with the email resources.
         */
        public static String getEmailAlert(@NonNull Context context, boolean force) {
            return context.getString(force
                    ? R.string.crisp_sdk_chat_chat_alerts_warn_reply_email_force
                    : R.string.crisp_sdk_chat_chat_alerts_warn_reply_email_default);
        }

        /**
         * Only ONLINE selects the online wording; every other Availability value gets the away
         * string.
         */
        public static String getSessionAlert(@NonNull Context context, @NonNull SessionJoinedEvent.Availability availability) {
            return context.getString(availability == SessionJoinedEvent.Availability.ONLINE
                    ? R.string.crisp_sdk_chat_chat_alerts_wait_reply_online
                    : R.string.crisp_sdk_chat_chat_alerts_wait_reply_away);
        }

        public static String getNewMessagesAlert(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_alerts_new_messages);
        }

        public static String getGifsSearchHint(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_pickers_gif_search);
        }

        public static String getGifsNoResults(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_pickers_gif_no_results);
        }

        /**
         * This and the next getter label the two segments of the media picker, smileys and GIFs.
         */
        public static String getMediaSmileysLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_pickers_selector_smileys);
        }

        public static String getMediaGifsLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_pickers_selector_gifs);
        }

        /**
         * The title, input hint and submit text of the rating form each come from their own
         * feedback resource.
         */
        public static String getFeedbackTitle(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_feedback_rate_title);
        }

        public static String getInputHint(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_feedback_rate_placeholder);
        }

        public static String getSubmitText(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_feedback_rate_submit);
        }

        public static String getOpenArticleLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_helpdesk_viewer_open_tooltip);
        }

        /**
         * The search field hint for the helpdesk.
         */
        public static String getHelpdeskSearchHint(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_helpdesk_search_form_field);
        }

        /**
         * This reads the search_unpopulated resource, which is distinct from the search_empty
         * resource read by getHelpdeskNoResultsMessage.
         */
        public static String getHelpdeskEmptyMessage(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_helpdesk_search_unpopulated);
        }

        public static String getHelpdeskNoResultsMessage(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_helpdesk_search_empty);
        }
    }
}
