/*
 * Feeds a RecyclerView with playlist entries of type VideoDetail, each showing title, channel,
 * formatted item count and thumbnail. A null entry in the list stands for a loading row.
 * getItemViewType maps it to the loading type, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder either fills the playlist views or starts an indeterminate spinner. Rows
 * report taps through the PlaylistClickListener given to setOnItemClickListener. The list starts
 * null, so setItems must run before addItems.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartevo.player3.R;

import java.util.ArrayList;

public class PlaylistGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
    /**
     * Null until setItems runs; getItemCount treats null as zero rows.
     */
    private ArrayList<VideoDetail> items;
	private final int viewTypePlaylist = 0;
	private final int viewTypeLoading = 1;
	PlaylistClickListener listener;

	public PlaylistGridAdapter(Context context) {
		this.context = context;
	}

    public ArrayList<VideoDetail> getItems() {
		return items;
	}

	public void setItems(ArrayList<VideoDetail> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/**
	 * Appends to the current list, so it throws if setItems has not supplied one yet; the whole
	 * list is redrawn, not only the new range.
	 */
	public void addItems(ArrayList<VideoDetail> items) {
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() { return this.getItems() == null? 0 : this.getItems().size(); }

	@Override
	public int getItemViewType(int position) {
		// A null slot marks the loading row, e.g. 20 playlists plus a trailing null give 20
		// playlist rows and one spinner row.
		return (this.getItems().get(position) == null)? viewTypeLoading : viewTypePlaylist;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof PlaylistViewHolder){
			PlaylistViewHolder viewHolder = (PlaylistViewHolder)holder;
            
			VideoDetail playlist = this.getItems().get(position);
            viewHolder.nameView.setText(playlist.getTitle());
            viewHolder.authorView.setText(playlist.getChannelTitle());
            // The count text is the formatted item count followed by a fixed suffix.
            viewHolder.countView.setText(AppUtils.formatCount(playlist.getItemCount()) + " Videos");

            try {
        		ImageLoader.with(this.context).load(playlist.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(viewHolder.thumbnail);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
		} else if (holder instanceof PlaylistLoadingViewHolder){
			PlaylistLoadingViewHolder pHolder = (PlaylistLoadingViewHolder)holder;
        	pHolder.progressBar.setIndeterminate(true);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// Stays null only for a type other than the two that getItemViewType returns.
		RecyclerView.ViewHolder holder = null;
		if (viewType == viewTypePlaylist){
			View view = LayoutInflater.from(context).inflate(R.layout.item_playlist, viewGroup, false);
	        holder = new PlaylistViewHolder(view);
		}
		else if (viewType == viewTypeLoading){
			View view = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, viewGroup, false);
            holder = new PlaylistLoadingViewHolder(view);
		}

		return holder;
	}

	// Holder cho playlist
	public class PlaylistViewHolder extends RecyclerView.ViewHolder {
		ImageView thumbnail;
	    TextView nameView;
	    TextView authorView;
	    TextView countView;

	    public PlaylistViewHolder(View view) {
			super(view);
			thumbnail = (ImageView) view.findViewById(R.id.img_thumb);
	        nameView = (TextView) view.findViewById(R.id.txt_name);
	        authorView = (TextView) view.findViewById(R.id.txt_author);
	        countView = (TextView) view.findViewById(R.id.txt_video_count);

	        view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the position at click time because a bind-time position can be stale;
					// during a pending layout change RecyclerView can report NO_POSITION (-1), and
					// that value is passed on unchanged.
					int position = getAdapterPosition();
					// With no listener set, taps on a row do nothing.
					if (listener != null){
						listener.onItemClick(v, position);
					}
				}
			});
		}
	}

	// Loading View holder 
	public class PlaylistLoadingViewHolder extends RecyclerView.ViewHolder {
		public ProgressBar progressBar;

	    public PlaylistLoadingViewHolder(View v) {
	      super(v);
	      progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
	    }
    }

	public void setOnItemClickListener(PlaylistClickListener listener){
		this.listener = listener;
	}

	public interface PlaylistClickListener {
		public void onItemClick(View view, int position);
	}
}
