/*
 * Binds the tracks of the current Playlist to RecyclerView rows inflated from a caller-chosen
 * layout. Each row shows the title and description, and is marked activated when it is the
 * playlist's current track. Each RowHolder listens for taps and context-menu requests on its own
 * row and forwards them with its adapter position. setPlaylist swaps the data and rebinds every
 * row, and a null playlist shows no rows.
 */
package com.ObroVex.Songs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the given row layout, with the current track marked.
 * A tap and a row's context menu go to the listeners with the row's playlist index.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int playlistIndex);
	}

	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int playlistIndex);
	}

	/**
	 * The position is read when the event happens rather than when the row was bound, so it
	 * follows later moves. While a row is being removed it can be RecyclerView.NO_POSITION.
	 */
	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(final View row) {
			super(row);
			// The row layout must contain views with the ids row_title and row_description.
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View view) {
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public AudioListAdapter(final Context context, final ItemClickListener clickListener,
			final ItemContextMenuListener contextMenuListener, final Playlist playlist, final int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, which also refreshes the activated mark for the new current index.
		notifyDataSetChanged();
	}

	public AudioItem getItem(final int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist gives zero rows, so onBindViewHolder is never reached without a
		// playlist.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(final RowHolder holder, final int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// The activated state lets the row layout style the current track, for example with a
		// state-list background.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
