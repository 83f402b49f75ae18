/*
 * Feeds a RecyclerView with one row per VideoObject in the list, and a null entry in the list
 * becomes a loading row with a spinning progress bar. The caller hands over the list through
 * setVideos. getItemViewType maps each entry to one of two view type codes, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it in. A video row shows metadata, a
 * thumbnail and a cache label, and gets a highlighted background when its position equals
 * selectedPosition. Its option button opens a popup whose actions go to helper classes or out as a
 * broadcast, and taps on a whole row go to the listener given to setOnItemClickListener.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartevo.player3.R;
import com.gartevo.player3.object.VideoObject;

import java.util.ArrayList;

public class DarkVideoAdapter extends RecyclerView.Adapter<ViewHolder> {
	
	/**
	 * getItemViewType returns these codes and onCreateViewHolder branches on them, so the two
	 * methods must use the same values.
	 */
	private final int viewTypeItem = 0, viewTypeLoading = 1;

	private Context context;
	private ArrayList<VideoObject> videos;
	/**
	 * Position drawn with the selected background. At -1 no position matches, so no row is
	 * highlighted until setSelectedPosition is called.
	 */
	int selectedPosition = -1;
	/**
	 * Asked on every bind and on every popup whether a video id has a local cached copy.
	 */
	private VideoRepository cacheIndex;
	private AppSettings cacheSettings;
	
	public DarkVideoAdapter(Context context) {
		super();
		this.context = context;
		this.cacheIndex = new VideoRepository(context);
		this.videos = new ArrayList<VideoObject>();
		this.cacheSettings = new AppSettings(context);
	}

	public ArrayList<VideoObject> getVideos() {
		return videos;
	}

	/**
	 * Stores the caller's list reference as given and redraws every row. Later changes the caller
	 * makes to that list show up after the next notify.
	 */
	public void setVideos(ArrayList<VideoObject> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null list counts as zero rows, so the adapter can be attached to a RecyclerView before
		// any list is set.
		return (getVideos() == null) ? 0 : getVideos().size();
	}

	@Override
	public int getItemViewType(int position) {
		// A null entry marks the loading row. Any other entry is drawn as a normal video row.
		return (getVideos().get(position) == null) ? viewTypeLoading
				: viewTypeItem;
	}

	@Override
	public void onBindViewHolder(ViewHolder rawHolder, final int position) {
		// Loading rows have no VideoObject behind them, so only video holders read the list entry.
		if (rawHolder instanceof DarkVideoViewHolder) {
			DarkVideoViewHolder holder = (DarkVideoViewHolder) rawHolder;
			final VideoObject videoObject = getVideos().get(position);
			holder.nameView.setText(videoObject.getTitle());
			holder.authorView.setText(videoObject.getAuthor());
			holder.dateView.setText(AppUtils.formatTimeAgo(videoObject.getPublishedAt()));
			holder.viewsView.setText(AppUtils.formatCount(videoObject.getViewCount()) + " views");
			holder.durationView.setText(TimeUtils.formatDurationSec(videoObject.getDuration()));
			
			// A failed thumbnail request is only logged. The text fields bound above still show,
			// and the placeholder drawable stands in.
			try {
				ImageLoader.with(context).load(videoObject.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb)
				.error(R.drawable.item_video_img_thumb).into(holder.thumbView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The label reads "Cached" only when both settings values are positive and the
			// repository knows the id. Otherwise the text is cleared, because a recycled holder
			// may still show the label from an earlier row.
			if (cacheSettings.getPlayerEnabled() > 0 && cacheSettings.getDownStatus() > 0 && cacheIndex.isCached(videoObject.getVideoId())){
				holder.cacheView.setText("Cached");
			} else {
				holder.cacheView.setText("");
			}
			
			// Both branches set a background, so a recycled holder never keeps the selected look
			// it had at another position.
			if (selectedPosition == position) {
				holder.rootLayout.setBackgroundResource(R.drawable.psts_background_tab_selected);
			} else {
				holder.rootLayout.setBackgroundResource(R.drawable.psts_background_tab);
			}
			
			// Every bind installs a new listener that captures this row's video and position,
			// replacing the one left from the holder's previous row.
			holder.optionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPopupMenu(v, videoObject, position);
				}
			});

		} else if (rawHolder instanceof DarkLoadingViewHolder) {
			DarkLoadingViewHolder holder = (DarkLoadingViewHolder) rawHolder;
			holder.progressBar.setIndeterminate(true);
		}
	}
	
	/**
	 * Builds this row's menu. The delete-cache item uses the same three-part test as the "Cached"
	 * label, so it is offered exactly when that label shows.
	 */
	protected void showPopupMenu(View view, final VideoObject video, final int position) {
		PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
       
        inflater.inflate(R.menu.menu_video_item, popup.getMenu());
        
        MenuItem menuDelete = popup.getMenu().findItem(R.id.menu_delete_video);
        menuDelete.setTitle("Delete cache file");
         
        if (cacheSettings.getPlayerEnabled() > 0 && cacheSettings.getDownStatus() > 0 && cacheIndex.isCached(video.getVideoId())){
			menuDelete.setVisible(true);
		} else {
			menuDelete.setVisible(false);
		}

        popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
					case R.id.menu_add_favorite:
						PlaylistDialogs.addToFavorite(context, video);					
						return true;
					case R.id.menu_play_now:
						// Play-now does not open a player here. It broadcasts the row position
						// under the extra "videoPosition", and a receiver registered for this
						// action handles playback.
						Intent intent = new Intent("action.it.com.play.this.position");
						intent.putExtra("videoPosition", position);
						context.sendBroadcast(intent);			
						return true;
					case R.id.menu_add_playlist:
						PlaylistDialogs.showPlaylistPicker(context, video);
						return true;
					case R.id.menu_share:
						// The shared text is a watch-page URL made by putting the video id into
						// the format string.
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

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder holder = null;
		View view = null;
		// Each known view type code inflates its own layout. Any other code leaves holder null.
		if (viewType == viewTypeItem) {
			view = LayoutInflater.from(context).inflate(R.layout.item_video_dark,
					parent, false);
			holder = new DarkVideoViewHolder(view);
		} else if (viewType == viewTypeLoading) {
			view = LayoutInflater.from(context).inflate(
					R.layout.layout_loading_item, parent, false);
			holder = new DarkLoadingViewHolder(view);
		}
		return holder;
	}

	public class DarkVideoViewHolder extends ViewHolder {
		ImageView thumbView;
		TextView nameView;
		TextView dateView;
		TextView authorView;
		TextView viewsView;
		TextView durationView;
		TextView cacheView;
		View optionButton;
		RelativeLayout rootLayout;

		public DarkVideoViewHolder(View root) {
			super(root);
			thumbView = (ImageView) root.findViewById(R.id.img_thumb);
			nameView = (TextView) root.findViewById(R.id.txt_name);
			authorView = (TextView) root.findViewById(R.id.txt_author);
			viewsView = (TextView) root.findViewById(R.id.txt_view);
			durationView = (TextView) root.findViewById(R.id.txt_duration);
			cacheView = (TextView) root.findViewById(R.id.txt_cache);
			dateView = (TextView) root.findViewById(R.id.txt_date);
			optionButton = root.findViewById(R.id.btn_option);
			rootLayout = (RelativeLayout)root.findViewById(R.id.rootItem);
			// The position is read at click time rather than at bind time, so it follows later
			// inserts and removals. It can be RecyclerView.NO_POSITION (-1) while an update is
			// pending, and it is passed to the listener unchecked.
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

	public class DarkLoadingViewHolder extends ViewHolder {
		public ProgressBar progressBar;

		public DarkLoadingViewHolder(View root) {
			super(root);
			progressBar = (ProgressBar) root.findViewById(R.id.progressBar1);
		}
	}
	
	DarkItemClickListener listener;
	public void setOnItemClickListener(DarkItemClickListener listener) {
		this.listener = listener;
	}

	public interface DarkItemClickListener {
		public void onItemClick(View itemView, int position);
	}

	/**
	 * Scans the list in order for a matching video id and returns the first match. With no match
	 * it also returns 0, the same value a match at the first row gives.
	 */
	public int indexOfVideoId(String id) {
		if (getVideos().size() > 0){
			for (int i = 0; i < getVideos().size(); i++) {
				if (getVideos().get(i).getVideoId().equals(id))
					return i;
			}
		}

		return 0;
	}

	/**
	 * Redraws the whole list so that both the previously selected row and the newly selected one
	 * update their backgrounds.
	 */
	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
		notifyDataSetChanged();
	}
}
