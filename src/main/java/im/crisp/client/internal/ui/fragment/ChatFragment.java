/*
 * Hosts the chat screen: it inflates a layout with three overlay banners (dead session, offline
 * and alert) and two child fragment slots, one for the message list and one for the composer. Two
 * listener objects call back into it while it is resumed, one for chat client events and one for
 * device network changes. The dead and alert updates re-read ChatStore rather than using event
 * payloads. Banners feed into the child fragments: the dead and offline banners set the message
 * list's top inset, and the alert sets its bottom padding and hides the composer divider. View
 * fields are filled in onCreateView and must be set before any update method runs.
 */
package im.crisp.client.internal.ui.fragment;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ContactChannels;
import im.crisp.client.internal.data.SessionFlags;
import im.crisp.client.internal.model.SessionStatus;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.store.ChatStore;
import im.crisp.client.internal.util.StringUtils;
import im.crisp.client.internal.util.Appearance.StringResolver;

import java.util.AbstractCollection;
import java.util.Date;

public final class ChatFragment extends Fragment {

    /**
     * Three minutes, 180000 ms. A dead session shows its banner only once it ended longer ago than
     * this.
     */
    private static final int DEAD_TIMEOUT_MS = 3 * 60 * 1000;

    /**
     * Created with the fragment and registered only between onResume and onPause.
     */
    private final NetworkUtils.ConnectionListener stateListener = new OnlineStateListener(this);

    private final ChatClient.ChatListener chatListener = new ChatEventListener(this);

    // Dead banner
    private MaterialCardView deadBannerCard;

    private MaterialTextView deadBannerStatus;

    private MaterialTextView deadBannerLink;

    private MaterialTextView deadBannerUpdates;

    // Offline banner
    private MaterialCardView offlineBanner;

    private View offlineIcon;

    private MaterialTextView offlineTitle;

    private MaterialTextView offlineDescription;

    /**
     * Built once per view in setupIconAnimation and bound to offlineIcon; the start and stop
     * methods only replay or end it.
     */
    private ObjectAnimator iconAnimator;

    // Alert banner
    private MaterialCardView alertCard;

    private AppCompatImageView alertIcon;

    private MaterialTextView alertText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        View root = inflater.inflate(R.layout.crisp_sdk_fragment_chat_main, container, false);

        // Dead banner.
        deadBannerCard = root.findViewById(R.id.crisp_sdk_banner_dead);
        deadBannerStatus = root.findViewById(R.id.crisp_sdk_banner_dead_status);
        deadBannerLink = root.findViewById(R.id.crisp_sdk_banner_dead_link);
        deadBannerUpdates = root.findViewById(R.id.crisp_sdk_banner_dead_updates);
        // Offline banner.
        offlineBanner = root.findViewById(R.id.crisp_sdk_banner_offline);
        offlineIcon = root.findViewById(R.id.crisp_sdk_offline_icon);
        offlineTitle = root.findViewById(R.id.crisp_sdk_offline_title);
        offlineDescription = root.findViewById(R.id.crisp_sdk_offline_description);
        // Alert banner.
        alertCard = root.findViewById(R.id.crisp_sdk_alert_card);
        alertIcon = root.findViewById(R.id.crisp_sdk_alert_icon);
        alertText = root.findViewById(R.id.crisp_sdk_alert_text);
        // Create placeholder fragments.
        if (savedInstanceState == null) {
            // On recreation the child fragment manager restores the message and compose fragments
            // itself, so adding them again would stack second copies into the slots.
            addPlaceholderFragments();
        }
        // Apply text localization.
        bindBannerTexts(requireContext());
        // Must come after offlineIcon is looked up, since the animator targets that view.
        setupIconAnimation();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume triggers no refresh of its own, so banners catch up on the next event received
        // after registration.
        ChatClient.getInstance().addListener(chatListener);
        NetworkUtils.addListener(stateListener);
    }

    @Override
    public void onPause() {
        ChatClient.getInstance().removeListener(chatListener);
        NetworkUtils.removeListener(stateListener);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The icon's animation repeats forever, so it ends with the view it animates.
        stopIconAnimation();
        super.onDestroyView();
    }

    private void addPlaceholderFragments() {
        Context context = requireContext();
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        // Messages fragment sitting inside the messages placeholder.
        MessagesFragment messagesFragment = new MessagesFragment();
        // No tag is given, so the fragments are found later by container id, as updatePlaceholders
        // and the inset methods do.
        tx.add(
                R.id.crisp_sdk_fragment_messages_placeholder,
                messagesFragment,
                null
        );
        // Compose fragment sitting inside the compose placeholder.
        ComposeFragment composeFragment = new ComposeFragment();
        tx.add(
                R.id.crisp_sdk_fragment_compose_placeholder,
                composeFragment,
                null
        );
        // Runs after the transaction has executed, so the child fragments exist to receive the
        // insets and padding that the refresh sets. The context is taken before the transaction
        // because this lambda runs later.
        tx.runOnCommit(() -> refreshAllBanners(context));
        tx.commit();
    }

    private void refreshAllBanners(@NonNull Context context) {
        updateDeadBanner();
        updateAlertState(context);
    }

    /**
     * Rebuilds the dead banner from ChatStore. For example, if the status is DEAD and ended at
     * time T, then at T+120000 the gap of 120000 is not over 180000 and the banner stays hidden.
     * At T+240000 it shows, and a tap opens the status link. Missing settings, status display
     * turned off, no joined session or a status other than DEAD all leave it hidden.
     */
    void updateDeadBanner() {
        ChatStore store = ChatStore.getInstance();
        final SettingsEvent settings = store.getSettings();
        final SessionJoinedEvent sessionJoined = store.getSessionJoined();
        // A session that has no joined event yet has no status, and is treated like a live one.
        final SessionStatus status = sessionJoined != null ? sessionJoined.getStatus() : null;
        // Hidden first, so a session that is no longer dead drops the banner it showed.
        if (isDeadBannerVisible()) {
            deadBannerCard.setVisibility(View.GONE);
            resetMessagesPlaceholder();
        }
        if (settings == null || !settings.options.statusEnabled || status == null) {
            return;
        }
        if (status.getType() != SessionStatus.SessionStatusType.DEAD) {
            return;
        }
        final long sessionEndedAt = status.getDate().getTime();
        final long currentTs = new Date().getTime();
        // Wall-clock difference in milliseconds. A status date ahead of the device clock gives a
        // negative value and keeps the banner hidden.
        final boolean deadPastTimeout = currentTs - sessionEndedAt > DEAD_TIMEOUT_MS;
        if (!deadPastTimeout) {
            return;
        }
        // Captures this settings object, so a later settings change reaches the click only when
        // this method runs again.
        deadBannerCard.setOnClickListener(v -> openDeadLink(settings, v));
        deadBannerCard.setVisibility(View.VISIBLE);
        // Pushes the message list below the banner. If the banner has not been measured yet, the
        // inset is applied after its next layout.
        adjustPlaceholderHeight(deadBannerCard);
    }

    private boolean isDeadBannerVisible() {
        return deadBannerCard.getVisibility() == View.VISIBLE;
    }

    void bindBannerTexts(@NonNull Context context) {
        // Dead banner texts.
        deadBannerStatus.setText(StringResolver.getDeadStatus(context));
        deadBannerLink.setText(StringUtils.underline(StringResolver.getDeadLink(context)));
        deadBannerUpdates.setText(StringResolver.getDeadUpdates(context));
        // Offline banner texts.
        offlineTitle.setText(StringResolver.getOfflineTitle(context));
        offlineDescription.setText(StringResolver.getOfflineDescription(context));
    }

    /**
     * A request to show the offline banner while the dead banner is visible is dropped, not
     * deferred. Hiding the dead banner later does not bring the offline banner back by itself.
     */
    void setOfflineBannerVisible(boolean visible) {
        // Only update when the state is changed.
        final boolean isBannerVisible = offlineBanner.getVisibility() == View.VISIBLE;
        // Returning early also keeps repeated disconnect events from restarting the icon's pulse
        // with another start call.
        if (visible == isBannerVisible) {
            return;
        }
        if (visible) {
            // The dead banner takes precedence over the offline banner.
            if (!isDeadBannerVisible()) {
                offlineBanner.setVisibility(View.VISIBLE);
                startIconAnimation();
                adjustPlaceholderHeight(offlineBanner);
            }
        } else {
            offlineBanner.setVisibility(View.GONE);
            stopIconAnimation();
            resetMessagesPlaceholder();
        }
    }

    private void setupIconAnimation() {
        // Alpha keyframes as fractions of the 3000 ms cycle. The icon stays at full opacity until
        // 750 ms, fades to 0.1 at 1500 ms, returns to 1 at 2250 ms and holds there, so it blinks
        // once per cycle.
        Keyframe kf0 = Keyframe.ofFloat(0f, 1f);
        Keyframe kf1 = Keyframe.ofFloat(0.25f, 1f);
        Keyframe kf2 = Keyframe.ofFloat(0.5f, 0.1f);
        Keyframe kf3 = Keyframe.ofFloat(0.75f, 1f);
        Keyframe kf4 = Keyframe.ofFloat(1f, 1f);

        PropertyValuesHolder pvh = PropertyValuesHolder.ofKeyframe(
                "alpha",
                kf0,
                kf1,
                kf2,
                kf3,
                kf4
        );

        iconAnimator = ObjectAnimator.ofPropertyValuesHolder(offlineIcon, pvh);

        iconAnimator.setDuration(3000);
        // With an infinite repeat the animator never finishes by itself; hiding the offline banner
        // and onDestroyView end it.
        iconAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    }

    private void startIconAnimation() {
        iconAnimator.start();
    }

    private void stopIconAnimation() {
        // end() moves the icon to the last keyframe, alpha 1, so it is not left dimmed mid-fade.
        iconAnimator.end();
    }

    /**
     * One card is reused for every alert kind, so each show method sets its icon, text, click
     * handler, clickable and focusable flags and colour, leaving nothing from the previous alert.
     * Here a tap asks the client to reconnect.
     */
    private void showErrorAlert(@NonNull Context context) {
        alertIcon.setVisibility(View.GONE);
        alertText.setText(StringResolver.getErrorAlert(context));
        alertCard.setOnClickListener(v -> requestReconnect(v));
        alertCard.setClickable(true);
        alertCard.setFocusable(true);
        alertCard.setCardBackgroundColor(context.getResources().getColor(R.color.crisp_sdk_chat_alert_red_background));
        alertCard.setVisibility(View.VISIBLE);
        updatePlaceholders(alertCard);
    }

    private void showResendAlert(@NonNull ChatMessage lastMessage, @NonNull Context context) {
        Resources resources = context.getResources();
        alertIcon.setImageResource(R.drawable.crisp_sdk_alert_form_icon);
        alertIcon.setVisibility(View.VISIBLE);
        alertText.setText(resources.getText(R.string.crisp_sdk_chat_chat_alerts_warn_prompt));
        // The failed message is captured in the click listener until hideAlert or another show
        // method replaces it.
        alertCard.setOnClickListener(v -> resendMessage(lastMessage, v));
        alertCard.setClickable(true);
        alertCard.setFocusable(true);
        alertCard.setCardBackgroundColor(resources.getColor(R.color.crisp_sdk_chat_alert_yellow_background));
        alertCard.setVisibility(View.VISIBLE);
        updatePlaceholders(alertCard);
    }

    private void showSessionAlert(@NonNull SessionJoinedEvent sessionJoined, @NonNull Context context) {
        alertIcon.setVisibility(View.GONE);
        alertText.setText(
                StringResolver.getSessionAlert(
                        context,
                        sessionJoined.getAvailability()
                )
        );
        // Informational only: the card drops any handler left by an earlier alert and does not
        // react to taps.
        alertCard.setOnClickListener(null);
        alertCard.setClickable(false);
        alertCard.setFocusable(false);
        alertCard.setCardBackgroundColor(
                context
                        .getResources()
                        .getColor(
                                R.color.crisp_sdk_chat_alert_blue_background
                        )
        );
        alertCard.setVisibility(View.VISIBLE);
        updatePlaceholders(alertCard);
    }

    private void showContactChannelAlert(@NonNull SettingsEvent settings, boolean hasForm, @NonNull Context context) {
        final AbstractCollection<ContactChannels.ChannelType> channels = settings.options.getContactChannels();
        // True only when PHONE is the single channel. For example, {PHONE, EMAIL} or an empty set
        // falls through to the email prompt.
        boolean hasOnlyPhone = channels.contains(ContactChannels.ChannelType.PHONE)
                && channels
                .size() == 1;
        alertIcon.setImageResource(R.drawable.crisp_sdk_alert_notification_icon);
        alertIcon.setVisibility(View.VISIBLE);
        if (hasOnlyPhone) {
            alertText.setText(StringResolver.getPhoneAlert(context, hasForm));
            alertCard.setOnClickListener(v -> requestPhoneChannel(v));
        } else {
            alertText.setText(StringResolver.getEmailAlert(context, hasForm));
            alertCard.setOnClickListener(v -> requestEmailChannel(v));
        }
        alertCard.setClickable(true);
        alertCard.setFocusable(true);
        alertCard.setCardBackgroundColor(context.getResources().getColor(R.color.crisp_sdk_chat_alert_yellow_background));
        alertCard.setVisibility(View.VISIBLE);
        updatePlaceholders(alertCard);
    }

    private void showNewMessagesAlert(@NonNull Context context) {
        Resources resources = context.getResources();
        alertIcon.setImageResource(R.drawable.crisp_sdk_alert_new_messages_icon);
        alertIcon.setVisibility(View.VISIBLE);
        alertText.setText(StringResolver.getNewMessagesAlert(context));
        alertCard.setOnClickListener(v -> requestMessages(v));
        alertCard.setClickable(true);
        alertCard.setFocusable(true);
        alertCard.setCardBackgroundColor(resources.getColor(R.color.crisp_sdk_chat_alert_blue_background));
        alertCard.setVisibility(View.VISIBLE);
        updatePlaceholders(alertCard);
    }

    private void hideAlert() {
        alertCard.setOnClickListener(null);
        alertCard.setClickable(false);
        alertCard.setFocusable(false);
        alertCard.setVisibility(View.GONE);
        hideChatPlaceholders();
    }

    /**
     * The measured height is 0 before the card's first layout. In that case the padding is set
     * from a one-shot layout listener that calls back here and then removes itself. The composer
     * divider is hidden at once either way.
     */
    private void updatePlaceholders(@NonNull View alertCard) {
        FragmentManager fm = getChildFragmentManager();
        Fragment messagesPh = fm.findFragmentById(R.id.crisp_sdk_fragment_messages_placeholder);
        Fragment composePh = fm.findFragmentById(R.id.crisp_sdk_fragment_compose_placeholder);
        // instanceof is also false when a slot holds no fragment and findFragmentById returns
        // null.
        if (messagesPh instanceof MessagesFragment) {
            int alertHeight = alertCard.getMeasuredHeight();
            if (alertHeight > 0) {
                ((MessagesFragment) messagesPh).setBottomPadding(alertHeight);
            } else {
                alertCard.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
                        updatePlaceholders(alertCard);
                        alertCard.removeOnLayoutChangeListener(this);
                    }
                });
            }
        }
        if (composePh instanceof ComposeFragment) {
            ((ComposeFragment) composePh).setDividerVisible(false);
        }
    }

    private void adjustPlaceholderHeight(@NonNull View bannerView) {
        Fragment messagesPh = getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_messages_placeholder);
        if (!(messagesPh instanceof MessagesFragment)) {
            return;
        }
        final int h = bannerView.getMeasuredHeight();
        if (h > 0) {
            // The cast requires the banner's parent to be a FrameLayout; other layout params would
            // throw ClassCastException. For example, a banner 120 px tall with a 16 px top margin
            // gives an inset of 136.
            final int topMargin = ((FrameLayout.LayoutParams) bannerView.getLayoutParams()).topMargin;
            int inset = h + topMargin;
            ((MessagesFragment) messagesPh).setTopInset(inset);
        } else {
            bannerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    adjustPlaceholderHeight(bannerView);
                    bannerView.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    /**
     * Clears the top inset that the dead and offline banners share.
     */
    private void resetMessagesPlaceholder() {
        Fragment messagesPh = getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_messages_placeholder);
        if (!(messagesPh instanceof MessagesFragment)) {
            return;
        }
        ((MessagesFragment) messagesPh).setTopInset(0);
    }

    /**
     * Undoes updatePlaceholders: it removes the bottom padding and shows the composer divider
     * again.
     */
    private void hideChatPlaceholders() {
        FragmentManager fm = getChildFragmentManager();
        Fragment messagesPh = fm.findFragmentById(R.id.crisp_sdk_fragment_messages_placeholder);
        Fragment composePh = fm.findFragmentById(R.id.crisp_sdk_fragment_compose_placeholder);
        if (messagesPh instanceof MessagesFragment) {
            ((MessagesFragment) messagesPh).setBottomPadding(0);
        }
        if (composePh instanceof ComposeFragment) {
            ((ComposeFragment) composePh).setDividerVisible(true);
        }
    }

    /**
     * Picks one alert by a fixed priority, and the first match wins. The order is session error,
     * no-reply trigger with a form, failed last message, no-reply trigger without a form,
     * persistent session, new messages, and otherwise hidden. For example, a session with an error
     * and a failed message shows only the error alert. The resend prompt appears once the error is
     * gone and this method runs again.
     */
    void updateAlertState(@NonNull Context context) {
        final ChatStore store = ChatStore.getInstance();
        final SettingsEvent settings = store.getSettings();
        final SessionJoinedEvent sessionJoined = store.getSessionJoined();
        final ChatMessage lastMessage = store.getFailedLastMessage();
        if (settings == null || sessionJoined == null) {
            hideAlert();
            return;
        }
        // With a form, the contact prompt outranks a failed message; without one, the failed
        // message comes first.
        final boolean hasNoReplyTrigger = sessionJoined.hasNoReplyTrigger();
        final boolean hasForm = settings.options.hasForm();
        SessionFlags flags = sessionJoined.getFlags();
        final boolean persistSession = flags.isPersistent();
        final boolean hasNewMessages = flags.hasNewMessages();
        if (sessionJoined.hasError()) {
            showErrorAlert(context);
        } else if (hasNoReplyTrigger && hasForm) {
            showContactChannelAlert(settings, true, context);
        } else if (lastMessage != null) {
            showResendAlert(lastMessage, context);
        } else if (hasNoReplyTrigger) {
            showContactChannelAlert(settings, false, context);
        } else if (persistSession) {
            showSessionAlert(sessionJoined, context);
        } else if (hasNewMessages) {
            showNewMessagesAlert(context);
        } else {
            hideAlert();
        }
    }

    static void requestReconnect(View v) {
        ChatClient.getInstance().reconnect();
    }

    private static void resendMessage(ChatMessage message, View v) {
        ChatClient.getInstance().resendMessage(message);
    }

    static void requestMessages(View v) {
        ChatClient.getInstance().requestMessages();
    }

    static void requestEmailChannel(View v) {
        ChatClient.getInstance().requestContactChannel(ContactChannels.ChannelType.EMAIL);
    }

    /**
     * Uses the settings captured when the dead banner was last shown, not the current ones in
     * ChatStore.
     */
    void openDeadLink(@NonNull SettingsEvent settings, @NonNull View v) {
        settings.links.getStatusLink().open(requireContext());
    }

    static void requestPhoneChannel(View v) {
        ChatClient.getInstance().requestContactChannel(ContactChannels.ChannelType.PHONE);
    }
}
