/*
 * Shows the chat message list in a RecyclerView and keeps the client's read state, scroll offset
 * and new-message flag in step with what is on screen. A MessagesListener, registered only between
 * onResume and onPause, feeds chat events into the adapter and into the scroll methods here. The
 * adapter lives from onAttach to onDetach, while the view and its scroll listener live from
 * onCreateView to onDestroyView. Every time scrolling settles, the visible messages are marked
 * read.
 */
package im.crisp.client.internal.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ContactChannels.ChannelType;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.store.ChatStore;
import im.crisp.client.internal.ui.DisplayUtils;
import im.crisp.client.internal.util.ThemedEdgeEffectFactory;
import im.crisp.client.internal.views.MessageAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Fragment wrapper with a RecyclerView rendering messages via MessageAdapter.
 */
public final class MessagesFragment extends Fragment {

    /**
     * Shared by all instances and filled on the first attach from 15 passed through
     * DisplayUtils.dpToPx; later attaches reuse it. It is added to every top inset, so if it holds
     * 30, a top inset of 48 pads the list by 78.
     */
    private static int paddingOffset = 0;

    private RecyclerView recyclerView;
    /**
     * Set once the initial scroll has settled and never cleared in this class, so
     * scheduleInitialScroll can start at most one scroll per fragment instance; scrollPending
     * marks that scroll as in flight.
     */
    private boolean scrollLocked;
    private boolean scrollPending;
    private MessageAdapter adapter;
    /**
     * Accumulates vertical scrolling in pixels. On each idle state it either closes out the
     * initial scroll or reports the total as a dp offset, and in both cases it then marks the
     * visible messages read.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        private int scrolledDistance = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // dy is positive when scrolling down and negative when scrolling up, and the sum is
            // never reset, so it is the net distance over every scroll this listener has seen,
            // across view recreations too.
            scrolledDistance += dy;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // The first idle state after scheduleInitialScroll belongs to that scroll, so it
                // locks out further initial scrolls instead of reporting an offset.
                if (scrollPending && !scrollLocked) {
                    scrollPending = false;
                    scrollLocked = true;
                } else {
                    int offset = DisplayUtils.pxToDp(recyclerView.getContext(), scrolledDistance);
                    ChatClient.getInstance().setScrollOffset(offset);
                }

                reportLastVisible();
            }
        }
    };
    /**
     * Created with the fragment and registered with ChatClient only while resumed, so events that
     * arrive while the fragment is paused never reach it.
     */
    private final ChatClient.ChatListener eventListener = new MessagesListener(this);

    /**
     * Does nothing when the adapter is gone or the id has no position. A message already fully on
     * screen gets its scroll target at once; otherwise the list smooth scrolls first, and a
     * one-shot listener sets the target when scrolling goes idle, passing the channel only when it
     * is non-null.
     */
    private void scrollToMessage(long messageId, final ChannelType channelType) {
        if (adapter != null) {
            final int position = adapter.getPositionForId(messageId);
            if (position != RecyclerView.NO_POSITION) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // findViewByPosition returns null for a position with no laid-out view, which
                // counts as off screen; with completelyVisible set to true, a view cut off at
                // either edge also needs a scroll.
                View view = layoutManager.findViewByPosition(position);
                // Scroll to the message if it's not fully visible
                if (view == null || !layoutManager.isViewPartiallyVisible(view, true, false)) {
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                                // Unregister itself so this one-shot listener does not fire
                                // again on later idle states.
                                recyclerView.removeOnScrollListener(this);

                                // Scroll to message
                                if (channelType != null) {
                                    getAdapter().setScrollTarget(position, channelType);
                                } else {
                                    getAdapter().setScrollTarget(position);
                                }
                            }
                        }
                    });

                    // Scroll to the final position
                    recyclerView.smoothScrollToPosition(position);
                } else {
                    if (channelType != null) {
                        adapter.setScrollTarget(position, channelType);
                    } else {
                        adapter.setScrollTarget(position);
                    }
                }
            }
        }
    }

    void scrollToMessageId(long messageId) {
        scrollToMessage(messageId, null);
    }

    /**
     * If an unread message sits at or above the last completely visible position, it is marked
     * read at once; otherwise the client's new-messages flag is set. With lastVisible 9, a message
     * at position 9 is marked read and one at 10 sets the flag.
     */
    void markVisibleMessageRead(ChatMessage message) {
        if (!message.isUnread()) {
            return;
        }

        long id = message.getId();
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
        int messagePosition = adapter.getPositionForId(id);

        // An id the adapter does not hold (NO_POSITION) is not shown, so it is not marked read.
        if (messagePosition != RecyclerView.NO_POSITION && messagePosition <= lastVisible) {
            ChatClient.getInstance().markMessagesRead(
                    Collections.singletonList(id)
            );
        } else {
            ChatClient.getInstance().setNewMessagesVisible(true);
        }
    }

    /**
     * Marks read every id the adapter returns up to the last completely visible position, and
     * clears the new-messages flag only when that position is the final item; with 20 items,
     * lastVisible must be 19.
     */
    private void reportLastVisible() {
        ChatClient client = ChatClient.getInstance();
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();

        List<Long> seenIds = adapter.getIdsUpTo(lastVisible);
        client.markMessagesRead(seenIds);

        if (lastVisible == adapter.getItemCount() - 1) {
            client.setNewMessagesVisible(false);
        }
    }

    /**
     * Passes the adapter's BOTTOM_ID sentinel, so the target position is whatever position the
     * adapter maps that id to.
     */
    void scrollToBottom(ChannelType channelType) {
        scrollToMessage(MessageAdapter.BOTTOM_ID, channelType);
    }

    void scrollToEnd() {
        if (adapter != null) {
            recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
        }
    }

    void applyEdgeEffect(Context context) {
        recyclerView.setEdgeEffectFactory(new ThemedEdgeEffectFactory(context));
    }

    private void addScrollListener() {
        recyclerView.addOnScrollListener(scrollListener);
    }

    private void removeScrollListener() {
        recyclerView.removeOnScrollListener(scrollListener);
    }

    /**
     * Ignored while an initial scroll is pending or after one has finished. The target is the
     * session's top padding in dp converted to pixels, and scrollY is captured now, while the
     * scroll itself is posted to run after the current work on the view's message queue.
     */
    void scheduleInitialScroll(Context context, SessionJoinedEvent event) {
        if (!scrollLocked && !scrollPending) {
            scrollPending = true;
            int offsetDp = event.getSettings().getTopPaddingDp();
            int offset = DisplayUtils.dpToPx(context, offsetDp);
            int scroll = recyclerView.getScrollY();
            recyclerView.postDelayed(() -> scrollToOffset(offset, scroll), 0);
        }
    }

    private void scrollToOffset(int offset, int scroll) {
        // Scrolls by the gap between the target and the captured position; with offset 60 and
        // scroll 0 it moves 60 pixels down, and equal values move nothing.
        recyclerView.smoothScrollBy(0, offset - scroll);
    }

    /**
     * Does nothing before the view exists, so an inset set before onCreateView is not kept.
     */
    public void setTopInset(int top) {
        if (recyclerView != null) {
            recyclerView.setPadding(recyclerView.getPaddingLeft(), top + paddingOffset, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
        }
    }

    public void setBottomPadding(int bottom) {
        if (recyclerView != null) {
            recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), bottom);

            // Only positive padding re-anchors the list: if the last item is visible, the list
            // smooth scrolls back to it so that the new padding does not cover it. With 12 items,
            // a last visible position of 11 triggers the scroll.
            if (bottom > 0) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int last = layoutManager.findLastVisibleItemPosition();

                if (last != RecyclerView.NO_POSITION && last >= layoutManager.getItemCount() - 1) {
                    recyclerView.smoothScrollToPosition(last);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (paddingOffset == 0) {
            paddingOffset = DisplayUtils.dpToPx(context, 15);
        }

        // Building the adapter here, rather than in onCreateView, lets it outlive view recreation
        // until onDetach.
        ChatStore chatStore = ChatStore.getInstance(context);
        adapter = new MessageAdapter(chatStore.getMessages(), chatStore.getOperators());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_messages, container, false);
        recyclerView = view.findViewById(R.id.crisp_sdk_fragment_messages);

        recyclerView.setAdapter(adapter);
        applyEdgeEffect(requireContext());
        // The same listener object is added to every new view, so its distance total carries over
        // when the view is recreated.
        addScrollListener();

        return view;
    }

    @Override
    public void onDestroyView() {
        removeScrollListener();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After the adapter is dropped, the handlers that read getAdapter see null and skip their
        // work.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        adapter = null;
    }

    @Override
    public void onPause() {
        ChatClient.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatClient.getInstance().addListener(eventListener);
    }

    MessageAdapter getAdapter() {
        return adapter;
    }
}
