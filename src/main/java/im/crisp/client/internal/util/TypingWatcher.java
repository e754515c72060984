/*
 * Watches the message input. It shows the send view only while the normalized text is non-empty,
 * and it sends the typing state and the draft text to ChatClient after 1300 ms debounces. The
 * before and on callbacks record the replaced and inserted slices, and afterTextChanged uses them
 * to send typing updates only when whitespace was typed or removed. Each Timer runs its tasks on
 * its own thread, and each new schedule cancels the pending task, so only the last change within
 * the delay is sent.
 */
package im.crisp.client.internal.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import im.crisp.client.internal.chat.ChatClient;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * TextWatcher that schedules typing events and draft updates for the current message,
 * and hides the given view while the message is empty.
 */
public final class TypingWatcher implements TextWatcher {
    private final Pattern whitespacePattern = Pattern.compile("\\s");
    private final String whitespaceRegex = "\\s+";
    private final Timer typingTimer = new Timer();
    private final Timer draftTimer = new Timer();
    private boolean typingEnabled;
    /**
     * previousText and currentText are the replaced and inserted slices of the latest change;
     * lastTrimmedText is the last text sent as typing, or null when there is none.
     */
    private String previousText, currentText, lastTrimmedText;
    private TimerTask typingTask, draftTask;
    private static final int TYPING_DELAY_MS = 1300;
    private final View sendButton;

    public TypingWatcher(View sendButton, boolean typingEnabled) {
        this.sendButton = sendButton;
        this.typingEnabled = typingEnabled;
    }

    private void scheduleTypingNotification(String message, boolean isTyping) {
        if (typingTask != null) {
            typingTask.cancel();
            typingTask = null;
        }

        typingTask = new TimerTask() {
            @Override
            public void run() {
                // typingEnabled is read when the task runs; when it is false, only the typing
                // state is sent, with a null message.
                ChatClient.getInstance().sendTyping(typingEnabled ? message : null, isTyping);
            }
        };

        typingTimer.schedule(typingTask, TYPING_DELAY_MS);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        previousText = s.subSequence(start, start + count).toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        currentText = s.subSequence(start, start + count).toString();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String originalText = editable.toString();
        String normalizeText = StringUtils.normalizeLineBreaks(originalText);
        boolean isEmpty = normalizeText.isEmpty();

        sendButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        if (isEmpty) {
            // A stop is sent only if typing text was sent since the last clear.
            if (lastTrimmedText != null) {
                lastTrimmedText = null;
                scheduleTypingNotification(null, false);
            }
        } else if (whitespacePattern.matcher(previousText).find()
                || whitespacePattern.matcher(currentText).find())
        {
            // Send the typing event with single spaces, e. g. " foo      bar" becomes " foo bar".
            String trimmedMessage = normalizeText.replaceAll(whitespaceRegex, " ");

            // Repeats are skipped: typing a second space after "foo" still normalizes to "foo", so
            // nothing is sent. \s+ also turns line breaks into single spaces.
            if (!trimmedMessage.equals(lastTrimmedText)) {
                lastTrimmedText = trimmedMessage;
                scheduleTypingNotification(trimmedMessage, true);
            }
        }

        // The draft keeps the raw text, whitespace included, and is rescheduled on every change.
        scheduleDraftSave(originalText);
    }

    public void setTypingEnabled(boolean active) {
        this.typingEnabled = active;
    }

    private void scheduleDraftSave(final String message) {
        if (draftTask != null) {
            draftTask.cancel();
            draftTask = null;
        }

        draftTask = new TimerTask() {
            @Override
            public void run() {
                ChatClient.getInstance().updateDraft(message);
            }
        };

        draftTimer.schedule(draftTask, TYPING_DELAY_MS);
    }
}
