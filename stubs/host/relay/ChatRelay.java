package relay;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stands in for the chat service's relay, the server the chat library's ChatClient talks to.
 * A loopback server (OkHttp's MockWebServer) on 127.0.0.1:
 * <ul>
 * <li>{@code ws://.../chat/<website id>}: a WebSocket of JSON frames {@code {"type", "data"}}.
 * On {@code session:join} it sends the settings and the session joined (the stored one when the
 * client names it, else a new one). It stores each {@code message:send} and acknowledges it as
 * delivered, keeps the user's typing state and picker answers, and answers {@code gifs:search} and
 * {@code helpdesk:search} from the small lists gifs.json and articles.json beside this file; the
 * helpdesk answer also suggests the first title that starts with the query; it answers
 * {@code upload:request} with a new upload URL.</li>
 * <li>{@code GET /helpdesk/<locale>/article/<id>[/reader/compact]}: an article's page; the settings
 * give {@code /helpdesk} as the helpdesk's address.</li>
 * <li>{@code PUT /upload/<name>}: keeps the uploaded bytes; {@code GET} gives them back.</li>
 * <li>{@code GET /gifs/<name>.gif} (and {@code .preview.gif}): a small GIF it draws for a listed
 * name, one colour per name.</li>
 * </ul>
 * It keeps what the client asks of a session: messages read, a contact channel, the message history,
 * the rating it sends.
 * It never writes a reply itself: operator messages, typing and session status and state come from
 * the run or test through {@link #postOperatorMessage}, {@link #postTyping}, {@link #postSessionStatus}
 * and {@link #updateSession}; the request for a rating through {@link #postFeedbackRequest}; the
 * operator's files through {@link #postOperatorFile}.
 */
public final class ChatRelay implements Closeable {

    /** One chat session: its messages and the socket of the client that joined it. */
    public static final class Session {
        public final String id;
        public final String websiteId;
        public final List<JsonObject> messages = new ArrayList<>();
        public JsonObject userTyping;
        public JsonObject status;
        /** What the session:joined frame carries besides id and status: error, flags, ... */
        public final JsonObject state = new JsonObject();
        public String requestedChannel;
        public JsonObject feedback;
        public final List<String> gifQueries = new CopyOnWriteArrayList<>();
        volatile WebSocket socket;

        Session(String id, String websiteId) {
            this.id = id;
            this.websiteId = websiteId;
        }
    }

    private final Gson gson = new Gson();
    private final MockWebServer server = new MockWebServer();
    private final String websiteName;
    private final JsonArray gifs, articles;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final AtomicLong operatorIds = new AtomicLong(1);
    /** The website's chat options (status_enabled, form, channels), sent with the settings. */
    public final JsonObject options = new JsonObject();

    public ChatRelay(String websiteName) throws IOException {
        this.websiteName = websiteName;
        Path dir = Paths.get("stubs/host/relay");
        if (!Files.isDirectory(dir)) {
            dir = Paths.get("../stubs/host/relay");
        }
        gifs = readArray(dir.resolve("gifs.json"));
        articles = readArray(dir.resolve("articles.json"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/chat/")) {
                    String websiteId = path.substring("/chat/".length());
                    return new MockResponse().withWebSocketUpgrade(new SocketListener(websiteId));
                }
                if (path.startsWith("/helpdesk/")) {
                    return articlePage(path.split("/"));
                }
                if ("PUT".equals(request.getMethod()) && path.startsWith("/upload/")) {
                    uploads.put(path.substring("/upload/".length()), request.getBody().readByteArray());
                    return new MockResponse().setResponseCode(200);
                }
                byte[] upload = path.startsWith("/upload/") ? uploads.get(path.substring("/upload/".length())) : null;
                if ("GET".equals(request.getMethod()) && upload != null) {
                    return new MockResponse().setBody(new Buffer().write(upload));
                }
                if (path.startsWith("/gifs/")) {
                    return gif(path.substring("/gifs/".length()).replaceFirst("(\\.preview)?\\.gif$", ""));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** A GIF of the listed name: a square on a background of the name's colour. */
    private MockResponse gif(String name) {
        for (JsonElement item : gifs) {
            if (item.getAsJsonObject().get("name").getAsString().equals(name)) {
                BufferedImage image = new BufferedImage(96, 72, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
                g.fillRect(0, 0, 96, 72);
                g.setColor(Color.WHITE);
                g.fillRect(32, 20, 32, 32);
                g.dispose();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    ImageIO.write(image, "gif", bytes);
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
                return new MockResponse().setHeader("Content-Type", "image/gif")
                        .setBody(new Buffer().write(bytes.toByteArray()));
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    private JsonArray readArray(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            return gson.fromJson(reader, JsonArray.class);
        }
    }

    /** The page of the article at /helpdesk/LOCALE/article/ID, with or without /reader/compact. */
    private MockResponse articlePage(String[] path) {
        for (JsonElement element : articles) {
            JsonObject article = element.getAsJsonObject();
            if (path.length >= 5 && path[2].equals(article.get("locale").getAsString())
                    && path[3].equals("article") && path[4].equals(article.get("article_id").getAsString())) {
                String title = article.get("title").getAsString();
                return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                        .setBody("<html><head><title>" + title + "</title></head><body><h1>" + title
                                + "</h1><p>" + article.get("content").getAsString() + "</p></body></html>");
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    /** The helpdesk's address, given in the settings: its article pages are under it. */
    public String getHelpdeskUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/helpdesk";
    }

    /** The WebSocket endpoint to give ChatClient.setEndpoint. */
    public String getEndpoint() {
        return "ws://127.0.0.1:" + server.getPort() + "/chat";
    }

    /** Where a file named {@code name} is uploaded to. */
    public String getUploadUrl(String name) {
        return server.url("/upload/" + name).toString();
    }

    public byte[] getUpload(String name) {
        return uploads.get(name);
    }

    public Session getSession(String sessionId) {
        return sessions.get(sessionId);
    }

    /** Sends an operator's message into a session and stores it. */
    public JsonObject postOperatorMessage(String sessionId, String nickname, String text) {
        return postOperatorMessage(sessionId, nickname, text, null);
    }

    /** Sends an operator's message with a picker ({id, text, choices}) into a session and stores it. */
    public JsonObject postOperatorMessage(String sessionId, String nickname, String text, JsonObject picker) {
        JsonObject message = operatorMessage(nickname, "TEXT");
        message.addProperty("content", text);
        message.add("picker", picker);
        return postOperator(sessionId, message);
    }

    /**
     * Sends an operator's file into a session: its bytes are kept at an upload URL, and the
     * message carries its name, that URL and its MIME type.
     */
    public JsonObject postOperatorFile(String sessionId, String nickname, String name, String type, byte[] bytes) {
        uploads.put(name, bytes);
        JsonObject file = new JsonObject();
        file.addProperty("name", name);
        file.addProperty("url", getUploadUrl(name));
        file.addProperty("type", type);
        JsonObject message = operatorMessage(nickname, "FILE");
        message.add("file", file);
        return postOperator(sessionId, message);
    }

    private JsonObject operatorMessage(String nickname, String type) {
        JsonObject message = new JsonObject();
        message.addProperty("fingerprint", operatorIds.getAndIncrement());
        message.addProperty("from", "OPERATOR");
        message.addProperty("type", type);
        message.addProperty("nickname", nickname);
        message.addProperty("timestamp", System.currentTimeMillis());
        return message;
    }

    private JsonObject postOperator(String sessionId, JsonObject message) {
        Session session = sessions.get(sessionId);
        synchronized (session) {
            session.messages.add(message);
        }
        send(session, "message:received", message);
        return message;
    }

    /** Tells a session's client that the operator is typing, or stopped. */
    public void postTyping(String sessionId, boolean typing, String excerpt) {
        JsonObject data = new JsonObject();
        data.addProperty("typing", typing);
        data.addProperty("excerpt", excerpt);
        send(sessions.get(sessionId), "message:compose:receive", data);
    }

    /** Sets a session's status: "ACTIVE", or "DEAD" since {@code date} (epoch ms). */
    public void postSessionStatus(String sessionId, String type, long date) {
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("date", date);
        Session session = sessions.get(sessionId);
        session.status = data;
        send(session, "session:status", data);
    }

    /** Asks a session's client to rate the conversation. */
    public void postFeedbackRequest(String sessionId) {
        send(sessions.get(sessionId), "session:feedback:request", new JsonObject());
    }

    /** Sets one entry of a session's state (e.g. "error", "flags") and sends the updated session. */
    public void updateSession(String sessionId, String key, JsonElement value) {
        Session session = sessions.get(sessionId);
        session.state.add(key, value);
        send(session, "session:update", joined(session));
    }

    private JsonObject joined(Session session) {
        JsonObject joined = session.state.deepCopy();
        joined.addProperty("session_id", session.id);
        joined.add("status", session.status);
        return joined;
    }

    private void send(Session session, String type, JsonObject data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("type", type);
        frame.add("data", data);
        session.socket.send(frame.toString());
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private final class SocketListener extends WebSocketListener {

        private final String websiteId;
        private Session session;

        SocketListener(String websiteId) {
            this.websiteId = websiteId;
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            JsonObject frame = gson.fromJson(text, JsonObject.class);
            JsonObject data = frame.getAsJsonObject("data");
            String type = frame.get("type").getAsString();
            if (session == null && !type.equals("session:join")) {
                return; // a frame sent before the join has no session to answer
            }
            switch (type) {
                case "session:join":
                    JsonElement id = data.get("session_id");
                    join(socket, id != null && !id.isJsonNull() ? id.getAsString() : null);
                    break;
                case "message:send":
                    synchronized (session) {
                        session.messages.add(data);
                    }
                    JsonObject ack = new JsonObject();
                    ack.add("fingerprint", data.get("fingerprint"));
                    send(session, "message:acknowledge:delivered", ack);
                    break;
                case "message:compose:send":
                    session.userTyping = data;
                    break;
                case "message:read":
                    read(data.getAsJsonArray("fingerprints"));
                    break;
                case "message:history:request":
                    JsonObject history = new JsonObject();
                    synchronized (session) {
                        history.add("messages", gson.toJsonTree(session.messages));
                    }
                    send(session, "message:history", history);
                    break;
                case "session:channel:request":
                    session.requestedChannel = data.get("channel").getAsString();
                    break;
                case "message:picker:answer":
                    answer(data);
                    break;
                case "session:feedback:send":
                    session.feedback = data;
                    break;
                case "gifs:search":
                    session.gifQueries.add(data.get("query").getAsString());
                    data.add("results", search(gifs, data.get("query").getAsString(), true));
                    send(session, "gifs:results", data);
                    break;
                case "helpdesk:search":
                    String query = data.get("query").getAsString();
                    data.add("articles", search(articles, query, false));
                    data.addProperty("suggestion", suggest(query));
                    send(session, "helpdesk:results", data);
                    break;
                case "upload:request":
                    // A new name for each request, so two files of one name are both kept.
                    String name = UUID.randomUUID().toString().substring(0, 8) + "-" + data.get("name").getAsString();
                    data.addProperty("url", getUploadUrl(name));
                    send(session, "upload:url", data);
                    break;
                default:
                    break;
            }
        }

        private void join(WebSocket socket, String sessionId) {
            session = sessionId != null ? sessions.get(sessionId) : null;
            if (session == null || !session.websiteId.equals(websiteId)) {
                session = new Session(UUID.randomUUID().toString(), websiteId);
                sessions.put(session.id, session);
            }
            session.socket = socket;
            JsonObject settings = new JsonObject();
            settings.addProperty("website_id", websiteId);
            settings.addProperty("name", websiteName);
            settings.addProperty("locale", "en");
            settings.add("options", options);
            JsonObject links = new JsonObject();
            JsonObject status = new JsonObject();
            status.addProperty("url", server.url("/status").toString());
            links.add("status", status);
            settings.add("links", links);
            JsonObject helpdesk = new JsonObject();
            helpdesk.addProperty("url", getHelpdeskUrl());
            JsonObject actions = new JsonObject();
            actions.add("helpdesk", helpdesk);
            settings.add("actions", actions);
            send(session, "settings", settings);
            send(session, "session:joined", joined(session));
        }

        private void read(JsonArray fingerprints) {
            synchronized (session) {
                for (JsonObject message : session.messages) {
                    if (fingerprints.contains(message.get("fingerprint"))) {
                        message.addProperty("read", true);
                    }
                }
            }
        }

        private void answer(JsonObject data) {
            synchronized (session) {
                for (JsonObject message : session.messages) {
                    JsonObject picker = message.getAsJsonObject("picker");
                    if (picker != null && picker.get("id").getAsString().equals(data.get("id").getAsString())) {
                        for (JsonElement choice : picker.getAsJsonArray("choices")) {
                            JsonObject c = choice.getAsJsonObject();
                            c.addProperty("selected", c.get("value").equals(data.get("value")));
                        }
                    }
                }
            }
        }

        /** The first article title that starts with the query, ignoring case; none for "". */
        private String suggest(String query) {
            for (JsonElement element : articles) {
                String title = element.getAsJsonObject().get("title").getAsString();
                if (!query.isEmpty() && title.regionMatches(true, 0, query, 0, query.length())) {
                    return title;
                }
            }
            return null;
        }

        /** GIFs whose tags, or articles whose title, contain the query. */
        private JsonArray search(JsonArray list, String query, boolean gif) {
            String q = query.toLowerCase(Locale.ROOT);
            JsonArray found = new JsonArray();
            for (JsonElement element : list) {
                JsonObject item = element.getAsJsonObject();
                String text = (gif ? item.get("tags") : item.get("title")).toString().toLowerCase(Locale.ROOT);
                if (text.contains(q)) {
                    if (gif) {
                        JsonObject result = new JsonObject();
                        String name = item.get("name").getAsString();
                        String url = "http://127.0.0.1:" + server.getPort() + "/gifs/" + name;
                        result.addProperty("url", url + ".gif");
                        result.addProperty("preview", url + ".preview.gif");
                        found.add(result);
                    } else {
                        found.add(item);
                    }
                }
            }
            return found;
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(code, null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
        }
    }
}
