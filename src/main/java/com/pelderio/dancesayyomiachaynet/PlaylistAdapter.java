/*
 * Shows a Playlist in a RecyclerView, inflating the given row layout and filling its
 * android.R.id.text1 and text2 views. Each holder gets its click and context-menu handlers once,
 * when it is created. The handlers read the holder's adapter position when the event fires, so a
 * recycled holder reports its current row. A null playlist gives an empty list, and setPlaylist
 * swaps the data and redraws every row.
 */
package com.pelderio.dancesayyomiachaynet;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: title (or "no title"), description, the current track in bold.
 * A tap and the long-press context menu go to the screen's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /** Click on a row; the adapter calls {@link #onTrackClick}, the other names forward along the chain. */
    public interface OnTrackClickListener {
        /**
         * Each default forwards to the next, ending in a no-op, so an implementation may override
         * whichever of the three names it likes and still receive the click.
         */
        default void onTrackClick(int position) { onTrackSelected(position); }
        default void onTrackSelected(int position) { onTrackClicked(position); }
        default void onTrackClicked(int position) { }
    }

    /** Context menu of a row; the adapter calls {@link #onCreateTrackMenu}, the other names forward along the chain. */
    public interface OnTrackMenuListener {
        /**
         * Same forwarding chain as the click listener, across five names, ending in
         * onTrackContextMenuCreated, which does nothing.
         */
        default void onCreateTrackMenu(ContextMenu menu, int position) { onTrackMenu(menu, position); }
        default void onTrackMenu(ContextMenu menu, int position) { onTrackContextMenu(menu, position); }
        default void onTrackContextMenu(ContextMenu menu, int position) { onCreateTrackContextMenu(menu, position); }
        default void onCreateTrackContextMenu(ContextMenu menu, int position) { onTrackContextMenuCreated(menu, position); }
        default void onTrackContextMenuCreated(ContextMenu menu, int position) { }
    }

    /**
     * Adds no members, so any implementation can be passed where an OnTrackClickListener is
     * expected.
     */
    public interface TrackClickListener extends OnTrackClickListener {
    }

    public interface TrackMenuListener extends OnTrackMenuListener {
    }

    /**
     * Every row layout must contain text1 and text2 views, because onBindViewHolder uses both
     * fields without a null check.
     */
    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
        }
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Nullable and replaceable through setPlaylist, unlike the other fields.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the new playlist may differ from the old one in size and content.
        notifyDataSetChanged();
    }

    /** The track at a position, null when there is none. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    /**
     * Same result as getItem.
     */
    public AudioItem getItemAt(int position) { return getItem(position); }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // gives the row its layout params.
        final TrackHolder holder = new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        // Reading the position at click time rather than at bind time keeps it right after moves;
        // RecyclerView may report NO_POSITION (-1) while a layout is pending.
        holder.itemView.setOnClickListener(v -> clickListener.onTrackClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, v, info) -> menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null or empty title falls back to the string resource.
        holder.title.setText(TextUtils.isEmpty(item.title) ? context.getString(R.string.track_has_no_title) : item.title);
        // NORMAL must be set explicitly, or a recycled holder that once showed the current track
        // would stay bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so an empty description leaves no gap.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
    }
}
