package launch;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.store.ChatStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import relay.ChatRelay;

/**
 * Stand-in for a host app of the chat library: configures it with a website id, opens its chat
 * screen by Intent against the chat relay stand-in on 127.0.0.1, and plays the user and the
 * operator: types and sends a message, has the relay post the operator's typing and reply, turns
 * the network off and on, has the relay flag that no operator replied, posts more operator messages
 * than the screen holds, sends a message while the connection is lost and resends it, and posts a
 * dead session status. After each step it prints what the screen shows and saves a PNG under
 * target/chat-run/. Run from the README; the -D properties pick the input:
 *   chat.website=ID     the website id (default "demo-website")
 *   chat.message=TEXT   the user's message; a blank one is not sent, and the run stops there
 *   chat.reply=TEXT     the operator's reply, posted through the relay
 *   chat.operator=NAME  the operator's nickname
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ChatLauncher {

    @Test
    public void run() throws Exception {
        String website = System.getProperty("chat.website", "demo-website");
        String text = System.getProperty("chat.message", "Hello, my VPN does not connect.");
        String reply = System.getProperty("chat.reply", "Hi! Which server did you pick?");
        String operator = System.getProperty("chat.operator", "Operator");

        try (ChatRelay relay = new ChatRelay("Demo support")) {
            relay.options.addProperty("status_enabled", true);
            JsonArray channels = new JsonArray();
            channels.add("EMAIL");
            relay.options.add("channels", channels);
            Application app = RuntimeEnvironment.getApplication();
            ActivityController<ChatActivity> controller = Screen.openChat(relay, website);
            ChatActivity activity = controller.get();
            ChatStore store = ChatStore.getInstance();
            String sessionId = store.getSessionJoined().getSessionId();
            ChatRelay.Session session = relay.getSession(sessionId);
            Screen.show(activity, "01-opened");

            TextView input = activity.findViewById(R.id.crisp_sdk_compose_input_edittext);
            View send = activity.findViewById(R.id.crisp_sdk_send);
            View alert = activity.findViewById(R.id.crisp_sdk_alert_card);
            input.setText(text);
            if (!text.trim().isEmpty()) {
                Screen.waitFor("typing on the relay", () -> session.userTyping != null);
                System.out.println("Relay got the user's typing " + session.userTyping + "; draft \"" + store.getDraft() + "\"");
            }
            send.performClick();
            if (text.trim().isEmpty()) {
                Screen.settle();
                Screen.show(activity, "02-blank-not-sent");
                System.out.println("Relay holds " + session.messages.size() + " messages, the store "
                        + store.getMessages().size() + ": the blank text was not sent");
                activity.finish();
                controller.pause().stop().destroy();
                return;
            }
            Screen.waitFor("delivered", () -> store.getMessages().get(0).isDelivered());
            Screen.show(activity, "02-sent");

            relay.postTyping(sessionId, true, null);
            Screen.waitFor("operator typing row", () -> listSize(activity) == 2);
            Screen.show(activity, "03-operator-typing");
            relay.postTyping(sessionId, false, null);
            relay.postOperatorMessage(sessionId, operator, reply);
            Screen.waitFor("reply row", () -> store.getMessages().size() == 2 && listSize(activity) == 2);
            Screen.show(activity, "04-reply");
            System.out.println("Relay: reply read=" + session.messages.get(1).get("read"));

            Screen.setNetwork(app, false);
            Screen.waitFor("offline banner", () -> visible(activity, R.id.crisp_sdk_banner_offline));
            Screen.show(activity, "05-offline");
            Screen.setNetwork(app, true);
            Screen.waitFor("offline banner gone", () -> !visible(activity, R.id.crisp_sdk_banner_offline));
            Screen.show(activity, "06-online");

            relay.updateSession(sessionId, "no_reply_trigger", new JsonPrimitive(true));
            Screen.waitFor("no-reply alert", () -> visible(activity, R.id.crisp_sdk_alert_card));
            Screen.show(activity, "07-no-reply");
            alert.performClick();
            Screen.waitFor("channel asked on the relay", () -> session.requestedChannel != null);
            System.out.println("Relay: contact channel asked " + session.requestedChannel);
            relay.updateSession(sessionId, "no_reply_trigger", new JsonPrimitive(false));
            Screen.waitFor("alert gone", () -> !visible(activity, R.id.crisp_sdk_alert_card));

            for (int i = 1; i <= 12; i++) {
                relay.postOperatorMessage(sessionId, operator, "Line " + i + " of the setup guide.");
            }
            Screen.waitFor("new-messages alert", () -> visible(activity, R.id.crisp_sdk_alert_card));
            Screen.show(activity, "08-new-messages");
            alert.performClick();
            Screen.waitFor("new messages seen", () -> !visible(activity, R.id.crisp_sdk_alert_card));
            Screen.show(activity, "09-caught-up");
            System.out.println("Relay: " + countRead(session.messages) + " of " + (session.messages.size() - 1)
                    + " operator messages read");

            ChatClient.getInstance().disconnect();
            input.setText("Are you still there?");
            send.performClick();
            Screen.waitFor("resend alert", () -> visible(activity, R.id.crisp_sdk_alert_card));
            Screen.show(activity, "10-failed");
            ChatClient.getInstance().connect();
            Screen.waitFor("connected", () -> ChatClient.getInstance().isConnected());
            alert.performClick();
            Screen.waitFor("resent", () -> last(store.getMessages()).isDelivered());
            Screen.show(activity, "11-resent");

            relay.postSessionStatus(sessionId, "DEAD", System.currentTimeMillis() - 5 * 60 * 1000);
            relay.postOperatorMessage(sessionId, operator, "Our service has a problem, sorry.");
            Screen.waitFor("dead banner", () -> visible(activity, R.id.crisp_sdk_banner_dead));
            Screen.show(activity, "12-dead");

            activity.finish();
            controller.pause().stop().destroy();
            System.out.println("Relay holds " + session.messages.size() + " messages for session " + sessionId
                    + "; the client kept the scroll offset " + store.getScrollOffset() + " dp");
        }
    }

    private static boolean visible(ChatActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int listSize(ChatActivity activity) {
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.crisp_sdk_fragment_messages);
        return list.getAdapter().getItemCount();
    }

    private static ChatMessage last(List<ChatMessage> messages) {
        return messages.get(messages.size() - 1);
    }

    private static long countRead(List<JsonObject> messages) {
        return messages.stream().filter(m -> m.has("read") && m.get("read").getAsBoolean()).count();
    }
}
