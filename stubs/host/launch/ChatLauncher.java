package launch;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.connection.ConnectionState;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.TypingEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.store.ChatStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import relay.ChatRelay;

/**
 * Stand-in for a host app of the chat library: configures it with a website id, lets ChatClient
 * connect to the chat relay stand-in on 127.0.0.1, sends one message, has the relay post an
 * operator's typing and reply, then prints the events the client dispatched and what ChatStore
 * holds. Run from the README; the -D properties pick the input:
 *   chat.website=ID     the website id (default "demo-website")
 *   chat.message=TEXT   the user's message
 *   chat.reply=TEXT     the operator's reply, posted through the relay
 *   chat.operator=NAME  the operator's nickname
 */
@RunWith(RobolectricTestRunner.class)
public class ChatLauncher {

    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        String website = System.getProperty("chat.website", "demo-website");
        String text = System.getProperty("chat.message", "Hello, my VPN does not connect.");
        String reply = System.getProperty("chat.reply", "Hi! Which server did you pick?");
        String operator = System.getProperty("chat.operator", "Operator");

        try (ChatRelay relay = new ChatRelay("Demo support")) {
            Crisp.configure(RuntimeEnvironment.getApplication(), website);
            ChatClient.setEndpoint(relay.getEndpoint());
            ChatClient client = ChatClient.getInstance();
            client.addListener(new ChatClient.ChatListener() {
                @Override public void onConnectionState(ConnectionState state) { events.add("connection " + state); }
                @Override public void onSettingsUpdated(SettingsEvent event) { events.add("settings " + event); }
                @Override public void onSessionJoined(SessionJoinedEvent event) { events.add("session joined " + event); }
                @Override public void onMessageSent(ChatMessage message) { events.add("sent " + message); }
                @Override public void onMessageDelivered(ChatMessage message) { events.add("delivered " + message); }
                @Override public void onTypingEvent(TypingEvent event) { events.add("operator typing=" + event.isTyping()); }
                @Override public void onMessageReceived(ChatMessage message) { events.add("received " + message); }
                @Override public void onError(Throwable error) { events.add("error " + error); }
            });
            client.connect();
            await("session joined");
            client.sendMessage(text);
            await("delivered");

            String sessionId = ChatStore.getInstance().getSessionJoined().getSessionId();
            relay.postTyping(sessionId, true, null);
            await("operator typing=true");
            relay.postOperatorMessage(sessionId, operator, reply);
            await("received");
            client.disconnect();

            ChatStore store = ChatStore.getInstance();
            System.out.println("ChatStore: website " + store.getWebsiteId());
            System.out.println("  settings " + store.getSettings());
            System.out.println("  session  " + store.getSessionJoined());
            for (ChatMessage message : store.getMessages()) {
                System.out.println("  message  " + message);
            }
            System.out.println("Relay holds " + relay.getSession(sessionId).messages.size()
                    + " messages for session " + sessionId);
        }
    }

    /** Prints the dispatched events up to the first one starting with {@code prefix}. */
    private void await(String prefix) throws InterruptedException {
        while (true) {
            String event = events.poll(10, TimeUnit.SECONDS);
            if (event == null) {
                throw new AssertionError("no event \"" + prefix + "\" within 10 s");
            }
            System.out.println("event: " + event);
            if (event.startsWith(prefix)) {
                return;
            }
        }
    }
}
