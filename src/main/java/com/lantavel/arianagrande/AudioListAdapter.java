/*
 * Binds a Playlist to a RecyclerView: the row count and rows come from the playlist, which
 * setPlaylist swaps with a full refresh. Each holder gets its click and context-menu listeners
 * once, when it is created. They read the holder's adapter position when they fire, so they follow
 * the holder as it is reused for other rows. The highlight comes from the playlist's own current
 * index and playerState.
 */
package com.lantavel.arianagrande;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of the playlist, from the row layout the screen passes (views title and
 * description). A tap and the long-press menu go to the screen with the track's index; the
 * current track is marked while it plays or is paused.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onTrackClicked(int trackIndex);
    }

    public interface OnItemContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(final View view) {
            super(view);
            // The row layout must contain both ids, since onBindViewHolder sets both views.
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public AudioListAdapter(final Context context, final OnItemClickListener clickListener, final OnItemContextMenuListener contextMenuListener, final Playlist playlist, final int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null while no playlist is set.
     */
    public Object getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; parent is still passed
        // so the layout params apply.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The position is read at tap time, not captured at creation, since the holder is
                // rebound to other positions.
                clickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final AudioItem item = playlist.getItem(position);
        // A null or empty title shows the location instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.location);
        holder.description.setText(item.description);
        // An empty description hides the view, so the row has no blank line.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Preparing, Playing and Paused all mark the current row; only Stopped clears it.
        final boolean current = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlayerState.Stopped;
        // Color 0 is transparent and clears a mark left from the holder's earlier position.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
    }
}
