/*
 * Shows one helpdesk search result and reports clicks on it. The constructor wires one click
 * listener per row. bind stores the current article as the row's view tag, and the listener reads
 * the article from that tag at click time, so a recycled row reports the article it holds now.
 */
package im.crisp.client.internal.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.event.OperatorEvent.HelpdeskArticle;

/**
 * Row of one helpdesk article: its title and category; a click hands the article to the listener.
 */
public final class HelpdeskArticleHolder extends RecyclerView.ViewHolder {

    /**
     * Receives the article whose row was clicked.
     */
    public interface OnArticleClickListener {
        void onArticleClick(@NonNull HelpdeskArticle article);
    }

    private final MaterialTextView titleText;
    private final MaterialTextView categoryText;

    HelpdeskArticleHolder(@NonNull View itemView, @NonNull OnArticleClickListener listener) {
        super(itemView);
        titleText = itemView.findViewById(R.id.crisp_sdk_helpdesk_article_title);
        categoryText = itemView.findViewById(R.id.crisp_sdk_helpdesk_article_description);
        // Reading the tag when the click happens avoids building a new listener on every bind.
        itemView.setOnClickListener(v -> listener.onArticleClick((HelpdeskArticle) itemView.getTag()));
    }

    void bind(@NonNull HelpdeskArticle article) {
        // The tag is what the constructor's click listener hands on, so it must be set at each
        // bind along with the texts.
        itemView.setTag(article);
        titleText.setText(article.getTitle());
        categoryText.setText(article.getCategory());
    }
}
