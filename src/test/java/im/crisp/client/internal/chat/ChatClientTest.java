/*
 * Runs the chat client against a local ChatRelay through one round trip: connect, settings, the
 * session join, a sent message confirmed as delivered, and an operator reply. The listener puts
 * each callback onto a blocking queue, and next waits up to 10 s on that queue, so the test reads
 * events in the order the client dispatches them. Each run gets its own website id built from
 * System.nanoTime.
 */
package im.crisp.client.internal.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.store.ChatStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import relay.ChatRelay;

@RunWith(RobolectricTestRunner.class)
public class ChatClientTest {

    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final ChatClient.ChatListener listener = new ChatClient.ChatListener() {
        @Override public void onSettingsUpdated(SettingsEvent event) { events.add(event); }
        @Override public void onSessionJoined(SessionJoinedEvent event) { events.add(event); }
        @Override public void onMessageDelivered(ChatMessage message) { events.add("delivered " + message.getText()); }
        @Override public void onMessageReceived(ChatMessage message) { events.add("received " + message.getText()); }
    };
    private ChatRelay relay;

    @Before
    public void connect() throws Exception {
        relay = new ChatRelay("Test support");
        Crisp.configure(RuntimeEnvironment.getApplication(), "site-" + System.nanoTime());
        // The endpoint is set before connect, so the client talks to the local relay.
        ChatClient.setEndpoint(relay.getEndpoint());
        ChatClient.getInstance().addListener(listener);
        ChatClient.getInstance().connect();
    }

    @After
    public void close() throws Exception {
        // The listener is removed before disconnecting, so the singleton client does not carry it
        // into another test.
        ChatClient.getInstance().removeListener(listener);
        ChatClient.getInstance().disconnect();
        relay.close();
    }

    private Object next() throws InterruptedException {
        Object event = events.poll(10, TimeUnit.SECONDS);
        assertTrue("an event within 10 s", event != null);
        return event;
    }

    @Test
    public void connectJoinsSessionThenSendIsDeliveredAndOperatorReplyDispatched() throws Exception {
        ChatStore store = ChatStore.getInstance();
        // The settings event arrives first; it carries the relay's website name and the configured
        // website id, and it is the same object the store keeps.
        SettingsEvent settings = (SettingsEvent) next();
        assertEquals("Test support", settings.getWebsiteName());
        assertEquals(store.getWebsiteId(), settings.getWebsiteId());
        assertSame(settings, store.getSettings());
        SessionJoinedEvent joined = (SessionJoinedEvent) next();
        assertSame(joined, store.getSessionJoined());
        // The relay's record of the session is looked up by the id carried in the join event, to
        // check what the server received.
        ChatRelay.Session session = relay.getSession(joined.getSessionId());

        ChatMessage sent = ChatClient.getInstance().sendMessage("Is the Tokyo server down?");
        assertEquals("delivered Is the Tokyo server down?", next());
        assertTrue(sent.isDelivered());
        // The sent message's id reaches the relay as the fingerprint of the first message in the
        // session, which is how delivery is matched back to it.
        assertEquals(sent.getId(), session.messages.get(0).get("fingerprint").getAsLong());

        // A message posted on the relay as operator Ana reaches the listener as received, and is
        // stored second, after the sent one, marked unread.
        relay.postOperatorMessage(joined.getSessionId(), "Ana", "It is back up.");
        assertEquals("received It is back up.", next());
        ChatMessage reply = store.getMessages().get(1);
        assertEquals(ChatMessage.From.OPERATOR, reply.getFrom());
        assertEquals("Ana", reply.getNickname());
        assertTrue(reply.isUnread());
    }
}
