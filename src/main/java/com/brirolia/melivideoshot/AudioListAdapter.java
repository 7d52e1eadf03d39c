/*
 * A RecyclerView adapter that holds a reference to a Playlist and reads row count and contents
 * from it at bind time, so changes reach the screen only through setPlaylist or another notify
 * call. Each row's holder forwards taps and context menu creation, with the row's adapter
 * position, to the listeners given at construction. The current row's mark follows the playlist's
 * playerState.
 */
package com.brirolia.melivideoshot;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist as rows with their title and description, marking the current
 * track. A tap on a row and the context menu of a long press are handed to the listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder>
{
    /**
     * Told when a row is tapped.
     */
    public interface OnTrackClickListener
    {
        void onTrackClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row. The choice reaches the activity's
     * onContextItemSelected.
     */
    public interface OnTrackMenuListener
    {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Null shows an empty list.
     */
    private Playlist playlist;

    /**
     * Creates an adapter.
     *
     * @param context       The context the rows are inflated in
     * @param clickListener Told of row taps
     * @param menuListener  Fills the rows' context menus
     * @param playlist      The playlist shown, or null
     * @param rowLayoutRes  The layout of a row
     */
    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Shows another playlist.
     *
     * @param playlist The playlist, or null
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Redraws every row, since the whole list may differ.
        notifyDataSetChanged();
    }

    /**
     * Gets the item shown at a position.
     *
     * @param position The row position
     * @return The item, or null without one
     */
    public AudioItem getItem(int position)
    {
        // Null for a null playlist or a position isValidIndex rejects, so binding never reads past
        // the list.
        if (playlist == null || !playlist.isValidIndex(position))
            return null;
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Not attached to parent here, because RecyclerView attaches the row itself.
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // A null item, from a position outside the playlist, shows an empty title.
        holder.title.setText(item != null ? item.title : "");

        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description takes no room for it.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // The current track shows the pause mark while paused and the play mark otherwise.
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        if (current)
        {
            // Example: with current index 2 and state Paused, row 2 shows the pause icon; any
            // other state, playing included, shows the play icon.
            holder.mark.setImageResource(playlist.playerState == AudioService.PlaybackState.Paused
                    ? R.drawable.ic_pause_black_36dp : R.drawable.ic_play_arrow_black_36dp);
            holder.mark.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE keeps the mark's space, so titles line up on every row.
            holder.mark.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds the views of a row and passes its tap and context menu on.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final ImageView mark;

        /**
         * Inner rather than static, so taps and menus can reach the adapter's listeners.
         */
        TrackViewHolder(View view)
        {
            super(view);
            title = view.findViewById(R.id.track_row_title);
            description = view.findViewById(R.id.track_row_description);
            mark = view.findViewById(R.id.track_row_mark);
            view.setOnClickListener(this);
            // The menu is built through the window, which hands the choice to the activity.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition can be RecyclerView.NO_POSITION, -1, while the row is being
            // removed or before a pending layout, and it is passed on as is.
            if (clickListener != null)
                clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            // Without a menu listener no items are added.
            if (menuListener != null)
                menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
