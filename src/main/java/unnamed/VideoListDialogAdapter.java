/*
 * Supplies rows for an AdapterView list of videos. Each row shows a numbered title and a duration,
 * and the row whose id equals highlightedId is drawn in the highlight color. Views are reused
 * through convertView, and the text views found once are kept in a holder stored as the view's
 * tag. The list can be replaced, reordered with moveVideo, or searched by id.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartevo.player3.R;
import com.gartevo.player3.object.VideoObject;

import java.util.ArrayList;

public class VideoListDialogAdapter extends BaseAdapter {
	private ArrayList<VideoObject> videos = new ArrayList<VideoObject>();
	private Context context;
	
	/**
	 * Compared with equals against each row's id in getView, so it must not be null.
	 * setHighlightedId redraws the list.
	 */
	private String highlightedId = "";
	
	public VideoListDialogAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return (videos.size() > 0) ? videos.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoListDialogViewHolder holder;
		
		// A view is inflated only when none is offered for reuse. A reused view gets its holder
		// back from the tag, which saves repeated findViewById calls.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_dialog_videos, null);
			
			holder = new VideoListDialogViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
			holder.durationView = (TextView) convertView.findViewById(R.id.tvDuration);
			
			convertView.setTag(holder);
		} else {
			holder = (VideoListDialogViewHolder) convertView.getTag();
		}

		VideoObject video = videos.get(position);

		// Numbering starts at one: position 0 shows "1. " before the title.
		holder.nameView.setText((position + 1) + ". " + video.getTitle());
		holder.durationView.setText(TimeUtils.formatDurationSec(video.getDuration()));
		
		// Both colors are set in each branch, so a reused view never keeps the highlight color
		// from another row.
		if (highlightedId.equals(video.getVideoId())){
			holder.nameView.setTextColor(context.getResources().getColor(R.color.hight_light));
			holder.durationView.setTextColor(context.getResources().getColor(R.color.hight_light));
		} else {
			holder.nameView.setTextColor(context.getResources().getColor(R.color.white));
			holder.durationView.setTextColor(context.getResources().getColor(R.color.white));
		}
		return convertView;
	}

	public ArrayList<VideoObject> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<VideoObject> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}
	
	public void setHighlightedId(String highlightedId){
		this.highlightedId = highlightedId;
		notifyDataSetChanged();
	}

	/**
	 * Returns the index of the first video whose id matches. With no match it returns 0.
	 */
	public int indexOfVideoId(String id) {
		for (int i = 0; i < getVideos().size(); i++) {
			if (getVideos().get(i).getVideoId().equals(id))
				return i;
		}
		return 0;
	}

	/**
	 * The item is removed first and then inserted, so newPosition counts within the shortened
	 * list. For example, moving 0 to 2 in [A,B,C] removes A to give [B,C], then inserts at 2 to
	 * give [B,C,A].
	 */
	public void moveVideo(int oldPosition, int newPosition) {
		if (videos != null && videos.size() > 0){
			VideoObject video = videos.get(oldPosition);
			// remove(Object) drops the first element that equals video, as judged by VideoObject's
			// equals.
			videos.remove(video);
			videos.add(newPosition, video);
			notifyDataSetChanged();
		}
	}

	public class VideoListDialogViewHolder {
		public TextView nameView;
		public TextView durationView;
	}
}
