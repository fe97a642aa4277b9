/*
 * Binds a possibly absent Playlist to RecyclerView rows. With no playlist the count is zero and
 * getItem gives null, so nothing is bound. Each RowHolder registers itself as its row's click and
 * context-menu listener, and it forwards the adapter position to the two screen callbacks given at
 * construction. setPlaylist swaps the data and redraws every row, and each bind asks the playlist
 * whether that row is the current track.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each from the screen's row layout, the current track in
 * bold. A row's click and context menu go to the screen with the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Null means an empty list; it is replaced only through setPlaylist, so the rows get
     * refreshed.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A whole refresh is needed, because the new playlist may differ in size, content and
        // current index.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached here: RecyclerView adds the row itself, but the parent still supplies its
        // layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Binding happens only below getItemCount, which is 0 without a playlist, so playlist is
        // non-null here.
        boolean current = playlist.isCurrentIndex(position);
        holder.titleView.setText(item.title);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(item.description);
        holder.itemView.setActivated(current);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        RowHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.row_title);
            descriptionView = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // This is the position at click time, which can be RecyclerView.NO_POSITION (-1) while
            // a data change awaits layout.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
