/*
 * Holds a GIF search response that Gson maps from the keys id, query and results into the id, the
 * query and the list of Gif results; there are no setters.
 */
package im.crisp.client.internal.event;

import im.crisp.client.internal.model.Gif;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * The GIFs found for a search query.
 */
public final class ChangeEvent {

    @SerializedName("id")
    private String id;
    @SerializedName("query")
    private String query;
    @SerializedName("results")
    private List<Gif> results;

    public String getId() {
        return id;
    }

    public String getQuery() {
        return query;
    }

    public List<Gif> getResults() {
        return results;
    }
}
