/*
 * Shows a scrolling list of videos from a category search and loads more pages as the user nears
 * the end. initViews builds the list, adds a scroll listener that calls loadMoreVideos, and starts
 * the first load. Each load runs in a LoadTask that fetches in doInBackground and hands the result
 * to the adapter in onPostExecute; only one task is kept, and starting a new one cancels the last.
 * Three app broadcasts only redraw the rows, and a tap opens the player with the whole list and
 * the tapped position.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.gartevo.player3.R;
import com.gartevo.player3.object.VideoObject;

import java.util.ArrayList;

public class TopFragment extends BaseFragment {

    // the category the search filter uses: Music
    private static final String CATEGORY_ID = "10";

    private RecyclerView recyclerView;
    private VideoRecyclerAdapter adapter;
    private ArrayList<VideoObject> videos;
    private YouTubeRepository dataSource;
    private ProgressBar progressBar;
    LoadTask loadTask;

    /**
     * Set when a task starts and cleared in its onPostExecute, so scrolling cannot start a second
     * page load while one is running.
     */
    private boolean loadingMore;
    private int visibleThreshold = 5;
    private int lastVisibleItem;
    private int totalItemCount;

    @Override
    protected void initViews(View view) {
        dataSource = new YouTubeRepository(activity);
        adapter = new VideoRecyclerAdapter(activity);
        videos = new ArrayList<>();
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Example: with 20 items and the last visible index at 15, 20 is at most 15 plus
                // 5, so the next page is requested.
                if (!loadingMore && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    loadMoreVideos();
                }
            }
        });
        adapter.setOnItemClickListener(new VideoRecyclerAdapter.RecyclerItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                AppUtils.openPlayerWithList(activity, videos, position);
            }
        });
        recyclerView.setAdapter(adapter);
        registerReceivers();
        loadVideos();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.recycleview_layout;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each of the three actions only redraws the rows; the list is not fetched again.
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
            // Any failure to unregister is printed and swallowed, so super.onDestroy still runs.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    private void loadVideos() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        progressBar.setVisibility(View.VISIBLE);
        loadingMore = true;
        loadTask = new LoadTask(activity) {

            @Override
            protected void doInBackground() {
                // The field is replaced as a whole; the adapter receives the new list only in
                // onPostExecute.
                videos = dataSource.searchByCategory(CATEGORY_ID);
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                loadingMore = false;
                progressBar.setVisibility(View.GONE);
                adapter.setVideos(videos);
            }
        };
        loadTask.start();
    }

    private void loadMoreVideos() {
        // page only while a full page came back and the search reports more results
        if (dataSource.getTotalResults() > videos.size() && videos.size() >= 20) {
            if (loadTask != null) {
                loadTask.cancel();
            }
            // A null entry is added at the end as the loading row and reported to the adapter.
            videos.add(null);
            adapter.notifyItemInserted(videos.size() - 1);
            loadingMore = true;
            loadTask = new LoadTask(activity) {
                ArrayList<VideoObject> moreVideos = new ArrayList<>();

                @Override
                protected void doInBackground() {
                    // The API key is read again for every page.
                    moreVideos = dataSource.loadMoreSearchResults(ApiKeyProvider.loadApiKey(activity));
                }

                @Override
                public void onPostExecute() {
                    super.onPostExecute();
                    loadingMore = false;
                    // The loading row is removed before the page is added; after removal,
                    // videos.size() equals its old index, so 21 items shrink to 20 and index 20 is
                    // reported as removed.
                    videos.remove(videos.size() - 1);
                    adapter.notifyItemRemoved(videos.size());
                    adapter.addVideos(moreVideos);
                }
            };
            loadTask.start();
        }
    }
}
