/*
 * Shows the favourite videos in a vertical RecyclerView whose rows can be rearranged by dragging.
 * initViews builds the adapter, repository and touch helper, registers a receiver, then calls
 * reload, which runs loadBookmarks. loadBookmarks reads the favourites on a LoadTask worker thread
 * and passes them to the adapter on the UI thread. Broadcasts either refetch the list or only
 * redraw the rows already held. A tap opens the player with the adapter's list and the tapped
 * position.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ProgressBar;

import com.gartevo.player3.R;
import com.gartevo.player3.object.VideoObject;

import java.util.ArrayList;

public class BookmarkFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private PlaylistVideoAdapter adapter;
    private ItemTouchHelper touchHelper;
    private ArrayList<VideoObject> videos;
    private VideoRepository dataSource;
    private ProgressBar progressBar;
    /**
     * Holds the latest load so that the next call can cancel it; a cancelled task never reaches
     * onPostExecute.
     */
    LoadTask loadTask;

    @Override
    protected void initViews(View view) {
        adapter = new PlaylistVideoAdapter(activity);
        dataSource = new VideoRepository(activity);
        videos = new ArrayList<>();
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter.setOnItemClickListener(new PlaylistVideoAdapter.VideoClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The list comes from the adapter rather than the videos field, so the player gets
                // the list the adapter currently holds.
                AppUtils.openPlayerWithList(activity, adapter.getVideos(), position);
            }
        });
        recyclerView.setAdapter(adapter);
        RearrangeVideoCallback rearrangeVideoCallback = new RearrangeVideoCallback(adapter);
        touchHelper = new ItemTouchHelper(rearrangeVideoCallback);
        touchHelper.attachToRecyclerView(recyclerView);
        registerReceivers();
        reload();
    }


    public void reload(){
        loadBookmarks();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.recycleview_layout;
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the reload action refetches favourites; the download and file-removal actions
            // just redraw rows from the data already held.
            if (action.equals("action.it.com.reload.bookmark")) {
                loadBookmarks();
            } else if (action.equals("action.it.com.download.video.success"))
            {
                adapter.notifyDataSetChanged();
            } else if (action.equals("action.it.com.remove.file.sus")){

                adapter.notifyDataSetChanged();
            }
        }
    };

    private void registerReceivers(){
        IntentFilter inf = new IntentFilter();
        inf.addAction("action.it.com.reload.bookmark");
        inf.addAction("action.it.com.download.video.success");
        inf.addAction("action.it.com.remove.file.sus");
        AppUtils.registerInternalReceiver(getActivity(), receiver, inf);
    }

    @Override public void onDestroy() {
        try {
            // Any failure here is only logged, so super.onDestroy always runs.
            getActivity().unregisterReceiver(receiver);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    public void loadBookmarks(){
        if (loadTask != null){
            loadTask.cancel();
        }
        // The spinner is shown before the thread starts and is hidden in onPostExecute of the
        // newest task, because each new load cancels the previous one first.
        progressBar.setVisibility(View.VISIBLE);
        loadTask = new LoadTask(activity) {
            // Written on the worker thread in doInBackground and read on the UI thread once
            // runOnUiThread runs onPostExecute.
            ArrayList<VideoObject> favorites = new ArrayList<>();
            @Override
            protected void doInBackground() {
                favorites = dataSource.getFavorites();
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                videos = favorites;
                // Bookmarks pass -1 as the adapter's second argument, where the history list
                // passes -2.
                adapter.setVideos(videos, -1);
                progressBar.setVisibility(View.GONE);
            }

        };
        loadTask.start();

    }

}
