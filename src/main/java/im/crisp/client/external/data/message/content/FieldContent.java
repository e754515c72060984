package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

/**
 * FieldContent class that represents a {@link Message} input field.
 */
public final class FieldContent extends Content
{
    /**
     * The unique identifier of the field
     */
    @SerializedName("id")
    private final String id;

    /**
     * The text description of the field
     */
    @SerializedName("text")
    private final String text;

    /**
     * An explanation for the field
     */
    @SerializedName("explain")
    private final String explain;

    /**
     * An prefilled value for the field
     */
    @SerializedName("value")
    private String value;

    /**
     * Whether a value for the field is required
     */
    @SerializedName("required")
    private final boolean required;

    /**
     * @param builder Instance of {@link Builder}
     */
    private FieldContent(Builder builder)
    {
        // Copies the builder's current values once; calling setValue on the builder after build()
        // does not change this instance.
        this.id = Builder.getId(builder);
        this.text = Builder.getText(builder);
        this.explain = Builder.getExplain(builder);
        // value is the only non-final field, so it alone can change later through setValue.
        this.value = Builder.getValue(builder);
        this.required = Builder.isRequired(builder);
    }

    /**
     * @return An explanation for the field
     */
    public String getExplain()
    {
        return explain;
    }

    /**
     * @return Unique identifier of the field
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return The text description of the field
     */
    public String getText()
    {
        return text;
    }

    /**
     * @return A pre-filled value for the field
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @return Whether a value for the field is required
     */
    public boolean isRequired()
    {
        return required;
    }

    /**
     * @param value A new pre-filled value for the field
     */
    public void setValue(final String value)
    {
        // Unlike the other fields, value is mutable, so a FieldContent shared between holders is
        // seen changed by all of them.
        this.value = value;
    }

    @Override
    public String toString()
    {
        // The prefix begins with the closing quote of explain, and the final closing quote comes
        // from the required part, so the quotes stay balanced whether value is present or not:
        // with value "v" the text reads explain: "e", value: "v", required: false.
        String stringifiedValue = this.value != null ? "\", value: \"" + this.value : "";

        return "[" +
                Message.Type.FIELD +
                ", {" +
                "id: \"" + id +
                "\", text: \"" + text +
                "\", explain: \"" + explain +
                stringifiedValue +
                "\", required: " + required + "}]";
    }

    /**
     * Builder class that helps create an instance of {@link FieldContent}
     */
    public static final class Builder
    {
        /**
         * The unique identifier of the field
         */
        @NonNull
        private final String id;

        /**
         * The text description of the field
         */
        @NonNull
        private final String text;

        /**
         * An explanation for the field
         */
        @NonNull
        private final String explain;

        /**
         * An prefilled value for the field
         */
        @Nullable
        private String value;

        /**
         * Whether a value for the field is required
         */
        private boolean required;

        /**
         * @param id      The unique identifier of the field
         * @param text    The text description of the field
         * @param explain An explanation for the field
         */
        public Builder(@NonNull final String id, @NonNull final String text, @NonNull final String explain)
        {
            // required starts false and value starts null until the setters change them.
            this.id = id;
            this.text = text;
            this.explain = explain;
        }

        /**
         * @param builder Instance of {@link Builder}
         * @return An explanation for the field
         */
        private static String getExplain(Builder builder)
        {
            return builder.explain;
        }

        /**
         * @param builder Instance of {@link Builder}
         * @return The unique identifier of the field
         */
        private static String getId(Builder builder)
        {
            return builder.id;
        }

        /**
         * @param builder Instance of {@link Builder}
         * @return Whether a value for the field is required
         */
        private static boolean isRequired(Builder builder)
        {
            return builder.required;
        }

        /**
         * @param builder Instance of {@link Builder}
         * @return The text description of the field
         */
        private static String getText(Builder builder)
        {
            return builder.text;
        }

        /**
         * @param builder Instance of {@link Builder}
         * @return A pre-filled value for the field
         */
        private static String getValue(Builder builder)
        {
            return builder.value;
        }

        /**
         * Create an instance of {@link FieldContent}
         *
         * @return The instance of the field
         */
        public FieldContent build()
        {
            // Each call makes a separate FieldContent, so one builder can yield several instances
            // with the same id.
            return new FieldContent(this);
        }

        /**
         * Set an required value for the field content
         *
         * @param required Whether a value for the field is required
         * @return The current {@link Builder} instance
         */
        public Builder setRequired(boolean required)
        {
            // Omitting this call leaves required false, the boolean default.
            this.required = required;

            return this;
        }

        /**
         * Set an pre-filled value for the field content
         *
         * @param value A pre-filled value for the field
         * @return The current {@link Builder} instance
         */
        public Builder setValue(@Nullable final String value)
        {
            this.value = value;

            return this;
        }
    }
}
