package im.crisp.client.internal.data;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * The choices of a picker message and which one the user picked.
 */
public final class MessagePicker {

    @SerializedName("id")
    private String id;
    @SerializedName("text")
    private String text;
    @SerializedName("choices")
    private List<PickerChoice> choices;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<PickerChoice> getChoices() {
        return choices;
    }

    /**
     * Reads the choice's own flag; this picker's list is not consulted.
     */
    public boolean isSelected(PickerChoice choice) {
        return choice.selected;
    }

    /**
     * Marks {@code choice} as the answer; every other choice is unselected.
     */
    public void select(PickerChoice choice) {
        // Choices are compared by identity, so a choice not in this list, or null, leaves every
        // choice unselected.
        for (PickerChoice c : choices) {
            c.selected = c == choice;
        }
    }

    /**
     * One choice of a picker.
     */
    public static final class PickerChoice {

        @SerializedName("value")
        private String value;
        @SerializedName("label")
        private String label;
        @SerializedName("icon")
        private String icon;
        @SerializedName("selected")
        private boolean selected;
        @SerializedName("action")
        private ChoiceAction action;

        public String getValue() {
            return value;
        }

        /**
         * The title is the JSON label.
         */
        public CharSequence getTitle() {
            return label;
        }

        public String getIcon() {
            return icon;
        }

        public boolean isSelected() {
            return selected;
        }

        public ChoiceAction getAction() {
            return action;
        }

        /**
         * What picking a choice opens.
         */
        public static final class ChoiceAction {

            /**
             * LINK opens the URL in the browser, FRAME in the chat's web frame.
             */
            public enum Type {
                LINK,
                FRAME
            }

            @SerializedName("type")
            private Type type;
            @SerializedName("target")
            private String url;

            public Type getType() {
                return type;
            }

            public String getUrl() {
                return url;
            }
        }
    }
}
