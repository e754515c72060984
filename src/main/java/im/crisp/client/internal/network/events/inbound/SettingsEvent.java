package im.crisp.client.internal.network.events.inbound;

import json.JsonKey;

/**
 * The website's chat settings, sent by the relay when the client connects.
 */
public final class SettingsEvent {

    @JsonKey("website_id")
    private String websiteId;
    @JsonKey("name")
    private String websiteName;
    @JsonKey("locale")
    private String locale;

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
        return "SettingsEvent{" + websiteId + ", \"" + websiteName + "\", " + locale + '}';
    }
}
