/*
 * Drives ChatActivity end to end under Robolectric against a local ChatRelay. Each test configures
 * a random website id and points ChatClient at the relay's endpoint. It then launches the activity
 * and waits until ChatStore reports a joined session, whose relay record it keeps. Tests then push
 * events from the relay side (operator messages, typing, session updates, status) or act on views.
 * They poll with waitFor, which advances the main looper and sleeps so that background connection
 * threads can deliver, until the store, the relay record or the views reach the expected state.
 * The fixed 360x640 dp screen decides how many rows fit on screen.
 */
package im.crisp.client.internal.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.store.ChatStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import relay.ChatRelay;

/**
 * The chat screen opened as a host app opens it, against the relay stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ChatScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ChatStore store = ChatStore.getInstance();
    private ChatRelay relay;
    private ActivityController<ChatActivity> controller;
    private ChatActivity activity;
    private String sessionId;
    private ChatRelay.Session session;

    @Before
    public void open() throws Exception {
        relay = new ChatRelay("Test support");
        // The relay's options are set up before configuring, so they are in place when the client
        // first joins.
        relay.options.addProperty("status_enabled", true);
        JsonArray channels = new JsonArray();
        channels.add("EMAIL");
        relay.options.add("channels", channels);
        // A random id keeps the tests from sharing a website, since ChatStore and ChatClient are
        // singletons.
        Crisp.configure(app, "site-" + UUID.randomUUID());
        // The endpoint is set before the activity is built so that the first connection goes to
        // this relay.
        ChatClient.setEndpoint(relay.getEndpoint());
        controller = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)).setup();
        activity = controller.get();
        // getSessionJoined is null until the join completes, so it must be awaited before the
        // session id is read.
        waitFor(() -> store.getSessionJoined() != null);
        sessionId = store.getSessionJoined().getSessionId();
        session = relay.getSession(sessionId);
    }

    @After
    public void close() throws Exception {
        activity.finish();
        // The activity is taken through pause, stop and destroy before the relay is closed, so the
        // client is torn down while its server is still up.
        controller.pause().stop().destroy();
        relay.close();
    }

    @Test
    public void opensTheChatWithMessagesComposeAndBannerTexts() {
        // ChatFragment sits in the activity's placeholder and holds the messages and compose
        // fragments in its own child placeholders.
        ChatFragment chat = (ChatFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.crisp_sdk_fragment_chat_placeholder);
        assertTrue(chat.getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_messages_placeholder) instanceof MessagesFragment);
        assertTrue(chat.getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_compose_placeholder) instanceof ComposeFragment);
        assertEquals(app.getString(R.string.crisp_sdk_chat_chat_offline_main), text(R.id.crisp_sdk_offline_title));
        assertEquals(app.getString(R.string.crisp_sdk_chat_chat_health_label_link), text(R.id.crisp_sdk_banner_dead_link));
        assertTrue(ChatClient.getInstance().isConnected());
    }

    @Test
    public void sendsTheTypedTextAndShowsTheOperatorsReplyButNeverABlankText() throws Exception {
        TextView input = activity.findViewById(R.id.crisp_sdk_compose_input_edittext);
        input.setText("  ");
        activity.findViewById(R.id.crisp_sdk_send).performClick();
        // settle gives the blank text time to be sent; the store staying empty shows that
        // whitespace alone is never sent.
        settle();
        assertTrue(store.getMessages().isEmpty());

        input.setText("Hello there");
        activity.findViewById(R.id.crisp_sdk_send).performClick();
        waitFor(() -> store.getMessages().get(0).isDelivered());
        assertEquals("Hello there", session.messages.get(0).get("content").getAsString());
        assertEquals("", input.getText().toString());

        relay.postOperatorMessage(sessionId, "Ann", "Hi, how can I help?");
        // Two rows are expected: the user's message and the operator's reply.
        waitFor(() -> list().getAdapter().getItemCount() == 2);
        assertTrue(rowTexts(1).contains("Hi, how can I help?"));
    }

    @Test
    public void enterSendsAndTypingReachesTheRelayAndTheDraftComesBack() throws Exception {
        TextView input = activity.findViewById(R.id.crisp_sdk_compose_input_edittext);
        input.setText("my draft text");
        // Setting the text alone sends a typing event and stores the draft, without any send
        // action.
        waitFor(() -> session.userTyping != null);
        assertTrue(session.userTyping.get("typing").getAsBoolean());
        assertEquals("my draft text", store.getDraft());
        // Destroying the activity and building a new one shows the draft coming back from
        // ChatStore into the new input field.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)).setup();
        activity = controller.get();
        input = activity.findViewById(R.id.crisp_sdk_compose_input_edittext);
        assertEquals("my draft text", input.getText().toString());

        // A full Enter press, down then up, sends the draft just as the send button does.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> !relay.getSession(store.getSessionJoined().getSessionId()).messages.isEmpty());
        assertEquals("my draft text", store.getMessages().get(0).getText());
    }

    @Test
    public void operatorTypingShowsAnIndicatorRowUntilTheyStop() throws Exception {
        relay.postTyping(sessionId, true, null);
        // The typing row is the only adapter item, since no messages exist yet; stopping brings
        // the count back to 0.
        waitFor(() -> list().getAdapter().getItemCount() == 1);
        assertTrue(list().getChildAt(0).findViewById(R.id.crisp_sdk_compose_dot_1) != null);
        relay.postTyping(sessionId, false, null);
        waitFor(() -> list().getAdapter().getItemCount() == 0);
    }

    @Test
    public void pickerMessageShowsItsChoicesAndTheAnswerReachesTheRelay() throws Exception {
        JsonObject picker = JsonParser.parseString("{\"id\":\"p1\",\"text\":\"Which plan?\",\"choices\":["
                + "{\"value\":\"free\",\"label\":\"Free\"},{\"value\":\"pro\",\"label\":\"Pro\"}]}").getAsJsonObject();
        relay.postOperatorMessage(sessionId, "Ann", "Which plan?", picker);
        waitFor(() -> list().getChildCount() == 1);
        RecyclerView choices = list().getChildAt(0).findViewById(R.id.crisp_sdk_picker_choices);
        assertEquals("Pro", ((TextView) choices.getChildAt(1)).getText().toString());

        choices.getChildAt(1).performClick();
        // stored is read once, so this wait relies on the relay updating that same array. Picking
        // the second choice marks it selected and the first one not.
        JsonArray stored = session.messages.get(0).getAsJsonObject("picker").getAsJsonArray("choices");
        waitFor(() -> stored.get(1).getAsJsonObject().has("selected"));
        assertTrue(stored.get(1).getAsJsonObject().get("selected").getAsBoolean());
        assertFalse(stored.get(0).getAsJsonObject().get("selected").getAsBoolean());
    }

    @Test
    public void offlineBannerShowsWhileTheNetworkIsLostOrTheSocketIsClosed() throws Exception {
        // setNetwork calls the registered callbacks directly with the active network, as a loss or
        // return of connectivity would.
        setNetwork(false);
        waitFor(() -> visible(R.id.crisp_sdk_banner_offline));
        setNetwork(true);
        waitFor(() -> !visible(R.id.crisp_sdk_banner_offline));
        // A handover: the network is lost while another one stays, until that one goes too.
        Network other = ShadowNetwork.newInstance(2);
        // While a second network is available, losing the active one does not show the banner;
        // losing the second one then does.
        callbacks().forEach(callback -> callback.onAvailable(other));
        setNetwork(false);
        settle();
        assertFalse(visible(R.id.crisp_sdk_banner_offline));
        callbacks().forEach(callback -> callback.onLost(other));
        waitFor(() -> visible(R.id.crisp_sdk_banner_offline));
        setNetwork(true);
        waitFor(() -> !visible(R.id.crisp_sdk_banner_offline));

        ChatClient.getInstance().disconnect();
        waitFor(() -> visible(R.id.crisp_sdk_banner_offline));
        // With the socket closed, a network-available event alone leaves the banner up; only
        // connect() clears it.
        NetworkUtils.onNetworkAvailable();
        settle();
        assertTrue("the socket is still closed", visible(R.id.crisp_sdk_banner_offline));
        ChatClient.getInstance().connect();
        waitFor(() -> !visible(R.id.crisp_sdk_banner_offline));
    }

    @Test
    public void alertShowsTheFirstOfErrorNoReplyFailedMessagePersistentSessionNewMessages() throws Exception {
        assertFalse(visible(R.id.crisp_sdk_alert_card));
        JsonObject flags = new JsonObject();
        flags.addProperty("persistent", true);
        flags.addProperty("new_messages", true);
        // With both flags set, the persistent session's wait-reply text wins over new messages.
        relay.updateSession(sessionId, "flags", flags);
        waitForAlert(R.string.crisp_sdk_chat_chat_alerts_wait_reply_online);
        relay.updateSession(sessionId, "no_reply_trigger", new JsonPrimitive(true));
        waitForAlert(R.string.crisp_sdk_chat_chat_alerts_warn_reply_email_default);

        // Sending while disconnected leaves a failed last message, whose prompt then replaces the
        // no-reply text.
        ChatClient.getInstance().disconnect();
        activity.<TextView>findViewById(R.id.crisp_sdk_compose_input_edittext).setText("lost");
        activity.findViewById(R.id.crisp_sdk_send).performClick();
        waitForAlert(R.string.crisp_sdk_chat_chat_alerts_warn_prompt);
        ChatClient.getInstance().connect();
        waitFor(() -> ChatClient.getInstance().isConnected());

        // form is set on the relay, and the force variant of the no-reply text appears only after
        // the reconnect that follows.
        relay.options.addProperty("form", true);
        relay.updateSession(sessionId, "error", new JsonPrimitive(true));
        waitForAlert(R.string.crisp_sdk_chat_minimized_connect_alert_failure);
        relay.updateSession(sessionId, "error", new JsonPrimitive(false));
        ChatClient.getInstance().reconnect();
        waitForAlert(R.string.crisp_sdk_chat_chat_alerts_warn_reply_email_force);
        // When no_reply_trigger is cleared, the failed message's prompt shows again because that
        // message is still pending.
        relay.updateSession(sessionId, "no_reply_trigger", new JsonPrimitive(false));
        waitForAlert(R.string.crisp_sdk_chat_chat_alerts_warn_prompt);

        // Tapping the failed-message alert clears the store's failed last message, and the
        // persistent-session text returns.
        activity.findViewById(R.id.crisp_sdk_alert_card).performClick();
        waitForAlert(R.string.crisp_sdk_chat_chat_alerts_wait_reply_online);
        assertNull(store.getFailedLastMessage());
        flags.addProperty("persistent", false);
        relay.updateSession(sessionId, "flags", flags);
        waitForAlert(R.string.crisp_sdk_chat_chat_alerts_new_messages);
        flags.addProperty("new_messages", false);
        relay.updateSession(sessionId, "flags", flags);
        waitFor(() -> !visible(R.id.crisp_sdk_alert_card));
    }

    @Test
    public void deadBannerShowsOnlyForASessionDeadForMoreThanThreeMinutes() throws Exception {
        // Each status change is followed by an operator message, and the checks wait on that
        // message. A session dead for 1 minute shows no banner; one dead for 4 minutes does.
        relay.postSessionStatus(sessionId, "DEAD", System.currentTimeMillis() - 60 * 1000);
        relay.postOperatorMessage(sessionId, "Ann", "one");
        waitFor(() -> list().getAdapter().getItemCount() == 1);
        assertFalse(visible(R.id.crisp_sdk_banner_dead));

        relay.postSessionStatus(sessionId, "DEAD", System.currentTimeMillis() - 4 * 60 * 1000);
        relay.postOperatorMessage(sessionId, "Ann", "two");
        waitFor(() -> visible(R.id.crisp_sdk_banner_dead));
        // Losing the network while the dead banner is up does not bring up the offline banner.
        setNetwork(false);
        settle();
        assertFalse("the dead banner takes precedence", visible(R.id.crisp_sdk_banner_offline));

        relay.postSessionStatus(sessionId, "ACTIVE", System.currentTimeMillis());
        relay.postOperatorMessage(sessionId, "Ann", "three");
        waitFor(() -> !visible(R.id.crisp_sdk_banner_dead));
    }

    @Test
    public void messagesBelowTheScreenStayUnreadUntilTheNewMessagesAlertIsTapped() throws Exception {
        relay.postOperatorMessage(sessionId, "Ann", "first");
        waitFor(() -> session.messages.get(0).has("read"));
        // The first message is read while it is on screen. The 14 that follow run past the 640 dp
        // screen, so the last one, relay index 14 (the first plus 14 more), stays unread.
        for (int i = 0; i < 14; i++) {
            relay.postOperatorMessage(sessionId, "Ann", "line " + i);
        }
        waitForAlert(R.string.crisp_sdk_chat_chat_alerts_new_messages);
        List<ChatMessage> messages = store.getMessages();
        assertTrue(messages.get(messages.size() - 1).isUnread());
        assertFalse(session.messages.get(14).has("read"));

        // Tapping the new-messages alert marks the last message read in the store and on the
        // relay, and clears the session's new-messages flag.
        activity.findViewById(R.id.crisp_sdk_alert_card).performClick();
        waitFor(() -> !visible(R.id.crisp_sdk_alert_card));
        assertFalse(messages.get(messages.size() - 1).isUnread());
        assertTrue(session.messages.get(14).get("read").getAsBoolean());
        assertFalse(store.getSessionJoined().getFlags().hasNewMessages());
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.crisp_sdk_fragment_messages);
    }

    /**
     * Returns the row's message text and operator name joined by a space, so a single contains
     * check covers both.
     */
    private String rowTexts(int position) {
        View row = list().findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.crisp_sdk_message_text_text)).getText() + " "
                + ((TextView) row.findViewById(R.id.crisp_sdk_message_operator)).getText();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void waitForAlert(int string) throws InterruptedException {
        waitFor(() -> visible(R.id.crisp_sdk_alert_card) && text(R.id.crisp_sdk_alert_text).equals(app.getString(string)));
    }

    private Set<ConnectivityManager.NetworkCallback> callbacks() {
        return shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks();
    }

    private void setNetwork(boolean available) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : callbacks()) {
            if (available) {
                callback.onAvailable(cm.getActiveNetwork());
            } else {
                callback.onLost(cm.getActiveNetwork());
            }
        }
    }

    /**
     * Each round advances the main looper by 20 ms of virtual time and sleeps 10 ms of real time.
     * It fails once 10 s of real time have passed, and settles after the condition holds so that
     * follow-up work also runs.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met within 10 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        settle();
    }

    /**
     * 20 rounds, giving 500 ms of looper time and about 100 ms of real time, for work that has no
     * condition to poll.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(5);
        }
    }
}
