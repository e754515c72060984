/*
 * Replaces every URLSpan in a TextView's text with a ClickableSpan over the same range and with
 * the same flags. A tap then opens the URL through UriLauncher instead of through the URLSpan's
 * own handling.
 */
package im.crisp.client.internal.ui;

import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

public final class LinkifyHelper {
    public static void linkifyUrls(TextView textView) {
        SpannableStringBuilder ssb = SpannableStringBuilder.valueOf(textView.getText());
        int length = ssb.length();
        URLSpan[] urlSpans = ssb.getSpans(0, length, URLSpan.class);

        if (urlSpans.length > 0) {
            for (URLSpan urlSpan : urlSpans) {
                String url = urlSpan.getURL();
                int start = ssb.getSpanStart(urlSpan);
                int end = ssb.getSpanEnd(urlSpan);
                int flags = ssb.getSpanFlags(urlSpan);
                // The old span is removed first so that only the new click handler reacts to taps.
                ssb.removeSpan(urlSpan);

                ssb.setSpan(new ClickableSpan() {
                    @Override
                     public void onClick(View view) {
                        // The String overload normalizes the scheme before launching and shows a
                        // toast on failure.
                        UriLauncher.openUri(view.getContext(), url);
                    }
                }, start, end, flags);
            }

            // The text is set back only when at least one span was replaced.
            textView.setText(ssb);
        }
    }
}
