package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

import java.util.List;

/**
 * Class that represents a {@link Message} picker and its metadata.
 */
public final class PickerContent extends Content
{
    /**
     * Unique identifier of the picker
     */
    @SerializedName("id")
    private final String id;
    
    /**
     * The text description of the picker
     */
    @SerializedName("text")
    private final String text;
    
    /**
     * The list of choices available
     */
    @SerializedName("choices")
    private final List<Choice> choices;
    
    /**
     * The flag of required picker for the user
     * to select a choice from the list.
     */
    @SerializedName("required")
    private final boolean required;
    
    /**
     * @param builder Instance of the {@link Builder}
     */
    private PickerContent(Builder builder)
    {
        // Copies the builder once; the choices list is shared by reference, so edits to it, or to
        // a Choice's selected flag, are seen by both.
        id = Builder.getId(builder);
        text = Builder.getText(builder);
        choices = Builder.getChoices(builder);
        required = Builder.isRequired(builder);
    }
    
    /**
     * @return The list of available choices for the picker
     */
    public List<Choice> getChoices()
    {
        // Returns the stored list, not a copy.
        return choices;
    }
    
    /**
     * @return The unique id of the picker
     */
    public String getId()
    {
        return id;
    }
    
    /**
     * @return The text description of the picker
     */
    public String getText()
    {
        return text;
    }
    
    /**
     * @return true if any choice needs to be selected or not
     */
    public boolean isRequired()
    {
        return required;
    }
    
    /**
     * required is printed bare after the choices list, which prints each Choice through its own
     * toString.
     */
    public String toString()
    {
        return "[" +
                Message.Type.PICKER +
                ", {" +
                "id: \"" + id +
                "\", text: \"" + text +
                "\", choices: " + choices +
                ", required: " + required +
                "}]";
    }
    
    /**
     * Builder class that helps create an instance of {@link PickerContent}
     */
    public static final class Builder
    {
        /**
         * Unique identifier of the picker
         */
        @NonNull
        private final String id;
        
        /**
         * The text description of the picker
         */
        @NonNull
        private final String text;
        
        /**
         * The list of choices available
         */
        @NonNull
        private final List<Choice> choices;
        
        /**
         * The flag of required picker
         */
        private boolean required;
        
        /**
         * @param id      Unique identifier of the picker
         * @param text    The text description of the picker
         * @param choices The list of choices available
         */
        public Builder(@NonNull final String id, @NonNull final String text, @NonNull final List<Choice> choices)
        {
            // required starts false until setRequired is called; the choices list is not copied or
            // checked for emptiness.
            this.id = id;
            this.text = text;
            this.choices = choices;
        }
        
        /**
         * @param builder The instance of {@link Builder}
         * @return The list of choices available
         */
        private static List<Choice> getChoices(Builder builder)
        {
            return builder.choices;
        }
        
        /**
         * @param builder The instance of {@link Builder}
         * @return Unique identifier of the picker
         */
        private static String getId(Builder builder)
        {
            return builder.id;
        }
        
        /**
         * @param builder The instance of {@link Builder}
         * @return The flag of required picker
         */
        private static boolean isRequired(Builder builder)
        {
            return builder.required;
        }
        
        /**
         * @param builder The instance of {@link Builder}
         * @return The text description of the picker
         */
        private static String getText(Builder builder)
        {
            return builder.text;
        }
        
        /**
         * @return a new {@link PickerContent}
         */
        public PickerContent build()
        {
            // Each call builds a new PickerContent that shares the same choices list.
            return new PickerContent(this);
        }
        
        /**
         * @param required The flag of required picker
         * @return The current {@link Builder} instance
         */
        public Builder setRequired(final boolean required)
        {
            this.required = required;
            
            return this;
        }
    }
    
    /**
     * The clickable choice reply for the user.
     */
    public static final class Choice
    {
        
        /**
         * The value of the selected choice.
         */
        @SerializedName("value")
        private final String value;
        
        /**
         * The label that will be shown
         * to the user in the reply
         */
        @SerializedName("label")
        private final String label;
        
        /**
         * The flag of the selected choice.
         */
        @SerializedName("selected")
        private boolean selected;
        
        /**
         * The URL of the choice's icon.
         */
        @SerializedName("icon")
        private final String icon;
        
        /**
         * The action attached to the choice.
         */
        @SerializedName("action")
        private final Action action;
        
        /**
         * @param builder The instance of {@link Builder}
         */
        private Choice(Builder builder)
        {
            // selected is copied once; the Choice's own selected field is not final but has no
            // setter in this class.
            value = Builder.getValue(builder);
            label = Builder.getLabel(builder);
            selected = Builder.isSelected(builder);
            icon = Builder.getIcon(builder);
            action = Builder.getAction(builder);
        }
        
        /**
         * @return An action attached to the choice
         */
        public Action getAction()
        {
            return action;
        }
        
        /**
         * @return the URL of the choice's icon,
         * or null if it is missing or empty
         */
        public String getIcon()
        {
            // An empty string counts the same as null: both return null, so callers need only a
            // null check. For "" the result is null, for "a.png" it is "a.png".
            if ( ! (icon == null || icon.isEmpty()) )
            {
                return icon;
            }
            
            return null;
        }
        
        /**
         * @return the label of the choice
         */
        public String getLabel()
        {
            return label;
        }
        
        /**
         * @return the value of the choice
         */
        public String getValue()
        {
            return value;
        }
        
        /**
         * @return boolean if the
         * choice is selected or not
         */
        public boolean isSelected()
        {
            return selected;
        }
        
        /**
         * @return String representation of
         * a PickerChoice
         */
        public String toString()
        {
            // Unlike getIcon, this tests only for null, so an empty icon prints as icon: "" while
            // getIcon returns null for it.
            return "{" +
                    "value: \"" + value +
                    "\", label: \"" + label +
                    "\", selected: " + selected +
                    ( icon != null ? ", icon: \"" + icon + "\"" : "") +
                    (action != null ? ", action: " + action : "" ) +
                    '}';
        }
        
        /**
         * Builder class
         */
        public static final class Builder
        {
            
            /**
             * The value of the selected choice.
             */
            @NonNull
            private final String value;
            
            /**
             * The label of the choice
             */
            @NonNull
            private final String label;
            
            /**
             * The flag of the selected choice.
             */
            private boolean selected;
            
            /**
             * The URL of the choice's icon.
             */
            @Nullable
            private String icon;
            
            /**
             * The action attached to the choice.
             */
            @Nullable
            private Action action;
            
            /**
             * @param value The value of the selected choice
             * @param label The label of the choice
             */
            public Builder(@NonNull final String value, @NonNull final String label)
            {
                // selected starts false, and icon and action start null, until their setters are
                // called.
                this.value = value;
                this.label = label;
            }
            
            /**
             * @param builder The instance of {@link Builder}
             * @return An action attached to the choice
             */
            private static Action getAction(Builder builder)
            {
                return builder.action;
            }
            
            /**
             * @param builder The instance of {@link Builder}
             * @return The icon of the choice
             */
            private static String getIcon(Builder builder)
            {
                return builder.icon;
            }
            
            /**
             * @param builder The instance of {@link Builder}
             * @return The label of the choice
             */
            private static String getLabel(Builder builder)
            {
                return builder.label;
            }
            
            /**
             * @param builder The instance of {@link Builder}
             * @return The flag of the selected choice
             */
            private static boolean isSelected(Builder builder)
            {
                return builder.selected;
            }
            
            /**
             * @param builder The instance of {@link Builder}
             * @return The value of the selected choice
             */
            private static String getValue(Builder builder)
            {
                return builder.value;
            }
            
            /**
             * @return a new {@link Choice}
             */
            public Choice build()
            {
                // Every call makes a new Choice from the builder's current values, so changing the
                // builder afterwards affects only later builds.
                return new Choice(this);
            }
            
            /**
             * @param action An action attached to the choice
             * @return The current {@link Builder} instance
             */
            public Builder setAction(@Nullable final Action action)
            {
                this.action = action;
                
                return this;
            }
            
            /**
             * @param icon The icon of the choice
             * @return The current {@link Builder} instance
             */
            public Builder setIcon(@Nullable final String icon)
            {
                // An empty string is stored as given; getIcon later treats it as absent.
                this.icon = icon;
                
                return this;
            }
            
            /**
             * @param selected The selected flag of the choice
             * @return The current {@link Builder} instance
             */
            public Builder setSelected(final boolean selected)
            {
                this.selected = selected;
                return this;
            }
        }
        
        /**
         * An action that can be attached to a picker choice,
         * given by its type and target.
         */
        public static final class Action
        {
            
            /**
             * The type of the action
             */
            @SerializedName("type")
            private final Type type;
            
            /**
             * The URL of the action
             */
            @SerializedName("target")
            private final String target;
            
            /**
             * @param type   The type of the action
             * @param target The URL of the action
             */
            public Action(@NonNull final Type type, @NonNull final String target)
            {
                // type and target are not checked for null; @NonNull is only a hint.
                this.type = type;
                this.target = target;
            }
            
            /**
             * @return The URL of the prompt action
             */
            public String getTarget()
            {
                return target;
            }
            
            /**
             * @return The type of the prompt action
             */
            public Type getType()
            {
                return type;
            }
            
            /**
             * @return A string of class
             */
            public String toString()
            {
                // type prints as the enum constant name, FRAME or LINK, not the lowercase JSON
                // value.
                return "{" +
                        "type: \"" + type +
                        "\", target: \"" + target +
                        "\"}";
            }
            
            /**
             * The types of the pick choice actions: FRAME and LINK.
             */
            public enum Type
            {
                /**
                 * The JSON keys are lowercase while the constant names are upper case, so renaming
                 * a constant leaves the JSON value alone but changes toString.
                 */
                @SerializedName("frame")
                FRAME,
                @SerializedName("link")
                LINK,
            }
        }
    }
}
