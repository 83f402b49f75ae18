/*
 * Shows a list of videos that the host fills through setVideos, and marks one row as selected
 * through addVideo. A tap is not handled locally: it broadcasts a play-this-position action
 * carrying the tapped index, for whatever receives that broadcast. indexOf, scrollToVideo and
 * getVideo all go through the adapter's list. Broadcasts about bookmarks, downloads or removed
 * files only redraw the rows.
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

public class VideoListFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private ArrayList<VideoObject> videos;
    private DarkVideoAdapter adapter;

    @Override
    protected void initViews(View view) {
        adapter = new DarkVideoAdapter(activity);
        videos = new ArrayList<>();
        recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter.setOnItemClickListener(new DarkVideoAdapter.DarkItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent("action.it.com.play.this.position");
                // The position is the row's index in the adapter's list, so the receiver must read
                // it against the same list that setVideos supplied.
                intent.putExtra("videoPosition", position);
                activity.sendBroadcast(intent);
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
                // None of the three actions changes the list; each only redraws rows from data
                // already held.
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
            // Any failure is only logged, so super.onDestroy always runs.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    public void setVideos(ArrayList<VideoObject> videos) {
        // Keeps the given list in the field and passes the same list to the adapter.
        this.videos = videos;
        adapter.setVideos(this.videos);
    }


    public int indexOf(final String videoId) {
        // Delegates the lookup to the adapter, so what an unknown id returns is decided there.
        return adapter.indexOfVideoId(videoId);
    }

    public void addVideo(VideoObject video){
        // Both the selection and the scroll look up the video's index by id in the adapter's list.
        adapter.setSelectedPosition(indexOf(video.getVideoId()));
        scrollToVideo(video.getVideoId());

    }

    public void scrollToVideo(final String videoId){
        // Posted so the scroll happens after pending layout work, for example right after
        // setVideos; the index is looked up again when the post runs.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(indexOf(videoId));
            }
        });
    }

    public VideoObject getVideo(int position){
        // A position outside the adapter's list throws IndexOutOfBoundsException.
        return adapter.getVideos().get(position);
    }

}
