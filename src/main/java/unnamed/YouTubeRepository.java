/*
 * Wraps the YouTube Data API client to load videos, playlists, comments, channel lists and
 * per-video details, and turns the API models into the app's VideoObject, VideoDetail,
 * YoutubeComment and ChannelItem types. Most list loaders work in two stages: a search or list
 * call collects ids and titles, then a batch call (fetchVideoDetails or fetchPlaylistDetails)
 * fills in thumbnails, counts and durations. Each first-page loader stores its request object and
 * the response's page token in fields, and the matching load-next method reuses both. So the
 * first-page call must come first, and paging follows whichever first-page call ran last. The API
 * client is a static object shared by all instances, and most failures are caught and printed,
 * leaving an empty or partial result instead of an exception.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelSection;
import com.google.api.services.youtube.model.CommentSnippet;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadListResponse;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoCategoryListResponse;
import com.google.api.services.youtube.model.VideoListResponse;
import com.gartevo.player3.object.VideoObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class YouTubeRepository {

	/**
	 * Created once per process and used only to build the shared static youtubeService.
	 */
	private static final HttpTransport httpTransport = new NetHttpTransport();
	private static final JsonFactory jsonFactory = new JacksonFactory();
	public Context context;
	/**
	 * Built lazily by initService; because it is static, the root URL read from the first
	 * instance's AppSettings stays in force for every later instance until the process ends.
	 */
	private static YouTube youtubeService;
	/**
	 * Page token for whichever video, playlist-item or playlist list was loaded last; every
	 * first-page loader except the comment loader overwrites it. It starts as an empty string and
	 * becomes null once a response carries no further page, which the load-next methods treat as
	 * the end of the list.
	 */
	private String nextPageToken = "";
	/**
	 * Assigned by searchVideos, getRelatedVideos and searchByCategory, and re-executed by
	 * loadNextSearchPage, loadNextRelatedPage and loadMoreSearchResults with only the page token
	 * changed.
	 */
	private YouTube.Search.List searchRequest;
	/**
	 * Assigned by getPlaylistVideos and reused by loadNextPlaylistPage.
	 */
	private YouTube.PlaylistItems.List playlistItemsRequest;
	/**
	 * Assigned by getChannelPlaylists and reused by loadNextPlaylistsPage.
	 */
	private YouTube.Playlists.List playlistsRequest;
	public YouTube.ChannelSections.List channelSectionsRequest;
	/**
	 * Total hit count from the pageInfo of the last first-page response; loadNextPlaylistsPage
	 * also refreshes it and getRelatedVideos resets it to 0 before its request.
	 */
	private int totalResults = 0;
	/**
	 * Size of the list last returned by searchVideos, loadNextSearchPage, getRelatedVideos or
	 * loadNextRelatedPage; the other loaders leave it unchanged.
	 */
	public int resultCount=0;
	String label = "";

    /**
     * The stored context later supplies AppSettings and the API key from ApiKeyProvider; the
     * client is built here so methods that skip initService still find it.
     */
    public YouTubeRepository(Context context) {
        this.context=context;
        initService();
    }

	public int getTotalResults(){
		return totalResults;
	}

	public void setResultCount(int resultCount) {
		this.resultCount = resultCount;
	}

	/**
	 * Builds the shared client only when none exists, so calling this at the start of every loader
	 * costs nothing after the first time. The request initializer adds nothing to outgoing
	 * requests; each request sets its own key instead. The root URL is read from AppSettings only
	 * at build time, so a later change to that setting does not reach the existing client.
	 */
	private void initService() {

		if (youtubeService == null) {
			youtubeService = new YouTube.Builder(httpTransport, jsonFactory, new HttpRequestInitializer() {

				@Override
				public void initialize(HttpRequest request) throws IOException {

				}
			}).setApplicationName("MusicTube").setRootUrl(new AppSettings(context).getApiRootUrl()).build();
		}
	}

    /**
     * Runs the first page of a keyword video search and returns up to 20 detailed videos. A sort
     * of 0, 1 or 2 selects relevance, date or view-count order; any other value sets no order. The
     * request goes into searchRequest and the token into nextPageToken for the search pagers, and
     * totalResults takes the reported total.
     */
    public ArrayList<VideoObject> searchVideos(String queryText, String ApiKey, int sort) {

        ArrayList<VideoObject> videoList = new ArrayList<>();

        initService();

        AppSettings appSettings = new AppSettings(context);

        try {

            searchRequest = youtubeService.search().list("id,snippet");

            searchRequest.setQ(queryText);

            searchRequest.setKey(ApiKey);

            if (sort==0)searchRequest.setOrder("relevance");
            else if (sort==1)searchRequest.setOrder("date");
            else if (sort==2)searchRequest.setOrder("viewCount");
            searchRequest.setType("video");

            // Adds a category filter with id 10 only while the music-only setting is on.
            if (appSettings.isMusicOnly())
                searchRequest.setVideoCategoryId("10");

            // The field mask keeps only page info, the next-page token and each item's id and
            // snippet, which is all the loop below reads.
            searchRequest.setFields("pageInfo,nextPageToken,items(id,snippet)");

            searchRequest.setMaxResults(20L);

            SearchListResponse response = searchRequest.execute();

            // Replaces any token left by an earlier list, so the shared pagers now continue this
            // search.
            nextPageToken = response.getNextPageToken();

            // Read from pageInfo, which the field mask above keeps in the response.
            totalResults = response.getPageInfo().getTotalResults();

            List<SearchResult> search_list = response.getItems();

            if (search_list != null ) {

                for (SearchResult youtubeItem : search_list) {

                    ResourceId resource = youtubeItem.getId();

                    // Keeps only items whose id kind is a video before getVideoId is read.
                    if (resource.getKind().equals("youtube#video")) {

                        VideoObject video = new VideoObject();

                        video.setVideoId(resource.getVideoId());

                        video.setTitle(youtubeItem.getSnippet().getTitle());
                        videoList.add(video);
                    }
                }
            }
            // Replaces the title-only entries with new objects built from the videos-list
            // response, so their titles and membership follow that response rather than the search
            // results.
            videoList = fetchVideoDetails(videoList, ApiKey);
        } catch (GoogleJsonResponseException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        } catch (Throwable t) {

            t.printStackTrace();
        }

        // Runs after the catch blocks, so a failed search still sets resultCount, to the size of
        // whatever list is returned.
        setResultCount(videoList.size());
        return videoList;
    }

	/**
	 * Fetches the page after the last one by re-executing searchRequest with the stored token; a
	 * null token means the previous response was the last page and yields an empty list.
	 * searchRequest is dereferenced before the try block, so a search-type first-page call must
	 * have run earlier. totalResults keeps the value from the first page.
	 */
	public ArrayList<VideoObject> loadNextSearchPage(String ApiKey) {

		ArrayList<VideoObject> videoList = new ArrayList<>();

		if (nextPageToken == null) return videoList;
		// Only the page token changes; query, key, order, filters and field mask stay as the
		// first-page call set them.
		searchRequest.setPageToken(nextPageToken);

		try {

			SearchListResponse response = searchRequest.execute();

			nextPageToken = response.getNextPageToken();

			List<SearchResult> search_list = response.getItems();

			if (search_list != null) {

				for (SearchResult youtubeItem : search_list) {

					ResourceId resource = youtubeItem.getId();

					if (resource.getKind().equals("youtube#video")) {

						VideoObject video = new VideoObject();

						video.setVideoId(resource.getVideoId());

						video.setTitle(youtubeItem.getSnippet().getTitle());

						videoList.add(video);
					}
				}
			}

            // Each page is enriched with its own videos-list call before resultCount is updated.
            videoList = fetchVideoDetails(videoList, ApiKey);

		} catch (IOException e) {
			e.printStackTrace();
		}
		setResultCount(videoList.size());
		return videoList;
	}

    /**
     * Loads the first 20 items of a playlist, keeps those that point to videos and enriches them
     * through fetchVideoDetails, storing request and token for loadNextPlaylistPage. resultCount
     * is not touched. Any exception, such as an item without snippet or resourceId, ends the call
     * with the list built so far, which before enrichment holds only ids and titles.
     */
    public ArrayList<VideoObject> getPlaylistVideos(String playlistId, String ApiKey) {

        initService();

        ArrayList<VideoObject> videoList = new ArrayList<>();

        try {

            playlistItemsRequest = youtubeService.playlistItems().list("snippet");

            playlistItemsRequest.setKey(ApiKey);

            playlistItemsRequest.setPlaylistId(playlistId);

            // The mask asks only for each item's title and resourceId, the two snippet parts read
            // below, plus paging data.
            playlistItemsRequest.setFields("pageInfo,nextPageToken,items(id,snippet/title,snippet/resourceId)");

            playlistItemsRequest.setMaxResults(20L);

            PlaylistItemListResponse response = playlistItemsRequest.execute();

            nextPageToken = response.getNextPageToken();

            totalResults = response.getPageInfo().getTotalResults();

            List<PlaylistItem> search_list = response.getItems();

            if (search_list != null) {

                for (PlaylistItem youtubeItem : search_list) {

                    // The video id is read from snippet.resourceId, not from the item's own id.
                    ResourceId resource = youtubeItem.getSnippet().getResourceId();

                    if (resource.getKind().equals("youtube#video")) {

                        VideoObject video = new VideoObject();

                        video.setVideoId(resource.getVideoId());

                        video.setTitle(youtubeItem.getSnippet().getTitle());
                        videoList.add(video);
                    }
                }

                // Enrichment runs only when the response had an items list; otherwise the empty
                // list is returned.
                videoList = fetchVideoDetails(videoList, ApiKey);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return videoList;
    }


	/**
	 * Continues the playlist opened by getPlaylistVideos; no other first-page loader may run in
	 * between, because nextPageToken is shared and would then belong to a different list. Here the
	 * null check and the request use sit inside the try, so a missing playlistItemsRequest ends in
	 * the catch with an empty list.
	 */
	public ArrayList<VideoObject> loadNextPlaylistPage(String ApiKey) {

		ArrayList<VideoObject> videoList = new ArrayList<>();

		try {
			if (nextPageToken == null) return videoList;
			playlistItemsRequest.setPageToken(nextPageToken);

			PlaylistItemListResponse response = playlistItemsRequest.execute();

			nextPageToken = response.getNextPageToken();

			List<PlaylistItem> search_list = response.getItems();

			if (search_list != null) {

				for (PlaylistItem youtubeItem : search_list) {

					ResourceId resource = youtubeItem.getSnippet().getResourceId();

					if (resource.getKind().equals("youtube#video")) {

                        VideoObject video = new VideoObject();

                        video.setVideoId(resource.getVideoId());

						video.setTitle(youtubeItem.getSnippet().getTitle());

						videoList.add(video);
					}
				}

                videoList = fetchVideoDetails(videoList, ApiKey);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return videoList;
	}

    /**
     * Turns id-and-title entries into fully filled VideoObjects with one videos-list call. The
     * result holds one new object per video the API returns, so entries whose ids are not returned
     * drop out and titles come from the API. The request key is loaded from ApiKeyProvider with
     * the stored context. On a failure the objects completed so far are returned.
     */
    public ArrayList<VideoObject> fetchVideoDetails(ArrayList<VideoObject> videoList,String ApiKey){

        ArrayList<VideoObject> newVideoList = new ArrayList<>();

        try {

            initService();

            // The part list names every part that the field mask and the loop below read: id,
            // snippet, statistics and contentDetails.
            YouTube.Videos.List videoRequest = youtubeService.videos().list("id,snippet,statistics,contentDetails");

            videoRequest.setKey(ApiKeyProvider.loadApiKey(context));

            String videoIds = "";

            for (int k=0;k<videoList.size();k++){

                videoIds += videoList.get(k).getVideoId()+",";
            }

            // The joined string ends with a comma: ids a and b give "a,b,". An empty input gives
            // an empty id string and the request is still sent.
            videoRequest.setId(videoIds);

            videoRequest.setFields("items(id,snippet,statistics,contentDetails)");

            videoRequest.setMaxResults(20L);

            VideoListResponse videoResponse = videoRequest.execute();

            List<Video> videoResultList = videoResponse.getItems();

            if (videoResultList != null && videoResultList.size()>0) {

                for (int i = 0; i < videoResultList.size(); i++) {

                    Video mVideo = videoResultList.get(i);

                    VideoObject videoObject = new VideoObject();

                    // Each field is copied in its own try, so one missing part, such as absent
                    // statistics, leaves only that field unset instead of dropping the video.
                    try {
                        videoObject.setVideoId(mVideo.getId());
                    }catch (Exception ex){ex.printStackTrace();}

                    try {
                        videoObject.setChannelTitle(mVideo.getSnippet().getChannelTitle());
                    }catch (Exception ex){ex.printStackTrace();}

                    try {
                        videoObject.setTitle(mVideo.getSnippet().getTitle());
                    }catch (Exception ex){ex.printStackTrace();}

                    try {
                        videoObject.setThumbnailUrl(mVideo.getSnippet().getThumbnails().getMedium().getUrl().toString());
                    }catch (Exception ex){ex.printStackTrace();}

                    // Falls back to the medium thumbnail when no maxres size exists; if medium is
                    // missing too, the exception from this catch reaches the outer handler, which
                    // ends the loop and returns the videos built before this one.
                    try {
                        videoObject.setLargeThumbnailUrl(mVideo.getSnippet().getThumbnails().getMaxres().getUrl().toString());
                    }catch (Exception e){
                        videoObject.setLargeThumbnailUrl(mVideo.getSnippet().getThumbnails().getMedium().getUrl().toString());
                    }

                    try {
                        // The ISO 8601 duration string is converted through parseDuration below.
                        videoObject.setDuration(parseDuration(mVideo.getContentDetails().getDuration()));
                    }catch (Exception ex){ex.printStackTrace();}


                    try {
                        videoObject.setViewCount(mVideo.getStatistics().getViewCount().longValue());
                    }catch (Exception ex){ex.printStackTrace();}

                    try {
                        videoObject.setPublishedAt(mVideo.getSnippet().getPublishedAt().toString());
                    }catch (Exception ex){ex.printStackTrace();}

                    try {
                        // Records on the object whether an .mp4 for this id already exists in the
                        // local cache folder.
                        checkLocalCopy(videoObject);
                    }catch (Exception ex){ex.printStackTrace();}

                    newVideoList.add(videoObject);
                }
            }

        } catch (GoogleJsonResponseException e) {
            // Service errors are printed with the API's code and message, and the list built so
            // far, often empty, is returned.
            System.err.println("There was a service error: " + e.getDetails().getCode() + " : "+ e.getDetails().getMessage());
        } catch (IOException e) {
            System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return newVideoList;
    }

    /**
     * Fills channel title, item count, title and thumbnail of playlist entries in place with one
     * playlists-list call. Each returned playlist is matched against every entry with the same
     * playlist id, so duplicates all get updated. Entries the API does not return keep the values
     * the caller set. The same list object is returned, so changes made before an exception still
     * reach the caller.
     */
    private ArrayList<VideoDetail> fetchPlaylistDetails(ArrayList<VideoDetail> videoList,String ApiKey){

        try {

            initService();

            YouTube.Playlists.List playlistRequest = youtubeService.playlists().list("id,snippet,contentDetails");

            playlistRequest.setKey(ApiKey);

            String playlistIds = "";

            for (int k=0;k<videoList.size();k++){

                playlistIds += videoList.get(k).getPlaylistId()+",";
            }

            playlistRequest.setId(playlistIds);

            playlistRequest.setFields("items(id,snippet,contentDetails)");

            playlistRequest.setMaxResults(20L);

            PlaylistListResponse playlistResponse = playlistRequest.execute();

            List<Playlist> playlistResultList = playlistResponse.getItems();

            if (playlistResultList != null && playlistResultList.size()>0) {

                for (int i = 0; i < playlistResultList.size(); i++) {

                    Playlist playlist = playlistResultList.get(i);

                    for (int j=0;j<videoList.size();j++){

                        // Nested match over both lists: a page of 20 entries and 20 results costs
                        // 400 id comparisons.
                        if(videoList.get(j).getPlaylistId().equals(playlist.getId())){

                            try {
                                videoList.get(j).setChannelTitle(playlist.getSnippet().getChannelTitle());
                            }catch (Exception ex){ex.printStackTrace();}


                            try {
                                // getItemCount is a Long; parsing its text into an int throws for
                                // values above Integer.MAX_VALUE, and the catch then leaves the
                                // count unset.
                                videoList.get(j).setItemCount(Integer.parseInt(playlist.getContentDetails().getItemCount().toString()));
                            }catch (Exception ex){ex.printStackTrace();}

                            try {
                                videoList.get(j).setTitle(playlist.getSnippet().getTitle());
                            }catch (Exception ex){ex.printStackTrace();}

                            try {
                                // Uses the medium thumbnail and falls back to the default size; if
                                // that is missing too, the exception leaves this catch and the
                                // outer handler ends the whole update.
                                videoList.get(j).setThumbnailUrl(playlist.getSnippet().getThumbnails().getMedium().getUrl());
                            }
                            catch (Exception ex){
                                videoList.get(j).setThumbnailUrl(playlist.getSnippet().getThumbnails().getDefault().getUrl());
                                ex.printStackTrace();
                            }

                        }
                    }
                }
            }

        } catch (GoogleJsonResponseException e) {
            System.err.println("There was a service error: " + e.getDetails().getCode() + " : "+ e.getDetails().getMessage());
        } catch (IOException e) {
            System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return videoList;
    }

    /**
     * Lists the first 20 playlists of a channel as VideoDetail entries, skipping those with an
     * empty title or a thumbnail URL that contains no_thumbnail, then enriches the rest through
     * fetchPlaylistDetails. The request is kept for loadNextPlaylistsPage. It does not call
     * initService, so it relies on the client the constructor built.
     */
    public ArrayList<VideoDetail> getChannelPlaylists(String channelId, String ApiKey) {

        ArrayList<VideoDetail> videoList = new ArrayList<VideoDetail>();

        try {
            playlistsRequest = youtubeService.playlists().list("snippet");

            playlistsRequest.setKey(ApiKey);

            playlistsRequest.setChannelId(channelId);

            playlistsRequest.setFields("pageInfo,nextPageToken,items(id,snippet)");

            playlistsRequest.setMaxResults(20L);

            PlaylistListResponse response = playlistsRequest.execute();

            nextPageToken = response.getNextPageToken();

            totalResults = response.getPageInfo().getTotalResults();

            List<Playlist> search_list = response.getItems();

            if (search_list != null) {

                for (Playlist youtubeItem : search_list) {

                    String playlistId = youtubeItem.getId();
                    String title = youtubeItem.getSnippet().getTitle();
                    // The medium thumbnail is read without a guard; a playlist lacking one throws,
                    // and the outer catch returns the entries gathered so far without enrichment.
                    String thumb = youtubeItem.getSnippet().getThumbnails().getMedium().getUrl();

                    VideoDetail videoDetail = new VideoDetail();
                    videoDetail.setThumbnailUrl(thumb);
                    videoDetail.setTitle(title);
                    videoDetail.setPlaylistId(playlistId);
                    videoDetail.setChannelTitle(youtubeItem.getSnippet().getChannelTitle());
                    // The publish time is stored reformatted by formatDate.
                    videoDetail.setPublishedDate(formatDate(youtubeItem.getSnippet().getPublishedAt().toString()));

                    // Only entries that pass this check are added, so fetchPlaylistDetails sees
                    // just the kept playlists.
                    if (!TextUtils.isEmpty(title) && !thumb.contains("no_thumbnail"))
                        videoList.add(videoDetail);
                }

                videoList = fetchPlaylistDetails(videoList, ApiKey);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return videoList;
    }


    /**
     * Next page of channel playlists with the same filter and enrichment as getChannelPlaylists.
     * It needs playlistsRequest from that call and no other first-page loader run since, because
     * nextPageToken is shared.
     */
    public ArrayList<VideoDetail> loadNextPlaylistsPage(String ApiKey) {

        ArrayList<VideoDetail> videoList = new ArrayList<VideoDetail>();

        try {

            if (nextPageToken == null) return videoList;
            playlistsRequest.setPageToken(nextPageToken);

            PlaylistListResponse response = playlistsRequest.execute();

            nextPageToken = response.getNextPageToken();

            // Unlike the other pagers, this one refreshes totalResults from every page.
            totalResults = response.getPageInfo().getTotalResults();

            List<Playlist> search_list = response.getItems();

            if (search_list != null) {

                for (Playlist youtubeItem : search_list) {

                    String playlistId = youtubeItem.getId();
                    String title = youtubeItem.getSnippet().getTitle();
                    String thumb = youtubeItem.getSnippet().getThumbnails().getMedium().getUrl();

                    VideoDetail videoDetail = new VideoDetail();
                    videoDetail.setThumbnailUrl(thumb);
                    videoDetail.setTitle(title);
                    videoDetail.setPlaylistId(playlistId);
                    videoDetail.setChannelTitle(youtubeItem.getSnippet().getChannelTitle());
                    videoDetail.setPublishedDate(formatDate(youtubeItem.getSnippet().getPublishedAt().toString()));

                    if (!TextUtils.isEmpty(title) && !thumb.contains("no_thumbnail"))
                        videoList.add(videoDetail);
                }

                videoList = fetchPlaylistDetails(videoList, ApiKey);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return videoList;
    }

    // Turns an ISO 8601 duration (e.g. PT1H2M3S) into an HH:MM:SS style string for TimeUtils
    public static int parseDuration(String duration) {

        // Builds an H:M:S style string from the ISO 8601 duration and hands it to
        // TimeUtils.parseDuration for the int result. Each part is cut out between the designator
        // before it and its own letter, and single digits get a leading zero. PT1H2M3S gives
        // 01:02:03, PT1H5S gives 01:00:05, and PT45S gives 00:45 with no hour part at all.
        boolean video_hour = duration.contains("H");
        boolean video_minutes = duration.contains("M");
        boolean video_seconds = duration.contains("S");

        String time_string = "";

        if (video_hour) {
            String vid_hour = duration.substring(duration.indexOf("T") + 1, duration.indexOf("H"));

            if (vid_hour.length() == 1) {
                vid_hour = "0" + vid_hour;
            }

            time_string += vid_hour + ":";
        }

        // Minutes start after H when there is an hour part and after T otherwise.
        if (video_minutes) {
            String vid_min;

            if (video_hour) {
                vid_min = duration.substring(duration.indexOf("H") + 1, duration.indexOf("M"));
            }
            else {
                vid_min = duration.substring(duration.indexOf("T") + 1, duration.indexOf("M"));
            }

            if (vid_min.length() == 1) {
                vid_min = "0" + vid_min;
            }

            time_string += vid_min + ":";
        }
        else {
            // A missing minute part still takes a 00 slot so the seconds stay last, as in PT1H5S
            // giving 01:00:05.
            time_string += "00:";
        }

        if (video_seconds) {
            String vid_sec;

            // Seconds start after the nearest earlier designator present: M first, then H, then T.
            if (video_minutes) {
                vid_sec = duration.substring(duration.indexOf("M") + 1, duration.indexOf("S"));
            }
            else if (video_hour) {
                vid_sec = duration.substring(duration.indexOf("H") + 1, duration.indexOf("S"));
            }
            else {
                vid_sec = duration.substring(duration.indexOf("T") + 1, duration.indexOf("S"));
            }

            if (vid_sec.length() == 1) {
                vid_sec = "0" + vid_sec;
            }

            time_string += vid_sec;
        }
        else {
            time_string += "00";
        }

        return TimeUtils.parseDuration(time_string);
    }

	/**
	 * Keeps the first ten characters of the timestamp, the date part of strings such as those
	 * DateTime.toString produces, and rewrites them with the two patterns below. Empty input, or
	 * input of four characters or fewer, yields the literal Unkown; a parse failure yields an
	 * empty string.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final String formatDate(String d) {

		String newDate = "";

		if (!TextUtils.isEmpty(d) && d.length() > 4) {
			d = d.substring(0, 10);

			SimpleDateFormat oldSdf = new SimpleDateFormat("yyyy-mm-dd");
			SimpleDateFormat newSdf = new SimpleDateFormat("mm-dd-yyyy");

			try {
				newDate = newSdf.format(oldSdf.parse(d));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			newDate = "Unkown";
		}

		return newDate;
	}

	/**
	 * Comment paging keeps its own request and token, so loading comments does not disturb the
	 * video and playlist paging state.
	 */
	private YouTube.CommentThreads.List commentThreadsRequest;
	private String nextCommentPageToken = "";
	/**
	 * Number of comment threads requested per page.
	 */
	public final long pageSize = 25;

	/**
	 * Loads the newest comment threads of a video, pageSize at a time, as plain text, and stores
	 * request and token for loadNextComments. Each thread contributes only its top-level comment;
	 * replies are not read. String.valueOf turns an absent author image, text or name into the
	 * text null. Only IOException is caught.
	 */
	public ArrayList<YoutubeComment> getVideoComments(String video,String ApiKey){

		ArrayList<YoutubeComment> videoComments = new ArrayList<>();

		initService();

		try {
			commentThreadsRequest =  youtubeService.commentThreads().list("snippet")
					.setVideoId(video)
					.setTextFormat("plainText")
					.setOrder("time")
					.setMaxResults(pageSize)
					.setKey(ApiKey);

			CommentThreadListResponse result = commentThreadsRequest.execute();

			nextCommentPageToken = result.getNextPageToken();

			List<CommentThread> comments = result.getItems();

			// An empty page only prints a message; the returned list stays empty.
			if (comments.isEmpty()) {
				System.out.println("Can't get video comments.");
			} else {
				for (CommentThread thread : comments) {

					CommentSnippet snippet = thread.getSnippet().getTopLevelComment().getSnippet();

					YoutubeComment comment = new YoutubeComment();
					comment.setAuthorImageUrl(String.valueOf(snippet.getAuthorProfileImageUrl()));
					comment.setComment(String.valueOf(snippet.getTextDisplay()));
					comment.setUserName(String.valueOf(snippet.getAuthorDisplayName()));
					// publishedAt is kept in the string form DateTime.toString gives, not run
					// through formatDate.
					comment.setPublishedDate(snippet.getPublishedAt().toString());
					videoComments.add(comment);
				}
			}
		} catch (IOException e) {

			e.printStackTrace();
		}

		return videoComments;
	}

	/**
	 * Continues the comments opened by getVideoComments, which assigns commentThreadsRequest; a
	 * null token means the last page was already reached and yields an empty list.
	 */
	public ArrayList<YoutubeComment> loadNextComments(){

		ArrayList<YoutubeComment> videoComments = new ArrayList<>();

		try {
			if (nextCommentPageToken == null) return videoComments;
			commentThreadsRequest.setPageToken(nextCommentPageToken);

			CommentThreadListResponse result = commentThreadsRequest.execute();

			nextCommentPageToken = result.getNextPageToken();

			List<CommentThread> comments = result.getItems();

			if (comments.isEmpty()) {
				System.out.println("Can't get video comments.");
			} else {
				for (CommentThread thread : comments) {

					CommentSnippet snippet = thread.getSnippet().getTopLevelComment().getSnippet();

					YoutubeComment comment = new YoutubeComment();
					comment.setAuthorImageUrl(String.valueOf(snippet.getAuthorProfileImageUrl()));
					comment.setComment(String.valueOf(snippet.getTextDisplay()));
					comment.setUserName(String.valueOf(snippet.getAuthorDisplayName()));
					comment.setPublishedDate(snippet.getPublishedAt().toString());
					videoComments.add(comment);
				}
			}
		} catch (IOException e) {

			e.printStackTrace();
		}

		return videoComments;
	}

	/**
	 * Quality tiers attached to the links getStreamUrls returns.
	 */
	public enum Quality { High, Medium, Low }

    /**
     * Resolves stream links for a video. It fetches a page whose address is built from a template
     * decoded by AppUtils.decodeBase64Alt and the video id, cuts out the text after streamMapKey,
     * posts it as the form field content to a link service, and reads hd and sd URLs from the JSON
     * reply. When the page lacks the key, the same steps run on text from the configured
     * video-info URL and a second service URL. The list comes back empty or with High, Medium and
     * Low, Medium and Low both using sd.
     */
    public static List<VideoStreamLink> getStreamUrls(Context context,String videoId, String streamMapKey) {

        AppSettings appSettings = new AppSettings(context);

        List<VideoStreamLink> links = new ArrayList<>();

        try {

            String pageHTML = HttpUtils.fetchText(String.format(AppUtils.decodeBase64Alt("aHR0cDovL3d3dy55b3V0dWJlLmNvbS93YXRjaDWa8S92PSVz"),videoId));

            String info="";

            if (pageHTML.contains(streamMapKey)) {

                // Skips the key plus four more characters and keeps everything after them; the
                // next line trims the end.
                info = pageHTML.substring(pageHTML.indexOf(streamMapKey) + streamMapKey.length() + 4);

                // Cuts the value at the first quote-comma pair; a match at position 0, or no
                // match, leaves the whole remainder.
                if (info.indexOf("\",")>0)info=info.substring(0,info.indexOf("\","));

                List<NameValuePair> params = new ArrayList<>();

                params.add(new BasicNameValuePair("content", info));

                String data=HttpUtils.postForm(ApiUrls.linkMp4Url, params);

                if (!TextUtils.isEmpty(data)){

                    JSONObject json=new JSONObject(data);

                    String hd = json.getString("hd");
                    String sd = json.getString("sd");

                    // Values shorter than eight characters are treated as absent and replaced by
                    // an empty string.
                    if (hd.length()<8) hd="";
                    if (sd.length()<8) sd="";

                    links.add(new VideoStreamLink(Quality.High, hd));
                    links.add(new VideoStreamLink(Quality.Medium, sd));
                    links.add(new VideoStreamLink(Quality.Low, sd));
                }
            }
            else {
                // Fallback source: the configured video-info URL with the id appended.
                info = HttpUtils.fetchText(appSettings.getVideoInfoUrl() + videoId);
                info = info.substring(info.indexOf(streamMapKey) + streamMapKey.length() + 4);

                if (info.indexOf("\",") > 0) info = info.substring(0, info.indexOf("\","));

                List<NameValuePair> params = new ArrayList<NameValuePair>();

                params.add(new BasicNameValuePair("content", info));

                // Same parsing as the page branch, but posted to the info-specific service URL.
                String data = HttpUtils.postForm(ApiUrls.linkMp4InfoUrl, params);

                if (!TextUtils.isEmpty(data)) {

                    JSONObject json = new JSONObject(data);

                    String hd = json.getString("hd");
                    String sd = json.getString("sd");

                    if (hd.length() < 8) hd = "";
                    if (sd.length() < 8) sd = "";

                    links.add(new VideoStreamLink(Quality.High, hd));
                    links.add(new VideoStreamLink(Quality.Medium, sd));
                    links.add(new VideoStreamLink(Quality.Low, sd));
                }
            }

        } catch (Exception e) {

         	// A network or JSON failure, including a missing hd or sd key, leaves the list empty,
         	// because links are added only after both values have been read.
         	e.printStackTrace();
        }


        return links ;
    }

	/**
	 * Looks for <id>.mp4 in the PlayCacher folder on external storage and records the result on
	 * the object: the path and download state 1 when the file exists, an empty path and state 0
	 * otherwise. Returns whether the file was found.
	 */
	public static boolean checkLocalCopy(VideoObject videoObject) {

		boolean downloaded = true;

		File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PlayCacher/");

		String videoPath = folder.getAbsolutePath()+"/"+videoObject.getVideoId()+".mp4";

		if (new File(videoPath).exists()) {
			videoObject.setLocalPath(videoPath);
			videoObject.setDownloadState(1);
		}else {
			downloaded = false;
			videoObject.setLocalPath("");
			videoObject.setDownloadState(0);
		}

		return downloaded;
	}

    /**
     * First page of videos related to videoId, enriched through fetchVideoDetails. It shares
     * searchRequest and nextPageToken with keyword search, so afterwards loadNextRelatedPage,
     * loadNextSearchPage and loadMoreSearchResults all continue this related list.
     */
    public ArrayList<VideoObject> getRelatedVideos(String ApiKey, String videoId) {

        ArrayList<VideoObject> videoList = new ArrayList<>();

        // Reset before the request so a failed call does not leave the previous list's total.
        totalResults = 0;

        initService();

        try {

            searchRequest = youtubeService.search().list("id,snippet");

            searchRequest.setKey(ApiKey);

            searchRequest.setRelatedToVideoId(videoId);
            searchRequest.setType("video");

            searchRequest.setFields("pageInfo,nextPageToken,items(id,snippet)");

            searchRequest.setMaxResults(20L);

            SearchListResponse response = searchRequest.execute();

            nextPageToken = response.getNextPageToken();

            totalResults = response.getPageInfo().getTotalResults();

            List<SearchResult> search_list = response.getItems();

            if (search_list != null ) {

                for (SearchResult youtubeItem : search_list) {

                    ResourceId resource = youtubeItem.getId();
                    if (resource.getKind().equals("youtube#video")) {

                        VideoObject video = new VideoObject();

                        video.setVideoId(resource.getVideoId());
                        video.setTitle(youtubeItem.getSnippet().getTitle());
                        videoList.add(video);
                    }
                }
            }
            videoList = fetchVideoDetails(videoList, ApiKey);

            // Inside the try, so resultCount changes only when the whole call succeeds.
            setResultCount(videoList.size());

        } catch (GoogleJsonResponseException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        } catch (Throwable t) {

            t.printStackTrace();
        }

        return videoList;
    }

    /**
     * Same steps as loadNextSearchPage: it re-executes the last search-type request, expected here
     * to come from getRelatedVideos, and needs that request to exist.
     */
    public ArrayList<VideoObject> loadNextRelatedPage(String ApiKey) {

        ArrayList<VideoObject> videoList = new ArrayList<>();

        if (nextPageToken == null) return videoList;
        searchRequest.setPageToken(nextPageToken);

        try {

            SearchListResponse response = searchRequest.execute();

            nextPageToken = response.getNextPageToken();

            List<SearchResult> search_list = response.getItems();

            if (search_list != null) {

                for (SearchResult youtubeItem : search_list) {

                    ResourceId resource = youtubeItem.getId();

                    if (resource.getKind().equals("youtube#video")) {

                        VideoObject video = new VideoObject();

                        video.setVideoId(resource.getVideoId());

                        video.setTitle(youtubeItem.getSnippet().getTitle());

                        videoList.add(video);
                    }
                }
            }

            videoList = fetchVideoDetails(videoList, ApiKey);

            setResultCount(videoList.size());

        } catch (IOException e) {
            e.printStackTrace();
        }

        return videoList;
    }

	/**
	 * Adds description, channel name, publish time, like and dislike counts to an existing
	 * VideoObject, then makes a channels-list call for subscriber count and channel thumbnail and
	 * a videoCategories-list call for the category title. Every call loads its key from
	 * ApiKeyProvider with the context passed in. The same object is returned, updated as far as
	 * the calls got.
	 */
	public VideoObject fetchVideoInfo(Context context, VideoObject videoObject){

		try {

			initService();

			YouTube.Videos.List videoRequest = youtubeService.videos().list("id,snippet,statistics");

			videoRequest.setKey(ApiKeyProvider.loadApiKey(context));

			videoRequest.setId(videoObject.getVideoId());

			// The id is already on the object, so the mask keeps only snippet and statistics.
			videoRequest.setFields("items(snippet,statistics)");

			videoRequest.setMaxResults(20L);

			VideoListResponse videoResponse = videoRequest.execute();

			List<Video> videoResultList = videoResponse.getItems();

			if (videoResultList != null && videoResultList.size()>0) {

				Video mVideo = videoResultList.get(0);

				try {
					videoObject.setDescription(mVideo.getSnippet().getDescription());
				}catch (Exception ex){ex.printStackTrace();}

				try {
					videoObject.setChannelName(mVideo.getSnippet().getChannelTitle());
				}catch (Exception ex){ex.printStackTrace();}

				try {
					videoObject.setPublishedAt(mVideo.getSnippet().getPublishedAt().toString());
				}catch (Exception ex){ex.printStackTrace();}

				try {
					videoObject.setLikeCount(mVideo.getStatistics().getLikeCount().longValue());
				}catch (Exception ex){ex.printStackTrace();}

				try {
					videoObject.setDislikeCount(mVideo.getStatistics().getDislikeCount().longValue());
				}catch (Exception ex){ex.printStackTrace();}


				// Runs outside the per-field guards, so a failure here also skips the category
				// lookup and ends in the outer handlers.
				ChannelListResponse channelResponse = youtubeService.channels().list("snippet,statistics")
						.setId(mVideo.getSnippet().getChannelId())
						.setKey(ApiKeyProvider.loadApiKey(context)).execute();

				if (channelResponse!=null && channelResponse.getItems()!=null && channelResponse.getItems().size()>0){

					Channel channel = channelResponse.getItems().get(0);

					// Failures for subscriber count and channel thumbnail are swallowed without
					// printing.
					try {
						videoObject.setSubscriberCount(channel.getStatistics().getSubscriberCount().longValue());
					}catch (Exception ex){}

					try {
						videoObject.setChannelThumbnailUrl(channel.getSnippet().getThumbnails().getHigh().getUrl());
					}catch (Exception ex){}
				}

				VideoCategoryListResponse categoryResponse = youtubeService.videoCategories().list("snippet")
						.setId(mVideo.getSnippet().getCategoryId())
						.setKey(ApiKeyProvider.loadApiKey(context)).execute();

				if (categoryResponse!=null){
					try {
						// Takes the first returned category; an empty items list throws here and
						// leaves the category unset.
						videoObject.setCategory(categoryResponse.getItems().get(0).getSnippet().getTitle());
					}catch (Exception ex){
						ex.printStackTrace();
					}
				}
			}
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return videoObject;
	}

	/**
	 * Same paging as loadNextSearchPage, except that resultCount is not updated.
	 */
	public ArrayList<VideoObject> loadMoreSearchResults(String ApiKey) {

		ArrayList<VideoObject> videoList = new ArrayList<>();

		if (nextPageToken == null) return videoList;
		searchRequest.setPageToken(nextPageToken);

		try {

			SearchListResponse response = searchRequest.execute();

			nextPageToken = response.getNextPageToken();

			List<SearchResult> search_list = response.getItems();

			if (search_list != null) {

				for (SearchResult youtubeItem : search_list) {

					ResourceId resource = youtubeItem.getId();

					if (resource.getKind().equals("youtube#video")) {

						VideoObject video = new VideoObject();

						video.setVideoId(resource.getVideoId());

						video.setTitle(youtubeItem.getSnippet().getTitle());

						videoList.add(video);
					}
				}
			}

			videoList = fetchVideoDetails(videoList, ApiKey);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return videoList;
	}

    /**
     * First page of videos with no query text, loaded with the key from ApiKeyProvider. It stores
     * searchRequest and the token like the other search-type loaders, so the search pagers
     * continue it; resultCount is not updated.
     */
    public ArrayList<VideoObject> searchByCategory(String categoryId) {

        ArrayList<VideoObject> videoList = new ArrayList<>();

        initService();

        try {

            searchRequest = youtubeService.search().list("snippet");

            searchRequest.setKey(ApiKeyProvider.loadApiKey(context));

            searchRequest.setType("video");

            searchRequest.setFields("pageInfo,nextPageToken,items(id,snippet)");

            searchRequest.setMaxResults(20L);

            // An empty id or 0 means no category filter is sent.
            if (!TextUtils.isEmpty(categoryId) && !categoryId.equals("0"))
                searchRequest.setVideoCategoryId(categoryId);

            SearchListResponse response = searchRequest.execute();

            nextPageToken = response.getNextPageToken();

            totalResults = response.getPageInfo().getTotalResults();

            List<SearchResult> search_list = response.getItems();

            if (search_list != null) {

                for (SearchResult youtubeItem : search_list) {

                    ResourceId resource = youtubeItem.getId();

                    if (resource.getKind().equals("youtube#video")) {

                        VideoObject video = new VideoObject();

                        video.setVideoId(resource.getVideoId());

                        video.setTitle(youtubeItem.getSnippet().getTitle());
                        videoList.add(video);
                    }
                }
            }

            videoList = fetchVideoDetails(videoList, ApiKeyProvider.loadApiKey(context));
        } catch (GoogleJsonResponseException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        } catch (Throwable t) {

            t.printStackTrace();
        }

        return videoList;
    }

    /**
     * Finds the channel ids listed in one section of a fixed channel, then loads details for those
     * channels. Two channelSections calls are needed: the first, with snippet, finds the section
     * id by type and title, and the second, with contentDetails for that id, reads the section's
     * channel list. If no section matches or an IOException occurs, the id list stays empty before
     * the batch step.
     */
    public ArrayList<ChannelItem> getMusicGenreChannels() {

        initService();

        List<String> channels = new ArrayList<>();

        String section=null;

        try {

            channelSectionsRequest = youtubeService.channelSections().list("snippet");

            channelSectionsRequest.setKey(ApiKeyProvider.loadApiKey(context));

            channelSectionsRequest.setChannelId("UC-9-kyTW8ZkZNDHQJ6FgpwQ");

            List<ChannelSection> sectionList = channelSectionsRequest.execute().getItems();

            if (sectionList.size()>0){

                for (int i=0;i<sectionList.size();i++){

                    // Type and title must match exactly, case included; the first matching section
                    // wins.
                    if (sectionList.get(i).getSnippet().getType().equals("multipleChannels")
                            && sectionList.get(i).getSnippet().getTitle().equals("Music Genres")){

                        section = sectionList.get(i).getId();
                        break;
                    }

                }
            }

            // Skips the second request when no section matched.
            if (!TextUtils.isEmpty(section)){

                channelSectionsRequest = youtubeService.channelSections().list("contentDetails");

                channelSectionsRequest.setKey(ApiKeyProvider.loadApiKey(context));

                channelSectionsRequest.setId(section);

                List<ChannelSection> sectionContentList = channelSectionsRequest.execute().getItems();

                if (sectionContentList.size()>0) {

                    // Only the first returned section is read, since the request named a single
                    // id.
                    channels = sectionContentList.get(0).getContentDetails().getChannels();
                }
            }

        } catch (IOException e) {

            e.printStackTrace();
        }

        return getChannelsInBatches(channels);
    }

    /**
     * Splits the ids into chunks of at most 30, fetches each chunk with fetchChannelBatch and
     * appends the results in chunk order. Lists of 30 or fewer go out as a single batch.
     */
    public ArrayList<ChannelItem> getChannelsInBatches(List<String> channelIds){

        ArrayList<ChannelItem> channelsList = new ArrayList<>();

        if (channelIds.size() > 30) {

            // Ceiling of size/30: for 65 ids, 65/30 is 2, and 60 is below 65 so it becomes 3,
            // giving chunks over indexes 0-29, 30-59 and 60-64.
            int totalLoads = channelIds.size() / 30;
            if ((30 * totalLoads) < channelIds.size())
                totalLoads += 1;

            int count = 0;
            for (int i = 1; i <= totalLoads; i++) {

                ArrayList<String> idsChunk = new ArrayList<>();
                // count carries over from chunk to chunk; each pass adds ids until the chunk bound
                // 30*i or the end of the list.
                do {

                    idsChunk.add(channelIds.get(count));
                    count++;

                } while (count < (30 * i) && count < channelIds.size());
                channelsList.addAll(fetchChannelBatch(idsChunk));
            }

        } else {
            channelsList = fetchChannelBatch(channelIds);
        }

        return channelsList;
    }

    /**
     * Loads id, title and thumbnail for the given channel ids in one channels-list call, joining
     * the ids with commas plus a trailing one. Returns one ChannelItem per channel the API
     * returns; failures are printed and the items built so far are returned.
     */
    public ArrayList<ChannelItem> fetchChannelBatch(List<String> channelIds){

        ArrayList<ChannelItem> channelsList = new ArrayList<>();

        try {

            initService();

            YouTube.Channels.List channelRequest = youtubeService.channels().list("id,snippet,statistics,contentDetails");

            channelRequest.setKey(ApiKeyProvider.loadApiKey(context));

            String ids = "";

            for (int k=0;k<channelIds.size();k++){

                ids += channelIds.get(k)+",";
            }

            channelRequest.setId(ids);

            channelRequest.setFields("items(id,snippet,statistics,contentDetails)");

            channelRequest.setMaxResults(20L);

            ChannelListResponse channelResponse = channelRequest.execute();

            List<Channel> channelResultList = channelResponse.getItems();

            if (channelResultList != null && channelResultList.size()>0) {

                for (int i = 0; i < channelResultList.size(); i++) {

                    Channel mchannel = channelResultList.get(i);

                    ChannelItem channelItem = new ChannelItem();
                    try {
                        // Prefers the medium thumbnail and falls back to the default size; if both
                        // are missing, the exception leaves this catch and the outer handler ends
                        // the loop.
                        channelItem.setChannelImage(mchannel.getSnippet().getThumbnails().getMedium().getUrl());
                    }catch (Exception ex){
                        channelItem.setChannelImage(mchannel.getSnippet().getThumbnails().getDefault().getUrl());
                        ex.printStackTrace();
                    }

                    try {
                        channelItem.setChannelId(mchannel.getId());
                    }catch (Exception ex){ex.printStackTrace();}

                    try {
                        channelItem.setChannelName(mchannel.getSnippet().getTitle());
                    }catch (Exception ex){ex.printStackTrace();}

                    channelsList.add(channelItem);
                }
            }

        } catch (GoogleJsonResponseException e) {
            System.err.println("There was a service error: " + e.getDetails().getCode() + " : "+ e.getDetails().getMessage());
        } catch (IOException e) {
            System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return channelsList;
    }
}
