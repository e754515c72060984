/*
 * Supplies choice buttons to a RecyclerView in one of two modes. PICKER_MESSAGE wraps a
 * MessagePicker and notes whether any choice is already selected. In that mode the adapter is its
 * own listener: it records a new selection, rebinds all rows, submits the answer with the message
 * timestamp and runs the choice's link or frame action. SYSTEM_MESSAGE shows a given list of
 * choices, passes clicks to an outside listener and never becomes answered.
 */
package im.crisp.client.internal.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.data.MessagePicker;
import im.crisp.client.internal.ui.UriLauncher;

import java.util.Collections;
import java.util.List;

public class PickerAdapter extends RecyclerView.Adapter<PickerButtonHolder> implements
        PickerButtonHolder.PickerChoiceListener {

    /**
     * Null in system mode; only the picker-mode paths read it.
     */
    private MessagePicker picker;
    private final long timestamp;
    /**
     * Once this is true, every row binds as answered, which disables each choice except the
     * selected one.
     */
    private boolean answered;
    @NonNull
    private final List<MessagePicker.PickerChoice> systemItems;

    private final AdapterMode mode;
    private final PickerButtonHolder.PickerChoiceListener listener;

    public PickerAdapter(@NonNull MessagePicker picker, long timestamp) {
        mode = AdapterMode.PICKER_MESSAGE;
        // Holders created in this mode call back into onChoiceSelected on this adapter.
        this.listener = this;
        this.timestamp = timestamp;
        this.picker = picker;
        // The scan stops at the first selected choice; a picker with no choices, or none selected,
        // stays unanswered.
        for (MessagePicker.PickerChoice choice : picker.getChoices()) {
            if (choice.isSelected()) {
                answered = true;
                break;
            }
        }
        // An empty list keeps the non-null field valid even though picker mode never reads it.
        systemItems = Collections.emptyList();
    }

    public PickerAdapter(
            @NonNull List<MessagePicker.PickerChoice> systemItems,
            PickerButtonHolder.PickerChoiceListener listener
    ) {
        mode = AdapterMode.SYSTEM_MESSAGE;
        this.listener = listener;
        this.systemItems = systemItems;
        timestamp = -1;
        picker = null;
        answered = false;
    }

    @NonNull
    @Override
    public PickerButtonHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View buttonView = inflater.inflate(R.layout.crisp_sdk_row_message_content_picker,
                parent, false);
        return new PickerButtonHolder(buttonView, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull PickerButtonHolder holder, int position) {
        switch (mode) {
            case PICKER_MESSAGE:
                // The shared answered flag decides the state of every row, so after a selection
                // the chosen row and the disabled rows come from the same rebind.
                holder.bind(picker.getChoices().get(position), answered);
                break;
            case SYSTEM_MESSAGE:
                // answered is always false here, so system rows stay checkable.
                holder.bind(systemItems.get(position), answered);
                break;
        }
    }

    @Override
    public int getItemCount() {
        switch (mode) {
            case PICKER_MESSAGE:
                return picker.getChoices().size();
            case SYSTEM_MESSAGE:
                return systemItems.size();
        }
        // Reached only if the switch matches neither mode, since it has no default branch.
        return 0;
    }

    @Override
    public void onChoiceSelected(Context context, MessagePicker.PickerChoice choice) {
        // Only a choice that is not already selected updates the picker, rebinds and submits.
        // Tapping the current answer again skips straight to its action, so each submission
        // carries a newly chosen choice.
        if (!picker.isSelected(choice)) {
            picker.select(choice);
            answered = true;
            // The whole list rebinds because every row's enabled state depends on answered.
            notifyDataSetChanged();
            ChatClient.getInstance().submitAnswer(timestamp, picker);
        }
        // The action runs whether or not the selection was new; for example, tapping an already
        // chosen link button opens its URL again.
        MessagePicker.PickerChoice.ChoiceAction action = choice.getAction();
        if (action != null) {
            String url = action.getUrl();
            switch (action.getType()) {
                case LINK:
                    UriLauncher.openUri(context, url);
                    break;
                case FRAME:
                    // The frame is opened with the picker's text alongside the action URL.
                    ChatClient.getInstance().openFrame(picker.getText(), url);
                    break;
            }
        }
    }

    public final void refresh() {
        // Only system mode needs an external refresh, because picker mode already notifies itself
        // when a choice is selected.
        if (mode == AdapterMode.SYSTEM_MESSAGE) {
            notifyDataSetChanged();
        }
    }

    public enum AdapterMode {
        PICKER_MESSAGE,
        SYSTEM_MESSAGE
    }
}
