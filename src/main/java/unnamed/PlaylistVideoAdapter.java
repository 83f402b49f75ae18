/*
 * Lists the videos of one playlist in a RecyclerView with drag reordering and swipe removal, and
 * saves each change through VideoRepository as the video's favorite order. setVideos stores the
 * list and a playlist id, and null entries render as loading rows. Each video row shows title,
 * author, age, views, thumbnail and a Cached label. Its option menu plays, shares, adds the video
 * to favorites or a playlist, deletes its cached file, or removes it. onItemMove rewrites favorite
 * orders through reorderVideos on the unchanged list before moving the entry, while onItemDismiss
 * and removeVideo drop the entry and save its favorite order as 0.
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

public class PlaylistVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  implements ItemTouchAdapter {
    private Context context;
    private VideoRepository database;
    private AppSettings settings;
    private ArrayList<VideoObject> videos;
	private final int viewTypeVideo = 0;
	private final int viewTypeLoading = 1;
	VideoClickListener listener;
    /**
     * Holds 0 until setVideos runs; the value -1 hides the add-to-favorite menu entry.
     */
    int playlistId = 0;

	public PlaylistVideoAdapter(Context context) {
		this.context = context;
        this.database = new VideoRepository(context);
        this.settings = new AppSettings(context);
	}

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    // Set items and playlist
    public void setVideos(ArrayList<VideoObject> videos, int playlistId) {
        this.videos = videos;
        this.playlistId = playlistId;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() { return this.getVideos() == null? 0 : this.getVideos().size(); }

    @Override
    public int getItemViewType(int position) {
        // A null entry renders as the loading row.
        return (this.getVideos().get(position) == null)? viewTypeLoading : viewTypeVideo;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof VideoViewHolder){
            final VideoViewHolder viewHolder = (VideoViewHolder)holder;
            final VideoObject video = this.getVideos().get(position);
            viewHolder.nameView.setText(video.getTitle());
            viewHolder.authorView.setText(video.getAuthor());
            viewHolder.dateView.setText(AppUtils.formatTimeAgo(video.getPublishedAt()));
            viewHolder.viewView.setText(AppUtils.formatCount(video.getViewCount()) + " views");

            try {
                ImageLoader.with(this.context).load(video.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(viewHolder.thumbnail);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The Cached label needs all three checks to pass; the else branch clears it because a
            // recycled holder may still carry the label from another video.
            if(settings.getPlayerEnabled()> 0 && settings.getDownStatus() > 0 && database.isCached(video.getVideoId())){
                viewHolder.cacheView.setText("Cached");
            } else {
                viewHolder.cacheView.setText("");
            }


            // Registered again on every bind so the menu opens for the video now bound to this
            // holder.
            viewHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupMenu(view, video, position);
                }
            });

        }
        else if(holder instanceof VideoLoadingViewHolder){
            VideoLoadingViewHolder pHolder = (VideoLoadingViewHolder)holder;
            pHolder.progressBar.setIndeterminate(true);
        }
    }

    protected void showPopupMenu(View view, final VideoObject video, final int position){
        // Looks the video up by id rather than using the bind-time position, which can be out of
        // date once notifyItemMoved shifts rows without rebinding them.
        final int videoPosition = findPosition(video);

        PopupMenu popupMenu = new PopupMenu(this.context, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_video_of_playlist_item, popupMenu.getMenu());

        MenuItem deleteCacheItem = popupMenu.getMenu().findItem(R.id.menu_delete_video);
        MenuItem addToFavorite = popupMenu.getMenu().findItem(R.id.menu_add_favorite);
        // The delete-cache entry gets a fixed title and is shown only under the same three checks
        // that show the Cached label.
        deleteCacheItem.setTitle("Delete cache file");

        if(settings.getPlayerEnabled()> 0 && settings.getDownStatus() > 0 && database.isCached(video.getVideoId())){
            deleteCacheItem.setVisible(true);
        } else {
            deleteCacheItem.setVisible(false);
        }

        if(playlistId == -1){
            addToFavorite.setVisible(false);
        } else {
            addToFavorite.setVisible(true);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.menu_delete:
                        // Removes the row at the index looked up when the menu opened, then saves
                        // the video with favorite order 0.
                        PlaylistVideoAdapter.this.removeVideo(videoPosition, video);
                        return true;
                    case R.id.menu_play_now:
                        // Plays the whole current list, starting at this video's index.
                        AppUtils.openPlayerWithList(PlaylistVideoAdapter.this.context, getVideos(), videoPosition);
                        return true;
                    case R.id.menu_add_favorite:
                        PlaylistDialogs.addToFavorite(PlaylistVideoAdapter.this.context, video);
                        return true;
                    case R.id.menu_add_playlist:
                        PlaylistDialogs.showPlaylistPicker(context, video);
                        return true;
                    case R.id.menu_delete_video:
                        AppUtils.broadcastRemoveFile(context, video);
                        return true;
                    case R.id.menu_share:
                        // Shares a watch-page link built by putting the video id into the format
                        // string.
                        AppUtils.shareText(context, String.format("https://www.youtube.com/watch?v=%s", video.getVideoId()));
                        return true;
                }
                // Ids not listed return false, so the menu treats them as unhandled.
                return false;
            }
        });
        popupMenu.show();
    }

    // Remove from favorite
    protected void removeVideo(int index, VideoObject video) {
        // Removes by index, so index has to point at video for the right row to go; the full list
        // is then redrawn.
        this.getVideos().remove(index);
        this.notifyDataSetChanged();

        video.setFavoriteOrder(0);
        this.database.updateFavorite(video);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Stays null only for a type other than the two that getItemViewType returns.
        RecyclerView.ViewHolder holder = null;
        if (viewType == viewTypeVideo){
            View view = LayoutInflater.from(context).inflate(R.layout.item_video_drag, viewGroup, false);
            holder = new VideoViewHolder(view);
        }
        else if (viewType == viewTypeLoading){
            View view = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, viewGroup, false);
            holder = new VideoLoadingViewHolder(view);
        }

        return holder;
    }

    // Holder cho video
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameView;
        TextView authorView;
        TextView viewView;
        TextView dateView;
        TextView durationView;
        TextView cacheView;
        View optionButton;

        public VideoViewHolder(View view) {
            super(view);
            this.thumbnail = (ImageView) view.findViewById(R.id.img_thumb);
            this.nameView = (TextView) view.findViewById(R.id.txt_name);
            this.authorView = (TextView) view.findViewById(R.id.txt_author);
            this.viewView = (TextView) view.findViewById(R.id.txt_view);
            this.dateView = (TextView) view.findViewById(R.id.txt_date);
            this.durationView = (TextView) view.findViewById(R.id.txt_duration);
            this.cacheView = (TextView) view.findViewById(R.id.txt_cache);

            this.optionButton = view.findViewById(R.id.btn_option);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time; RecyclerView may give NO_POSITION (-1)
                    // during a pending layout change, and the listener gets it unchanged.
                    int position = getAdapterPosition();
                    if (listener != null){
                        listener.onItemClick(v, position);
                    }
                }
            });
        }

    }

    // Loading View holder
    public class VideoLoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public VideoLoadingViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    public void setOnItemClickListener(VideoClickListener listener){
        this.listener = listener;
    }

    // Interface click item
    public interface VideoClickListener {
        public void onItemClick(View view, int position);
    }

    @Override
    public void onItemDismiss(int position) {
        // The entry is read before removal because remove shifts later rows down;
        // notifyItemRemoved animates just that row, and then the favorite order is reset to 0 and
        // saved.
        VideoObject videoObject = this.getVideos().get(position);
        this.getVideos().remove(position);
        notifyItemRemoved(position);

        videoObject.setFavoriteOrder(0);
        this.database.updateFavorite(videoObject);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // reorderVideos reads rows by their indexes before the move, so it must run before the
        // entry is moved in the list.
        reorderVideos(fromPosition, toPosition);
        // Removing at fromPosition and inserting at toPosition moves one entry, e.g. from 3 to 1
        // turns [A,B,C,D] into [A,D,B,C].
        getVideos().add(toPosition, getVideos().remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public void reorderVideos(int fromPosition, int toPosition){
        // An unset or empty list leaves every order untouched.
        if (this.getVideos() == null || this.getVideos().size() == 0) return;

        VideoObject movedVideo = this.getVideos().get(fromPosition);

        // Moving up walks from the row just above the moved one down to toPosition and swaps
        // favorite orders one step at a time. Example: orders 10,20,30,40 and a move from 3 to 1.
        // At i=2 the moved video takes 30 and the passed one 40; at i=1 it takes 20 and the passed
        // one 30. After the list move, the rows read 10,20,30,40 again.
        if (fromPosition > toPosition){
            for (int i = fromPosition -1; i >= toPosition; i--) {
                int posDest = movedVideo.getFavoriteOrder();
                VideoObject passedVideo = this.getVideos().get(i);
                movedVideo.setFavoriteOrder(passedVideo.getFavoriteOrder());
                passedVideo.setFavoriteOrder(posDest);
                // Each passed video is saved right after its swap; the moved video is saved once
                // after the loop, holding the order of the last row it passed.
                this.database.updateFavorite(passedVideo);
            }

            this.database.updateFavorite(movedVideo);
        } else {
            // Moving down mirrors this walking forward, e.g. orders 10,20,30 and a move from 0 to
            // 2 leave the moved video with 30 and the other two with 10 and 20.
            for (int i = fromPosition + 1; i <= toPosition; i++) {
                int posDest = movedVideo.getFavoriteOrder();
                VideoObject passedVideo = this.getVideos().get(i);
                movedVideo.setFavoriteOrder(passedVideo.getFavoriteOrder());
                passedVideo.setFavoriteOrder(posDest);
                this.database.updateFavorite(passedVideo);
            }

            this.database.updateFavorite(movedVideo);
        }
    }

    // Get position of video
    private int findPosition(VideoObject videoObject){
        // Matches on video id, not object identity, and falls back to 0 when no id matches.
        for (int i = 0; i < this.getVideos().size(); i++) {
            if(this.getVideos().get(i).getVideoId().equals(videoObject.getVideoId())){
                return i;
            }
        }

        return 0;
    }
}
