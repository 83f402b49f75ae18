/*
 * Shows videos related to a current video and pages in more as the user scrolls. setCurrentVideo
 * calls loadVideosFor only when the video id changes, and that call replaces the whole list. Near
 * the end of the list, the scroll listener appends a null placeholder row and calls loadMore,
 * which removes the placeholder and appends the next page. The loading flag blocks a second page
 * request while a request is pending. Both loads share loadTask, so the one started last cancels
 * the other. Taps broadcast the list and position through AppUtils.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gartevo.player3.R;
import com.gartevo.player3.object.VideoObject;

import java.util.ArrayList;

public class PagedVideoFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private ArrayList<VideoObject> videos;
    private VideoListAdapter adapter;
    private YouTubeRepository dataSource;
    /**
     * Starts as a new VideoObject so that the first setCurrentVideo has an id to compare against.
     */
    VideoObject currentVideo = new VideoObject();
    LoadTask loadTask;

    /**
     * True while a new list or a page is pending. It is set before each request and cleared in
     * that request's onPostExecute.
     */
    private boolean loading;
    /**
     * How many rows from the end the next page is requested.
     */
    private int threshold = 5;
    private int lastVisible;
    private int total;

    @Override
    protected void initViews(View view) {
        dataSource = new YouTubeRepository(activity);
        adapter = new VideoListAdapter(activity);
        videos = new ArrayList<>();
        recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);
        final LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with 20 rows and row 15 the last visible one, 20 <= 15 + 5 holds, so a
                // page is requested; with row 14 last visible, it is not.
                total = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();

                // near the end: append a loading placeholder and fetch the next page
                if(!loading && total <= lastVisible + threshold){
                    // The null entry is the placeholder row; loadMore later removes the last
                    // entry, expecting it to be this one.
                    videos.add(null);
                    adapter.notifyItemInserted(videos.size()-1);
                    loading = true;
                    loadMore();
                }
            }
        });
        adapter.setItemClickListener(new VideoListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AppUtils.broadcastVideoList(activity, videos, position);
            }
        });
        recyclerView.setAdapter(adapter);
        registerReceivers();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.video_fragment;
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.it.com.reload.bookmark")) {
                adapter.notifyDataSetChanged();
            } else if (action.equals("action.it.com.download.video.success")) {
                adapter.notifyDataSetChanged();
            } else if (action.equals("action.it.com.remove.file.sus")) {

                adapter.notifyDataSetChanged();
            }
        }
    };

    private void registerReceivers() {
        IntentFilter inf = new IntentFilter();
        inf.addAction("action.it.com.reload.bookmark");
        inf.addAction("action.it.com.download.video.success");
        inf.addAction("action.it.com.remove.file.sus");
        AppUtils.registerInternalReceiver(getActivity(), receiver, inf);
    }

    @Override
    public void onDestroy() {
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    public void setCurrentVideo(VideoObject video) {
        // A different id replaces the list; setting the same video again keeps the current list
        // and scroll position.
        if (!currentVideo.getVideoId().equals(video.getVideoId())){
            currentVideo = video;
            loadVideosFor(currentVideo);
        }
    }

    public void loadVideosFor(final VideoObject video) {
        if (loadTask != null){
            loadTask.cancel();
        }
        // no next page until the new list is in (it comes without the loading row of a cancelled page)
        loading = true;
        loadTask = new LoadTask(activity) {
            ArrayList<VideoObject> related = new ArrayList<>();
            @Override
            protected void doInBackground() {
                // The API key is loaded on the worker thread for every request.
                related = dataSource.getRelatedVideos(ApiKeyProvider.loadApiKey(activity), video.getVideoId());

            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                // The list reference is replaced, so any placeholder in the old list goes away
                // with it.
                videos = related;
                loading = false;
                adapter.setVideos(videos);

            }
        };
        loadTask.start();
    }

    public void loadMore(){
        // Shares loadTask with loadVideosFor, so starting a page request cancels whichever load
        // was running.
        if (loadTask != null){
            loadTask.cancel();
        }
        loadTask = new LoadTask(activity) {
            ArrayList <VideoObject> moreVideos = new ArrayList<>();
            @Override
            protected void doInBackground() {
                moreVideos = dataSource.loadNextRelatedPage(ApiKeyProvider.loadApiKey(activity));

            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                // Removes the placeholder before adding the page. Example: 20 videos plus the
                // placeholder make size 21; removing it leaves 20, and 20 is the index reported as
                // removed.
                videos.remove(videos.size() -1);
                adapter.notifyItemRemoved(videos.size());
                adapter.appendVideos(moreVideos);
                // Cleared only after the page is appended, so scrolling during the append cannot
                // start another request.
                loading = false;
            }
        };
        loadTask.start();
    }

}
