/*
 * Feeds a RecyclerView one cell per entry of the smiley list it is given, in list order. Each cell
 * shows the smiley's picture, and tapping it passes the smiley's text code to
 * ChatClient.pickSmiley. Cells are inflated once and rebound as they scroll, so each bind sets the
 * picture, description and click target again.
 */
package im.crisp.client.internal.smileys;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatClient;

import java.util.List;

/**
 * The smileys grid of the media picker; a tapped smiley goes into the message being written.
 */
public final class SmileyAdapter extends RecyclerView.Adapter<SmileyAdapter.Holder> {

    /**
     * A smiley: its picture and the text it puts into a message.
     */
    public enum Smiley {
        SMALLSMILE(R.drawable.crisp_smiley_smallsmile, ":smallsmile:"),
        BIGSMILE(R.drawable.crisp_smiley_bigsmile, ":bigsmile:"),
        LAUGHING(R.drawable.crisp_smiley_laughing, ":laughing:"),
        WINKING(R.drawable.crisp_smiley_winking, ":winking:"),
        TONGUE(R.drawable.crisp_smiley_tongue, ":tongue:"),
        COOL(R.drawable.crisp_smiley_cool, ":cool:"),
        BLUSHING(R.drawable.crisp_smiley_blushing, ":blushing:"),
        HEART(R.drawable.crisp_smiley_heart, ":heart:"),
        THUMBSUP(R.drawable.crisp_smiley_thumbsup, ":thumbsup:"),
        SURPRISED(R.drawable.crisp_smiley_surprised, ":surprised:"),
        CONFUSED(R.drawable.crisp_smiley_confused, ":confused:"),
        EMBARRASSED(R.drawable.crisp_smiley_embarrased, ":embarrassed:"),
        SAD(R.drawable.crisp_smiley_sad, ":sad:"),
        CRYING(R.drawable.crisp_smiley_crying, ":crying:"),
        SICK(R.drawable.crisp_smiley_sick, ":sick:"),
        ANGRY(R.drawable.crisp_smiley_angry, ":angry:");

        /**
         * Picture shown in the grid cell. The code is the text inserted into the message and is
         * also used as the cell's accessibility description.
         */
        @DrawableRes
        final int drawable;
        public final String code;

        Smiley(@DrawableRes int drawable, String code) {
            this.drawable = drawable;
            this.code = code;
        }
    }

    private final List<Smiley> smileys;

    /**
     * The list is kept as given, not copied, and positions index straight into it.
     */
    public SmileyAdapter(List<Smiley> smileys) {
        this.smileys = smileys;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_sdk_row_smiley, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Smiley smiley = smileys.get(position);
        holder.image.setImageResource(smiley.drawable);
        holder.image.setContentDescription(smiley.code);
        // The listener captures this position's smiley, so it is replaced on every bind rather
        // than set once in the holder. ComposeFragment inserts picked codes at the cursor while it
        // is resumed.
        holder.itemView.setOnClickListener(v -> ChatClient.getInstance().pickSmiley(smiley.code));
    }

    @Override
    public int getItemCount() {
        return smileys.size();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.crisp_sdk_smiley_img);
        }
    }
}
