/*
 * Feeds the GIF grid of the media picker. setGifs swaps in a whole result list. Each bound row
 * loads its preview image with Glide and is labelled with the GIF's full URL for accessibility. A
 * tap passes the GIF to the shared ChatClient, which sends it as a message.
 */
package im.crisp.client.internal.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatClient;
import im.crisp.client.internal.model.Gif;

import java.util.ArrayList;
import java.util.List;

/**
 * The GIFs found by a search in the media picker, loaded from their preview URLs; a tapped GIF is
 * sent as a message.
 */
public final class GifAdapter extends RecyclerView.Adapter<GifAdapter.Holder> {

    private List<Gif> gifs = new ArrayList<>();

    public void setGifs(List<Gif> gifs) {
        // The list is kept by reference rather than copied. A full refresh follows because old and
        // new results are not compared item by item.
        this.gifs = gifs;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_sdk_row_gif, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Gif gif = gifs.get(position);
        holder.image.setContentDescription(gif.getUrl());
        // Glide ties the request to the view, so when a row is recycled its earlier load is
        // replaced instead of landing on the wrong GIF.
        Glide.with(holder.image).load(gif.getPreviewUrl()).into(holder.image);
        // The listener is reset at each bind so it captures the GIF now at this position, not the
        // one the recycled row first showed.
        holder.itemView.setOnClickListener(v -> ChatClient.getInstance().sendGif(gif));
    }

    @Override
    public int getItemCount() {
        return gifs.size();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.crisp_sdk_gif_img);
        }
    }
}
