/*
 * Models a helpdesk search response that Gson maps from its JSON keys into an id, the query and a
 * list of articles. Each article can also be written to an Android Parcel and rebuilt from it.
 * CREATOR reads the four strings back in the same order that writeToParcel writes them.
 */
package im.crisp.client.internal.event;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * The helpdesk articles found for a search query.
 */
public final class OperatorEvent {

    @SerializedName("id")
    private String id;
    @SerializedName("query")
    private String query;
    @SerializedName("articles")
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
     * One helpdesk article; Parcelable so that the reader keeps it across recreation.
     */
    public static final class HelpdeskArticle implements Parcelable {

        public static final Creator<HelpdeskArticle> CREATOR = new Creator<HelpdeskArticle>() {
            @Override
            public HelpdeskArticle createFromParcel(Parcel in) {
                // Uses the implicit no-argument constructor and sets the private fields directly,
                // which works because CREATOR is nested in the same class.
                HelpdeskArticle article = new HelpdeskArticle();
                // The reads must follow writeToParcel's order exactly: article id, locale,
                // category, title. Swapping two lines would put values in the wrong fields without
                // any error.
                article.articleId = in.readString();
                article.locale = in.readString();
                article.category = in.readString();
                article.title = in.readString();
                return article;
            }

            @Override
            public HelpdeskArticle[] newArray(int size) {
                return new HelpdeskArticle[size];
            }
        };

        @SerializedName("article_id")
        private String articleId;
        @SerializedName("locale")
        private String locale;
        @SerializedName("category")
        private String category;
        @SerializedName("title")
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

        @Override
        public int describeContents() {
            // Zero means the parcel holds no file descriptors; only strings are written.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(articleId);
            dest.writeString(locale);
            dest.writeString(category);
            dest.writeString(title);
        }
    }
}
