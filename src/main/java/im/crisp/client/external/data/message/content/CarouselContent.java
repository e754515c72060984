package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

import java.util.List;

/**
 * Class that represents a {@link Message} carousel and its metadata.
 */
public final class CarouselContent extends Content
{
    /**
     * Message contained within the carousel
     */
    @SerializedName("text")
    private final String text;
    
    /**
     * Pages available within the carousel
     */
    @SerializedName("targets")
    private final List<Target> targets;
    
    /**
     * @param text    Message contained within the carousel
     * @param targets Page available  within the carousel
     */
    public CarouselContent(final String text, final List<Target> targets)
    {
        // The list is kept by reference, not copied, so later changes to the caller's list show up
        // in targets and in toString.
        this.text = text;
        this.targets = targets;
    }
    
    /**
     * @return Page  available within the carousel
     */
    public List<Target> getTargets()
    {
        // Returns the stored list itself, so callers can change what this content holds.
        return targets;
    }
    
    /**
     * @return Message contained within the carousel
     */
    public String getText()
    {
        return text;
    }
    
    public String toString()
    {
        // The targets list prints through List.toString, which calls Target.toString for each
        // entry.
        return "[" +
                Message.Type.CAROUSEL +
                ", {" +
                "text: \"" + text +
                "\", targets: " + targets +
                "}]";
    }
    
    /**
     * Immutable after build except through the shared actions list, which is kept by reference.
     */
    public static final class Target
    {
        
        /**
         * Title of the page available within the carousel
         */
        @SerializedName("title")
        private final String title;
        /**
         * Message of the page available within the carousel
         */
        @SerializedName("description")
        private final String description;
        /**
         * Actions clickable within the page available
         */
        @SerializedName("actions")
        private final List<Action> actions;
        /**
         * URL of the image for the page
         */
        @SerializedName("image")
        private final String image;
        
        /**
         * @param builder The {@link Builder} instance used by the selected  {@link Target}
         */
        private Target(Builder builder)
        {
            // The static Builder accessors read the builder's private fields; the builder is not
            // used after this, so later builder changes do not reach this Target except through
            // the shared list.
            title = Builder.getTitle(builder);
            description = Builder.getDescription(builder);
            actions = Builder.getActions(builder);
            image = Builder.getImage(builder);
        }
        
        /**
         * @return Actions clickable within the page of this {@link Target}
         */
        public List<Action> getActions()
        {
            return actions;
        }
        
        /**
         * @return Message of the page available within the carousel
         */
        public String getDescription()
        {
            return description;
        }
        
        /**
         * @return URL  of the image for the page
         */
        public String getImage()
        {
            return image;
        }
        
        /**
         * @return Title of the page available within the carousel
         */
        public String getTitle()
        {
            return title;
        }
        
        public String toString()
        {
            // Only image is optional, so it alone is left out when null; the other fields always
            // print, even when null.
            final String stringifiedImage = image != null ? ", image: \"" + image + "\"" : "";
            
            return "{" +
                    "title: \"" + title +
                    "\", description: \"" + description +
                    "\", actions: " + actions +
                    stringifiedImage +
                    "}";
        }
        
        /**
         * Title, description and actions are fixed at construction; only image can be set
         * afterwards, so build() may be called repeatedly, each time making a new Target from
         * current values.
         */
        public static final class Builder
        {
            @NonNull
            private final String title;
            
            @NonNull
            private final String description;
            
            @NonNull
            private final List<Action> actions;
            
            @Nullable
            private String image;
            
            /**
             * @param title       Title of the page available within the carousel
             * @param description Message of the page available within the carousel
             * @param actions     Actions clickable within the page
             */
            public Builder(@NonNull final String title, @NonNull final String description, @NonNull final List<Action> actions)
            {
                this.title = title;
                this.description = description;
                this.actions = actions;
            }
            
            /**
             * @param builder The instance of {@link Builder} used to build the {@link Target}
             * @return Actions clickable within the page
             */
            private static List<Action> getActions(Builder builder)
            {
                return builder.actions;
            }
            
            /**
             * @param builder The instance of {@link Builder} used to build the {@link Target}
             * @return Description of the {@link Target}
             */
            private static String getDescription(Builder builder)
            {
                return builder.description;
            }
            
            /**
             * @param builder The instance of {@link Builder} used to build the {@link Target}
             * @return URL of the image within the page
             */
            @Nullable
            private static String getImage(Builder builder)
            {
                return builder.image;
            }
            
            /**
             * @param builder The instance of {@link Builder} used to build the {@link Target}
             * @return Title of the page
             */
            private static String getTitle(Builder builder)
            {
                return builder.title;
            }
            
            /**
             * @return Instance of {@link Target}
             */
            public Target build()
            {
                return new Target(this);
            }
            
            /**
             * Set the image URL for this {@link Target}
             *
             * @param image URL of the image within the {@link Target}
             * @return Current {@link Builder} instance
             */
            public Builder setImage(@Nullable final String image)
            {
                // Passing null clears an earlier image, which then drops out of Target.toString.
                this.image = image;
                
                return this;
            }
            
        }
        
        public static final class Action
        {
            /**
             * Label of the button within the page
             */
            @SerializedName("label")
            private final String label;
            /**
             * URL of the action
             */
            @SerializedName("url")
            private final String url;
            
            /**
             * @param label Label of the button within the page
             * @param url   URL of the action
             */
            public Action(@NonNull final String label, @NonNull final String url)
            {
                // Neither value is checked; @NonNull is only a hint.
                this.label = label;
                this.url = url;
            }
            
            /**
             * @return Label of the button within the  page
             */
            public String getLabel()
            {
                return label;
            }
            
            /**
             * @return URL of the action
             */
            public String getUrl()
            {
                return url;
            }
            
            /**
             * Quotes both fields, so a label containing a quote makes the output ambiguous to read
             * back.
             */
            public String toString()
            {
                return "{" +
                        "label: \"" + label +
                        "\", url: \"" + url +
                        "\"}";
            }
        }
    }
}
