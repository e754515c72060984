/*
 * Holds the chat settings that Gson reads from the relay's JSON. Each field is filled from the key
 * in its @SerializedName, and the nested Options, Links and Link classes mirror the nested
 * objects. Callers read them through the getters or the public options, links and actions fields.
 * Link.open is the only behaviour: it passes the stored URL to UriLauncher.
 */
package im.crisp.client.internal.network.events.inbound;

import android.content.Context;

import im.crisp.client.internal.chat.ChatActions;
import im.crisp.client.internal.data.ContactChannels.ChannelType;
import im.crisp.client.internal.ui.UriLauncher;

import java.util.AbstractCollection;
import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

/**
 * The website's chat settings, sent by the relay when the client connects.
 */
public final class SettingsEvent {

    @SerializedName("website_id")
    private String websiteId;
    @SerializedName("name")
    private String websiteName;
    @SerializedName("locale")
    private String locale;
    /**
     * Stays a fresh, empty Options when the payload has no options key, because Gson builds the
     * object with its no-argument constructor, which runs these initializers.
     */
    @SerializedName("options")
    public Options options = new Options();
    @SerializedName("links")
    public Links links = new Links();

    /**
     * What the chat shows: the service status banner, the contact form, and the channels an
     * operator can reply through when the user is away.
     */
    public static final class Options {
        @SerializedName("status_enabled")
        public boolean statusEnabled;
        @SerializedName("form")
        private boolean form;
        /**
         * Empty rather than null when the key is missing. getContactChannels hands out this list
         * itself, so a caller that changes it changes the settings.
         */
        @SerializedName("channels")
        private ArrayList<ChannelType> contactChannels = new ArrayList<>();

        public boolean hasForm() {
            return form;
        }

        public AbstractCollection<ChannelType> getContactChannels() {
            return contactChannels;
        }
    }

    public static final class Links {
        @SerializedName("status")
        private Link status;

        /**
         * Null when the payload has no status link.
         */
        public Link getStatusLink() {
            return status;
        }
    }

    public static final class Link {
        @SerializedName("url")
        private String url;

        /**
         * Opens the link outside the app.
         */
        public void open(Context context) {
            UriLauncher.openUri(context, url);
        }
    }
    @SerializedName("actions")
    public ChatActions actions;

    public String getWebsiteId() {
        return websiteId;
    }

    public String getWebsiteName() {
        return websiteName;
    }

    public String getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        // Gives, for example, SettingsEvent{abc, "Shop", en}: only the name is quoted.
        return "SettingsEvent{" + websiteId + ", \"" + websiteName + "\", " + locale + '}';
    }
}
