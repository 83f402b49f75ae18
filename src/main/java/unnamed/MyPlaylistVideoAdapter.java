/*
 * Feeds a RecyclerView with the videos of one playlist, and null entries in the list become
 * loading rows. setVideos stores the list together with the playlist id. That id decides which
 * popup items appear. Binding fills each row with metadata, a thumbnail and a cache label. The
 * option button opens a popup whose actions mostly go to helper classes, but removal edits this
 * adapter's list in place and then removes the video from the playlist. Taps on a whole row go to
 * the listener given to setOnItemClickListener.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartevo.player3.R;
import com.gartevo.player3.object.VideoObject;

import java.util.ArrayList;

public class MyPlaylistVideoAdapter extends RecyclerView.Adapter<ViewHolder> {
	private Context context;
	/**
	 * Codes returned by getItemViewType and matched in onCreateViewHolder.
	 */
	private final int viewTypeItem = 0, viewTypeLoading = 1; 
	/**
	 * Set together with the list in setVideos. A value of -1 hides the add-to-favorite item in the
	 * popup.
	 */
	int playlistId = 0;
	/**
	 * Stays null until setVideos is called. getItemCount treats null as an empty list.
	 */
	private ArrayList<VideoObject> videos;
	
	private VideoRepository cacheIndex;
	private AppSettings cacheSettings;
	public MyPlaylistVideoAdapter(Context context) {
		super();
		this.context = context;
		this.cacheIndex = new VideoRepository(context);
		this.cacheSettings = new AppSettings(context);
	}

	public ArrayList<VideoObject> getVideos() {
		return videos;
	}

	/**
	 * The list and the playlist id are set in one call, so the popup reads the id that came with
	 * the list on screen.
	 */
	public void setVideos(ArrayList<VideoObject> videos, int playlistId) {
		this.videos = videos;
		this.playlistId = playlistId;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return (getVideos() == null) ? 0 : getVideos().size();
	}

	@Override
	public int getItemViewType(int position) {
		// A null entry marks the loading row. Any other entry is drawn as a video row.
		return (getVideos().get(position) == null) ? viewTypeLoading
				: viewTypeItem;
	}

	@Override
	public void onBindViewHolder(ViewHolder rawHolder, final int position) {
		if (rawHolder instanceof PlaylistVideoViewHolder) {
			PlaylistVideoViewHolder holder = (PlaylistVideoViewHolder) rawHolder;
			final VideoObject videoObject = getVideos().get(position);
			holder.nameView.setText(videoObject.getTitle());
			holder.authorView.setText(videoObject.getAuthor());
			holder.dateView.setText(AppUtils.formatTimeAgo(videoObject.getPublishedAt()));
			holder.viewsView.setText(AppUtils.formatCount(videoObject.getViewCount()) + " views");
			holder.durationView.setText(TimeUtils.formatDurationSec(videoObject.getDuration()));
			
			// A failed thumbnail request is only logged, so the fields bound above still show.
			try {
				ImageLoader.with(context).load(videoObject.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb)
				.error(R.drawable.item_video_img_thumb).into(holder.thumbView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// "Cached" shows only when both settings values are positive and the repository holds
			// the id. Otherwise the text is cleared so a recycled holder does not keep another
			// row's label.
			if (cacheSettings.getPlayerEnabled() > 0 && cacheSettings.getDownStatus() > 0 && cacheIndex.isCached(videoObject.getVideoId())){
				holder.cacheView.setText("Cached");
			} else {
				holder.cacheView.setText("");
			}
			
			// The position captured at this bind is what the popup later uses for removal and for
			// play-now.
			holder.optionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPopupMenu(v, videoObject, position);
				}
			});
			
		} else if (rawHolder instanceof PlaylistLoadingViewHolder) {
			PlaylistLoadingViewHolder holder = (PlaylistLoadingViewHolder) rawHolder;
			holder.progressBar.setIndeterminate(true);
		}
	}
	
	/**
	 * Builds the menu for this playlist row. The delete-cache item follows the same test as the
	 * "Cached" label, and the favorite item depends on playlistId.
	 */
	protected void showPopupMenu(View view, final VideoObject video, final int position) {
		PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
       
        inflater.inflate(R.menu.menu_video_of_playlist_item, popup.getMenu());
        
        MenuItem menuDelete = popup.getMenu().findItem(R.id.menu_delete_video);
        MenuItem menuFavorite = popup.getMenu().findItem(R.id.menu_add_favorite);
        menuDelete.setTitle("Delete cache file");
         
        if (cacheSettings.getPlayerEnabled() > 0 && cacheSettings.getDownStatus() > 0 && cacheIndex.isCached(video.getVideoId())){
			menuDelete.setVisible(true);
		} else {
			menuDelete.setVisible(false);
		}
        
        // With playlistId -1 the favorite item is hidden. Any other value, including the default
        // 0, shows it.
        if (playlistId == -1){
        	menuFavorite.setVisible(false);
        } else {
        	menuFavorite.setVisible(true);
        }
        

        
        popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
					// Removes the video from this playlist through deleteVideo. This differs from
					// menu_delete_video below, which only deals with the cached file.
					case R.id.menu_delete:
						deleteVideo(playlistId, position, video);					
						return true;
					case R.id.menu_add_favorite:
						PlaylistDialogs.addToFavorite(context, video);					
						return true;
					case R.id.menu_play_now:
						// Play-now hands the whole current list and this row's position to the
						// player helper.
						AppUtils.openPlayerWithList(context, getVideos(), position);				
						return true;
					case R.id.menu_add_playlist:
						PlaylistDialogs.showPlaylistPicker(context, video);
						return true;
					case R.id.menu_share:
						// The shared text is a watch-page URL built from the video id.
						AppUtils.shareText(context, String.format("https://www.youtube.com/watch?v=%s", video.getVideoId()));
						return true;
					case R.id.menu_delete_video:
						
						AppUtils.broadcastRemoveFile(context, video);
						
						return true;
				}
				// Menu ids not matched above return false, so the click counts as unhandled.
				return false;
			}
		});

        popup.show();
	}

	/**
	 * Removes the entry from the local list and redraws every row first, then asks PlaylistDialogs
	 * to remove the video. For example, removing index 1 from [A,B,C] leaves [A,C], and C now
	 * binds at position 1.
	 */
	protected void deleteVideo(int playlistId, int index, VideoObject video) {
		getVideos().remove(index);
		notifyDataSetChanged();
		PlaylistDialogs.removeVideoFromPlaylist(context, video);
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder holder = null;
		View view = null;
		// Video rows use the item_video layout and loading rows the loading layout. Any other code
		// returns null.
		if (viewType == viewTypeItem) {
			view = LayoutInflater.from(context).inflate(R.layout.item_video,
					parent, false);
			holder = new PlaylistVideoViewHolder(view);
		} else if (viewType == viewTypeLoading) {
			view = LayoutInflater.from(context).inflate(
					R.layout.layout_loading_item, parent, false);
			holder = new PlaylistLoadingViewHolder(view);
		}
		return holder;
	}

	public class PlaylistVideoViewHolder extends ViewHolder {
		ImageView thumbView;
		TextView nameView;
		TextView authorView;
		TextView viewsView;
		TextView dateView;
		TextView durationView;
		TextView cacheView;
		View optionButton;

		public PlaylistVideoViewHolder(View root) {
			super(root);
			thumbView = (ImageView) root.findViewById(R.id.img_thumb);
			nameView = (TextView) root.findViewById(R.id.txt_name);
			authorView = (TextView) root.findViewById(R.id.txt_author);
			viewsView = (TextView) root.findViewById(R.id.txt_view);
			durationView = (TextView) root.findViewById(R.id.txt_duration);
			dateView = (TextView) root.findViewById(R.id.txt_date);
			cacheView = (TextView) root.findViewById(R.id.txt_cache);
			optionButton = root.findViewById(R.id.btn_option);
			// The position is read when the row is tapped, not at bind time, so it reflects
			// removals made through deleteVideo. It can be RecyclerView.NO_POSITION (-1) while an
			// update is pending.
			root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = getAdapterPosition();
					if (listener != null) {
						listener.onItemClick(v, position);
					}
				}
			});
		}
	}

	public class PlaylistLoadingViewHolder extends ViewHolder {
		public ProgressBar progressBar;

		public PlaylistLoadingViewHolder(View root) {
			super(root);
			progressBar = (ProgressBar) root.findViewById(R.id.progressBar1);
		}
	}
	
	PlaylistItemClickListener listener;
	public void setOnItemClickListener(PlaylistItemClickListener listener) {
		this.listener = listener;
	}

	public interface PlaylistItemClickListener {
		public void onItemClick(View itemView, int position);
	}
}
