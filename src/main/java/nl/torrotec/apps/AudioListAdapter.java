/*
 * Binds a Playlist to a RecyclerView: the item count and rows come from the playlist, the current
 * row is shown bold on a highlight colour, and taps and long presses go back to the listener with
 * the row's position at that moment. setPlaylist swaps the list and redraws every row.
 */
package nl.torrotec.apps;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description, the current track marked.
 * A tap calls onItemClick; a long press opens the row's context menu through
 * onCreateItemContextMenu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ClassNamesSource {
        String[] getActivityClassNames();
    }

    public interface ItemClickListener {
        void onItemClick(int position);

        void onCreateItemContextMenu(ContextMenu contextMenu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            // The row layout passed in must contain row_title and row_description.
            this.title = (TextView) itemView.findViewById(R.id.row_title);
            this.description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final ItemClickListener mListener;
    private final int mLayoutRes;
    private final int mCurrentColor;
    private Playlist mPlaylist;

    public AudioListAdapter(Context context, ClassNamesSource classNamesSource, ItemClickListener listener, Playlist playlist, int layoutRes) {
        this.mListener = listener;
        this.mPlaylist = playlist;
        this.mLayoutRes = layoutRes;
        // The highlight colour is resolved once, here.
        this.mCurrentColor = ContextCompat.getColor(context, R.color.current_track);
    }

    public void setPlaylist(Playlist playlist) {
        this.mPlaylist = playlist;
        this.notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return this.mPlaylist != null ? this.mPlaylist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist, so onBindViewHolder is only reached while one is set.
        return this.mPlaylist != null ? this.mPlaylist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(this.mLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        AudioItem item = this.getItem(position);
        // Both branches set the style and the background because recycled rows keep those of their
        // last binding; 0 is a transparent background.
        boolean current = this.mPlaylist.isCurrent(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setBackgroundColor(current ? this.mCurrentColor : 0);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, as rows can move after binding; a row already
                // removed gives RecyclerView.NO_POSITION, which is passed on as is.
                AudioListAdapter.this.mListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // Setting this listener also makes the row long-clickable, so a long press builds the
        // menu.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                AudioListAdapter.this.mListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
    }
}
