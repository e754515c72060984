package im.crisp.client.internal.event;

import im.crisp.client.internal.model.NetworkEvent;

import java.util.List;

import json.JsonKey;

/**
 * The GIFs found for a search query.
 */
public final class ChangeEvent {

    @JsonKey("id")
    private String id;
    @JsonKey("query")
    private String query;
    @JsonKey("results")
    private List<NetworkEvent> results;

    public String getId() {
        return id;
    }

    public String getQuery() {
        return query;
    }

    public List<NetworkEvent> getResults() {
        return results;
    }
}
