/*
 * Holds the current helpdesk search results and binds each one into a HelpdeskArticleHolder row.
 * Every holder shares the single click listener given to the constructor. setArticles replaces the
 * whole list and then redraws every row.
 */
package im.crisp.client.internal.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.event.OperatorEvent.HelpdeskArticle;

import java.util.ArrayList;
import java.util.List;

/**
 * The helpdesk articles found by the last search, one row each.
 */
public final class HelpdeskResultsAdapter extends RecyclerView.Adapter<HelpdeskArticleHolder> {

    private final HelpdeskArticleHolder.OnArticleClickListener listener;
    private final List<HelpdeskArticle> articles = new ArrayList<>();

    public HelpdeskResultsAdapter(@NonNull HelpdeskArticleHolder.OnArticleClickListener listener) {
        this.listener = listener;
    }

    public void setArticles(@NonNull List<HelpdeskArticle> articles) {
        // The entries are copied into this adapter's own list, so the caller can reuse or change
        // its list afterwards without affecting the rows. Passing an empty list clears the
        // results.
        this.articles.clear();
        this.articles.addAll(articles);
        // A full refresh, because the old and new results are not compared item by item.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public HelpdeskArticleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new HelpdeskArticleHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_sdk_row_helpdesk_article, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(@NonNull HelpdeskArticleHolder holder, int position) {
        holder.bind(articles.get(position));
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }
}
