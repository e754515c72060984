package im.crisp.client.internal.event;

import java.util.List;

import json.JsonKey;

/**
 * The helpdesk articles found for a search query.
 */
public final class OperatorEvent {

    @JsonKey("id")
    private String id;
    @JsonKey("query")
    private String query;
    @JsonKey("articles")
    private List<HelpdeskArticle> articles;

    public String getId() {
        return id;
    }

    public String getQuery() {
        return query;
    }

    public List<HelpdeskArticle> getArticles() {
        return articles;
    }

    /**
     * One helpdesk article.
     */
    public static final class HelpdeskArticle {

        @JsonKey("article_id")
        private String articleId;
        @JsonKey("locale")
        private String locale;
        @JsonKey("category")
        private String category;
        @JsonKey("title")
        private String title;

        public String getArticleId() {
            return articleId;
        }

        public String getLocale() {
            return locale;
        }

        public String getCategory() {
            return category;
        }

        public String getTitle() {
            return title;
        }
    }
}
