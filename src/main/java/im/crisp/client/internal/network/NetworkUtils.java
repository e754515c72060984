package im.crisp.client.internal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.errors.ConfigurationException;
import im.crisp.client.internal.store.ChatStore;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Methods for network connections.
 */
public final class NetworkUtils {

    /**
     * Base URL used to normalize the WEBSITE ID.
     */
    private static final String BASE_URL = "https://crisp.chat/";

    /**
     * Last used WEBSITE ID cached for performance.
     */
    private static String lastWebsiteId;

    /**
     * Last cached valid transformed WEBSITE ID.
     */
    private static String cachedWebsiteId;

    /**
     * The listener for connection events.
     */
    private static ConnectivityManager.NetworkCallback networkCallback;

    /**
     * The listeners for connectivity changes.
     */
    private static final ArrayList<ConnectionListener> connectionListeners = new ArrayList<>();

    /**
     * A callback for the connectivity state change.
     */
    public interface ConnectionListener {

        /**
         * Receives information about the internet connection.
         */
        void onConnected();

        /**
         * Receives information about the absence of internet connection.
         */
        void onDisconnected();

    }

    /**
     * Checks if there is an internet connection.
     *
     * @param context {@code Context} of the application.
     * @return {@code true} if there is connection, {@code false} otherwise.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            context = Crisp.getContext();
        }

        // If unable to retrieve context for some reason, we assume no connectivity
        if (context == null) {
            return false;
        }

        try {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // From Android Q the active network's transports are checked; only cellular, Wi-Fi and
            // Ethernet count as connected, so VPN-only or Bluetooth networks report none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Checks the transports of the active network.
                NetworkCapabilities capabilities =
                        manager.getNetworkCapabilities(manager.getActiveNetwork());

                return capabilities != null && (
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                );
            }

            // Older releases fall back to the deprecated NetworkInfo, where connecting also
            // counts.
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        } catch (SecurityException ignored) {
        }

        return false;
    }

    /**
     * Returns the WEBSITE ID escaped as a URL path segment.
     *
     * @return WEBSITE ID.
     * @throws ConfigurationException if the WEBSITE ID is not valid.
     */
    public static String getWebsiteId() throws ConfigurationException {
        String currentWebsiteId = ChatStore.getInstance().getWebsiteId();

        // The escaped ID is recomputed only when the stored ID changes; the cache fields are not
        // synchronized.
        if (cachedWebsiteId == null || !currentWebsiteId.equals(lastWebsiteId)) {
            try {
                URL url = new URL(BASE_URL + currentWebsiteId);
                // The multi-argument URI constructor percent-escapes illegal characters in the
                // path, e.g. "a b" becomes "a%20b".
                URI uri = new URI(url.getProtocol(), url.getHost(), url.getPath(), null);

                String path = uri.toURL().getPath();

                // Only the last segment is kept, so an ID containing "/" is reduced to its final
                // part.
                String[] parts = path.split("/");

                cachedWebsiteId = parts[parts.length - 1];
                lastWebsiteId = currentWebsiteId;
            } catch (MalformedURLException | URISyntaxException | ArrayIndexOutOfBoundsException e) {
                throw new ConfigurationException("Invalid WebsiteID", e);
            }
        }

        return cachedWebsiteId;
    }

    /**
     * Checks the network connection.
     *
     * @return {@code true} if there is connection, {@code false} otherwise.
     * @see #isNetworkAvailable(Context)
     */
    public static boolean isConnected() {
        return isNetworkAvailable(null);
    }

    /**
     * Registers a callback for the connectivity state change.
     */
    public static synchronized boolean addListener(ConnectionListener listener) {
        // Duplicates are rejected, so each listener is notified once per event.
        if (connectionListeners.contains(listener)) {
            return false;
        }

        connectionListeners.add(listener);

        return true;
    }

    /**
     * Equivalent to {@link #logInfo(String)}.
     *
     * @see #logInfo(String)
     */
    public static void logMessage(String message) {
        logInfo(message);
    }

    /**
     * Notifies all listeners about the network connection.
     *
     * @see #notifyDisconnected()
     */
    private static synchronized void notifyConnected() {
        // A copy is notified, so a listener adding or removing itself here leaves the loop whole.
        for (ConnectionListener connectionListener : new ArrayList<>(connectionListeners)) {
            connectionListener.onConnected();
        }
    }

    /**
     * Notifies all listeners about the absence of the network connection.
     *
     * @see #notifyConnected()
     */
    private static synchronized void notifyDisconnected() {
        for (ConnectionListener connectionListener : new ArrayList<>(connectionListeners)) {
            connectionListener.onDisconnected();
        }
    }

    /**
     * Creates an HTTP Client.
     *
     * @return The {@code OkHttpClient} instance.
     */
    public static OkHttpClient createHttpClient() {
        RequestExecutor requestExecutor = new RequestExecutor();

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.addNetworkInterceptor(requestExecutor);

        HttpLoggingInterceptor.Level logLevel = Crisp.getLogLevel().toHttpLevel();
        if (logLevel != HttpLoggingInterceptor.Level.NONE) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(logLevel);

            httpClientBuilder.addInterceptor(loggingInterceptor);
        }

        return httpClientBuilder.build();
    }

    /**
     * Executes an HTTP Request.
     *
     * @param chain The request being executed.
     * @return The response.
     */
    private static Response executeRequest(Interceptor.Chain chain) throws IOException {
        // Requests are only sent while a network is available; otherwise the call fails with an
        // IOException.
        if (NetworkUtils.isConnected()) {
            return chain.proceed(chain.request());
        }

        throw new IOException("No network connectivity");
    }

    /**
     * Logs a message at a level {@link Logger.Level#INFO}.
     *
     * @param message a message to log.
     */
    private static void logInfo(String message) {
        Crisp.log(Logger.Level.INFO, "Crisp", message);
    }

    /**
     * Called when a network (or the internet itself) becomes available.
     */
    public static void onNetworkAvailable() {
        notifyConnected();
    }

    /**
     * Called when a network (or the internet itself) becomes unavailable.
     */
    public static void onNetworkLost() {
        notifyDisconnected();
    }

    /**
     * Registers a callback for the connectivity state change.
     */
    public static void registerNetworkCallback(Context context) {
        // Only one system callback is registered at a time; repeated calls do nothing until it is
        // unregistered.
        if (networkCallback == null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                // The networks that are up; losing one is a disconnection only when none is left.
                private final Set<Network> networks = new HashSet<>();

                @Override
                public void onAvailable(Network network) {
                    networks.add(network);
                    NetworkUtils.onNetworkAvailable();
                }

                @Override
                public void onLost(Network network) {
                    networks.remove(network);
                    if (networks.isEmpty()) {
                        NetworkUtils.onNetworkLost();
                    }
                }
            };

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // An empty request matches the default capabilities, so every matching network raises
            // its own available and lost events.
            NetworkRequest request = new NetworkRequest.Builder().build();
            cm.registerNetworkCallback(request, networkCallback);
        }
    }

    /**
     * Unregisters a callback for the connectivity state change.
     */
    public static void unregisterNetworkCallback(Context context) {
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(networkCallback);

            // Cleared so a later register call creates and registers a fresh callback.
            networkCallback = null;
        }
    }

    /**
     * Executes a request via HTTP Client.
     *
     * @param chain The request being executed.
     * @return The response.
     */
    public static Response execute(Interceptor.Chain chain) throws IOException {
        return executeRequest(chain);
    }

    /**
     * Removes a callback for the connectivity state change.
     */
    public static synchronized boolean removeListener(ConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            return false;
        }

        connectionListeners.remove(listener);

        return true;
    }

}
