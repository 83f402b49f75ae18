/*
 * Shows videos in a RecyclerView, where a null entry in the list stands for a loading row with a
 * spinner and any other entry is drawn as a video row. Binding fills text, thumbnail and a cache
 * label, and the label is checked against the database through VideoRepository on every bind. The
 * overflow button opens a popup to share, play the list from the tapped entry, add to favorites or
 * a playlist, or request removal of the cached file. Taps on the row itself go to an optional
 * ItemClickListener that the caller sets.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartevo.player3.R;
import com.gartevo.player3.object.VideoObject;

import java.util.ArrayList;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int viewTypeItem = 0;
    private final int viewTypeLoading = 1;
    int selectedPosition = -1;
    ItemClickListener listener;
    private Context context;
    private VideoRepository videoRepository;
    private ArrayList<VideoObject> videos;
    private AppSettings settings;
    public VideoListAdapter(Context context) {
        this.context = context;
        this.videoRepository = new VideoRepository(context);
        this.videos = new ArrayList<>();
        this.settings = new AppSettings(context);
    }

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes show up at the next
     * refresh. Passing null makes getItemCount report 0.
     */
    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    /**
     * Adds to whichever list is held, possibly the caller's own list from setVideos, then redraws
     * every row.
     */
    public void appendVideos(ArrayList<VideoObject> appendVideos) {
        this.videos.addAll(appendVideos);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return getVideos() == null ? 0 : getVideos().size();
    }

    /**
     * A null entry picks the loading layout: [v1, v2, null] shows two video rows and then a
     * spinner.
     */
    @Override
    public int getItemViewType(int position) {
        if (getVideos().get(position) == null) {
            return viewTypeLoading;
        } else {
            return viewTypeItem;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof VideoViewHolder) {
            final VideoViewHolder viewHolder = (VideoViewHolder) holder;
            final VideoObject video = getVideos().get(position);

            viewHolder.nameText.setText(video.getName());
            viewHolder.authorText.setText(video.getAuthor());
            viewHolder.dateText.setText(AppUtils.formatTimeAgo(video.getDate()));
            viewHolder.viewsText.setText(AppUtils.formatCount(video.getViewCount())+" views");
            viewHolder.durationText.setText(TimeUtils.formatDurationSec(video.getDuration()));

            try {
                ImageLoader.with(this.context).load(video.getImage()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(viewHolder.thumbnail);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Shows "Cached" only when both settings values are positive and the stored row is a
            // cached file. This runs a database query on each bind, on the thread that calls
            // onBindViewHolder.
            if (settings.getPlayerEnabled() > 0 && settings.getDownStatus() > 0 && videoRepository.isCached(video.getYtId())) {
                viewHolder.cacheText.setText("Cached");
            } else {
                viewHolder.cacheText.setText("");
            }

            // The listener keeps the position from bind time, so if the list shifts before the
            // next bind, the menu acts on that old index.
            viewHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemMenu(v, video, position);
                }
            });

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * The delete entry is retitled here and is visible under the same condition as the cache label
     * in onBindViewHolder.
     */
    protected void showItemMenu(View v, final VideoObject video, final int position) {
        PopupMenu popupMenu = new PopupMenu(this.context, v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_video_item, popupMenu.getMenu());

        MenuItem deleteItem = popupMenu.getMenu().findItem(R.id.menu_delete_video);
        deleteItem.setTitle("Delete cache file");
        if (settings.getPlayerEnabled() > 0 && settings.getDownStatus() > 0 && videoRepository.isCached(video.getYtId())) {
            deleteItem.setVisible(true);
        } else {
            deleteItem.setVisible(false);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_share:
                        // The shared text is a watch link built from the video's ytId.
                        AppUtils.shareText(context, String.format("https://www.youtube.com/watch?v=%s", video.getYtId()));
                        return true;
                    case R.id.menu_play_now:
                        // Passes the whole current list plus the captured position, so playback
                        // starts at the chosen entry.
                        AppUtils.broadcastVideoList(context, getVideos(), position);
                        return true;
                    case R.id.menu_add_favorite:
                        PlaylistDialogs.addToFavorite(context, video);
                        return true;
                    case R.id.menu_add_playlist:
                        PlaylistDialogs.showPlaylistPicker(context, video);
                        return true;
                    case R.id.menu_delete_video:
                        AppUtils.broadcastRemoveFile(context, video);
                        return true;
                    default:
                        return false;
                }
            }
        });

        popupMenu.show();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == viewTypeItem) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            View view = inflater.inflate(R.layout.item_video_dark, parent, false);
            holder = new VideoViewHolder(view);
        } else if (viewType == viewTypeLoading) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            View view = inflater.inflate(R.layout.layout_loading_item, parent, false);
            holder = new LoadingViewHolder(view);
        }
        return holder;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public interface ItemClickListener {
        void onItemClick(View v, int position);
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameText;
        TextView authorText;
        TextView viewsText;
        TextView durationText;
        TextView cacheText;
        TextView dateText;
        View optionButton;
        public VideoViewHolder(final View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.img_thumb);
            nameText = (TextView) itemView.findViewById(R.id.txt_name);
            authorText = (TextView) itemView.findViewById(R.id.txt_author);
            viewsText = (TextView) itemView.findViewById(R.id.txt_view);
            durationText = (TextView) itemView.findViewById(R.id.txt_duration);
            cacheText = (TextView) itemView.findViewById(R.id.txt_cache);
            dateText = (TextView) itemView.findViewById(R.id.txt_date);
            optionButton = itemView.findViewById(R.id.btn_option);

            // getAdapterPosition reads the index at tap time, which can be
            // RecyclerView.NO_POSITION (-1) while a removal is pending, and that value is passed
            // on unchanged.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    if (listener != null) {
                        listener.onItemClick(v, pos);
                    }
                }
            });
        }
    }

    /**
     * Holder for the trailing loading row. Binding only sets its progress bar to indeterminate.
     */
    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }
}
