/*
 * Binds each row of a RecyclerView to the track at its position in the current playlist. A tap and
 * a context menu go to the two listeners with the row's adapter position. The playlist can be
 * swapped or be null; while it is null the list shows no rows. Rows show player state only for the
 * playlist's current track, using the playerState that the playlist holds.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev665279.app798772.AudioItem;
import com.mivorio.dev665279.app798772.AudioService;
import com.mivorio.dev665279.app798772.Playlist;
import com.mivorio.dev665279.app798772.R;

/**
 * The rows of a playlist: title, description and, on the current track, the player's state. A
 * tap and a row's context menu go to the listeners with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnCreateContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnCreateContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then returns 0 and getItem returns null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnCreateContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because nothing here tracks which positions changed between the old
        // and the new playlist.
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
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Assumes a non-null playlist, which holds because a null playlist reports 0 rows and so
        // no row is bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The current track counts as playing unless the player is stopped; e.g. a paused current
        // track is bold and shows the pause icon.
        boolean current = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.State.Stopped;
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // INVISIBLE rather than GONE keeps the icon's space, so the titles stay aligned across
        // rows.
        holder.state.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The icon is set even when it is hidden, so a recycled row never keeps another track's
        // icon.
        holder.state.setImageResource(playlist.playerState == AudioService.State.Paused
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_title);
            description = row.findViewById(R.id.track_description);
            state = row.findViewById(R.id.track_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) when the row is being removed or
            // has not yet been laid out; the listener receives that value as it is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Receives the same adapter position as a tap, and -1 in the same cases.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
