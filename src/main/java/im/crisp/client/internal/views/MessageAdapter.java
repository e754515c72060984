/*
 * Feeds a RecyclerView the chat rows from the adapter's own copy of the messages, with one extra
 * row at the end while the operator types. Each bind picks a holder by view type, sets alignment
 * by sender and fills the content. It then compares the message with its neighbours to hide
 * repeated sender names and choose the bottom gap. The mutators find messages by id with a linear
 * scan and call the matching notify method, while setMessages reloads the list from the ChatStore
 * singleton. A highlighted scroll target and the settings, which give the fallback sender name,
 * are shared across binds.
 */
package im.crisp.client.internal.views;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.internal.compose.ComposeState;
import im.crisp.client.internal.content.MessageTextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ContactChannels.ChannelType;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.store.ChatStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * The rows of the message list: one per message (text, file or GIF, or a picker card), then the operator's
 * typing indicator while they type.
 */
public final class MessageAdapter extends RecyclerView.Adapter<ThemedHolder> {

    /**
     * The id that stands for the end of the list.
     */
    public static final long BOTTOM_ID = -10002L;
    /**
     * TYPE_TYPING is only returned for the position one past the last message.
     */
    private static final int TYPE_TEXT = 0, TYPE_PICKER = 1, TYPE_TYPING = 2;

    /**
     * These are copies taken in the constructor, so later changes to the caller's lists do not
     * reach the adapter.
     */
    private final List<ChatMessage> messages;
    /**
     * Nicknames are kept in first-seen order, and the last one labels the typing indicator.
     */
    private final List<String> operators;
    // The URLs of the conversation's images, for the gallery; brought up to date at each bind of one
    private final ArrayList<String> images = new ArrayList<>();
    /**
     * The settings may be null, in which case bindSender has no website name to fall back on.
     */
    private SettingsEvent settings;
    private boolean operatorTyping;
    /**
     * This is the row drawn as activated, or NO_POSITION when there is none.
     */
    private int scrollTarget = RecyclerView.NO_POSITION;

    public MessageAdapter(List<ChatMessage> messages, List<String> operators) {
        this.messages = new ArrayList<>(messages);
        this.operators = new ArrayList<>(operators);
        this.settings = ChatStore.getInstance().getSettings();
    }

    @Override
    public int getItemCount() {
        // For example, 5 messages with the operator typing give 6 rows, with the typing row at
        // position 5.
        return messages.size() + (operatorTyping ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Position equal to messages.size() only exists while operatorTyping adds the extra row.
        if (position == messages.size()) {
            return TYPE_TYPING;
        }
        return messages.get(position).getPicker() != null ? TYPE_PICKER : TYPE_TEXT;
    }

    @NonNull
    @Override
    public ThemedHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_TYPING:
                return new ComposeIndicatorHolder(inflater.inflate(R.layout.crisp_sdk_message_content_typing, parent, false));
            case TYPE_PICKER:
                return new PickerCardHolder(inflater.inflate(R.layout.crisp_sdk_message_content_picker, parent, false));
            default:
                return new MessageTextHolder(inflater.inflate(R.layout.crisp_sdk_message_content_text, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ThemedHolder holder, int position) {
        // The activated state is set on every bind, so a recycled view does not keep a highlight
        // from another row.
        holder.itemView.setActivated(position == scrollTarget);
        if (holder instanceof ComposeIndicatorHolder) {
            ComposeIndicatorHolder indicator = (ComposeIndicatorHolder) holder;
            // The indicator is labelled with the last recorded operator; an empty list passes
            // null, which falls back to the website name.
            bindSender(holder, operators.isEmpty() ? null : operators.get(operators.size() - 1));
            // This row skips the neighbour logic: with both flags false it always gets the
            // last-of-streak margin.
            indicator.applySpacing(false, false);
            // This start is paired with the stop in onViewRecycled.
            indicator.start();
            return;
        }
        ChatMessage message = messages.get(position);
        // USER messages are the visitor's own, so they get no avatar or name.
        boolean isMine = message.getFrom() == ChatMessage.From.USER;
        if (holder instanceof PickerCardHolder) {
            holder.setAlignment(isMine);
            ((PickerCardHolder) holder).bind(message.getPicker(), message.getTimestamp());
        } else {
            MessageTextHolder text = (MessageTextHolder) holder;
            text.setAlignment(isMine);
            // An animation keeps its URL in the message text, so the text bubble is left empty and
            // that URL becomes the preview Uri instead.
            boolean animation = message.getType() == Message.Type.ANIMATION;
            text.bindText(animation ? null : message.getText());
            // For an ordinary text message, fileContent gets a null file and returns null.
            text.bind(animation ? new MessageTextContent(message.getText(), null, Uri.parse(message.getText()))
                    : fileContent(message.getFile()));
        }
        ChatMessage previous = position > 0 ? messages.get(position - 1) : null;
        ChatMessage next = position + 1 < messages.size() ? messages.get(position + 1) : null;
        if (!isMine) {
            bindSender(holder, message.getNickname());
            // Only the first row of a run from the same sender keeps the name; hideSender(false)
            // leaves the avatar's space so the bubbles stay in line.
            if (sameSender(previous, message)) {
                holder.hideSender(false);
            }
        }
        // Example: A then B from one operator on the same day gives A the small default margin. If
        // B falls on the next day, A gets the larger last-of-day margin, which wins over the
        // streak case. The final message has no next message, so it gets the last-of-streak
        // margin.
        holder.applySpacing(sameSender(message, next), next != null && !sameDay(message, next));
    }

    @Override
    public void onViewRecycled(@NonNull ThemedHolder holder) {
        // Only the typing row holds something to stop.
        if (holder instanceof ComposeIndicatorHolder) {
            ((ComposeIndicatorHolder) holder).stop();
        }
    }

    /**
     * A file's name, opening its URL; an image also shows in the row and opens the gallery of the
     * conversation's images. Null for a message that is no file.
     */
    private MessageTextContent fileContent(FileContent file) {
        if (file == null) {
            return null;
        }
        // A MIME type that does not start with image/ gives a name-and-URL link with no preview.
        if (!isImage(file)) {
            return new MessageTextContent(file.getURL(), file.getName(), null);
        }
        // Example: images in messages 2 and 7 give a two-URL list in that order, whichever of the
        // two is being bound.
        images.clear();
        for (ChatMessage message : messages) {
            if (message.getFile() != null && isImage(message.getFile())) {
                images.add(message.getFile().getURL());
            }
        }
        return new MessageTextContent(file.getURL(), file.getName(), Uri.parse(file.getURL()), images);
    }

    private static boolean isImage(FileContent file) {
        // The type must not be null here; image/png counts as an image, and application/pdf does
        // not.
        return file.getType().startsWith("image/");
    }

    private void bindSender(ThemedHolder holder, String nickname) {
        // A null nickname falls back to the website name; with no settings, the name stays null
        // and the view shows no text.
        if (nickname == null && settings != null) {
            nickname = settings.getWebsiteName();
        }
        ((TextView) holder.sender).setText(nickname);
    }

    /**
     * Two operators with different nicknames count as different senders, and a missing neighbour
     * is never the same sender.
     */
    private static boolean sameSender(ChatMessage a, ChatMessage b) {
        return a != null && b != null && a.getFrom() == b.getFrom()
                && Objects.equals(a.getNickname(), b.getNickname());
    }

    /**
     * Calendar days are compared in the device's default time zone, so 23:59 and 00:01 the next
     * day differ even though they are two minutes apart.
     */
    private static boolean sameDay(ChatMessage a, ChatMessage b) {
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(a.getTimestamp());
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis(b.getTimestamp());
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The row of a message id, or of the end of the list for {@code -10002}; NO_POSITION when the
     * id is not shown.
     */
    public int getPositionForId(long id) {
        // This is the typing row while it is shown; with no rows at all it gives -1, the same
        // value as NO_POSITION.
        if (id == BOTTOM_ID) {
            return getItemCount() - 1;
        }
        return indexOf(id);
    }

    /**
     * This is a linear scan over the shown messages, returning the first match.
     */
    private int indexOf(long id) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() == id) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * The ids of the messages from the first row to {@code position}, included.
     */
    public List<Long> getIdsUpTo(int position) {
        List<Long> ids = new ArrayList<>();
        // The loop stops at the last message, so a position on the typing row yields every message
        // id, and a negative position yields an empty list.
        for (int i = 0; i <= position && i < messages.size(); i++) {
            ids.add(messages.get(i).getId());
        }
        return ids;
    }

    /**
     * Highlights the row at {@code position}, the end of the list, when the operators asked to
     * reply through {@code channel}.
     */
    public void setScrollTarget(int position, ChannelType channel) {
        setScrollTarget(position);
    }

    /**
     * Highlights the row at {@code position}.
     */
    public void setScrollTarget(int position) {
        int previous = scrollTarget;
        scrollTarget = position;
        // The old row is refreshed so that its activated state is cleared when it is rebound.
        if (previous != RecyclerView.NO_POSITION) {
            notifyItemChanged(previous);
        }
        notifyItemChanged(position);
    }

    public void applySettings(SettingsEvent settings) {
        this.settings = settings;
        // Every row is rebound because the website-name fallback can appear in any of them.
        notifyDataSetChanged();
    }

    /**
     * Shows the stored messages of these ids, in this order.
     */
    public void setMessages(List<Long> ids) {
        ChatStore store = ChatStore.getInstance();
        // Ids missing from the store are skipped, so the list can end up shorter than ids.
        messages.clear();
        for (Long id : ids) {
            ChatMessage message = store.findMessage(id);
            if (message != null) {
                messages.add(message);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Adds a message at the end, or rebinds it when it is already shown.
     */
    public void addMessage(ChatMessage message) {
        // An id that is already shown is replaced in place instead of being duplicated.
        if (indexOf(message.getId()) != RecyclerView.NO_POSITION) {
            replaceMessage(message);
            return;
        }
        messages.add(message);
        // A nickname is recorded the first time an added operator message carries it; repeats are
        // skipped.
        if (message.getFrom() == ChatMessage.From.OPERATOR && !operators.contains(message.getNickname())) {
            operators.add(message.getNickname());
        }
        // The typing row always sits at messages.size(), so the new row is inserted just before it
        // and the indicator shifts down.
        notifyItemInserted(messages.size() - 1);
    }

    public void replaceMessage(ChatMessage message) {
        int index = indexOf(message.getId());
        // An id that is not shown changes nothing.
        if (index != RecyclerView.NO_POSITION) {
            messages.set(index, message);
            notifyItemChanged(index);
        }
    }

    public void updateMessage(ChatMessage message) {
        replaceMessage(message);
    }

    public void setMessageStatus(ChatMessage message) {
        replaceMessage(message);
    }

    public void removeMessage(ChatMessage message) {
        int index = indexOf(message.getId());
        if (index != RecyclerView.NO_POSITION) {
            messages.remove(index);
            // Only the removed row is notified, and the rows after it shift up.
            notifyItemRemoved(index);
        }
    }

    /**
     * Shows the typing indicator while the operator composes, after the last message.
     */
    public void setComposeState(ComposeState state) {
        // Any state other than STARTED counts as not typing.
        boolean typing = state == ComposeState.STARTED;
        // Repeated states are ignored, so the extra row is never inserted or removed twice.
        if (typing == operatorTyping) {
            return;
        }
        operatorTyping = typing;
        if (typing) {
            // The typing row is placed at messages.size(), right after the last message.
            notifyItemInserted(messages.size());
        } else {
            notifyItemRemoved(messages.size());
        }
    }
}
