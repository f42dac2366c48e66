/*
 * Listeners are wired once per view holder when it is created, and each click or long press reads
 * the row's position at that moment with getAdapterPosition, so a recycled holder reports the row
 * it now shows. setPlaylist swaps the data source and redraws every row, and a null playlist
 * yields no rows. Binding pulls the item and the current-index flag from the playlist for each
 * position.
 */
package com.dorveria.jefactorymp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist: its title, and a mark on the current track. A tap plays the
 * row and a long press opens the activity's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Gets the adapter position read at tap time, which RecyclerView gives as NO_POSITION when the
     * row has no current position.
     */
    public interface PlaylistItemListener {
        void onPlaylistItemClick(int position);
    }

    public interface PlaylistContextMenuListener {
        void onCreatePlaylistItemContextMenu(ContextMenu menu, int position);
    }

    final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View mark;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            mark = view.findViewById(R.id.item_mark);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    itemListener.onPlaylistItemClick(getAdapterPosition());
                }
            });
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menuListener.onCreatePlaylistItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextMenuListener menuListener;
    /**
     * Assigning this field directly does not redraw the list; only setPlaylist adds the
     * notifyDataSetChanged call.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
                           PlaylistContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is not reached while playlist is
        // null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies
        // layout parameters.
        return new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Both branches set the visibility so a recycled holder drops the mark of its former row;
        // INVISIBLE still reserves the mark's space in the layout.
        holder.mark.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }
}
