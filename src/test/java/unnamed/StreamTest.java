/*
 * Runs Robolectric tests of YouTubeRepository and AppUtils.fetchStreamUrls, rebuilding the
 * application context, repository and API key before each test, after Host.youtube() is called.
 * One test fills a VideoObject's stream links through the links helper and checks the itag 22
 * high-quality and itag 18 low-quality URLs, or empty strings for an id that is not known. Another
 * reads each kind of list from its first page and then calls its next-page method, which must give
 * an empty list once the last page has been read. The last test shows that each repository
 * instance keeps its own paging state, by setting its nextPageToken field through reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gartevo.player3.Host;
import com.gartevo.player3.object.VideoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** What YouTubeRepository reads from YouTube (the stand-in): the stream links a video plays from, and the pages of a list. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    private Context context;
    private YouTubeRepository repository;
    /**
     * Read once in setUp and passed to each repository call that takes a key; searchByCategory and
     * loadNextComments take none.
     */
    private String key;

    @Before
    public void setUp() throws Exception {
        Host.youtube();
        context = RuntimeEnvironment.getApplication();
        repository = new YouTubeRepository(context);
        key = ApiKeyProvider.loadApiKey(context);
    }

    /**
     * Builds a VideoObject with only its id set, lets fetchStreamUrls write both links into it,
     * and returns that same object.
     */
    private VideoObject links(String id) {
        VideoObject video = new VideoObject();
        video.setVideoId(id);
        AppUtils.fetchStreamUrls(context, video);
        return video;
    }

    @Test
    public void streamLinksComeFromTheWatchPageOrTheVideoInfo() {
        VideoObject pop = links("vidPop00001");
        assertTrue(pop.getHighQualityUrl(), pop.getHighQualityUrl().contains("/videoplayback?id=vidPop00001&itag=22&"));
        // the player starts only on a link that holds a signature
        assertTrue(pop.getHighQualityUrl().contains("&signature="));
        assertTrue(pop.getLowQualityUrl(), pop.getLowQualityUrl().contains("/videoplayback?id=vidPop00001&itag=18&"));

        // an age-restricted video has no stream map on its watch page: get_video_info has it
        VideoObject restricted = links("vidRock0002");
        assertTrue(restricted.getHighQualityUrl(), restricted.getHighQualityUrl().contains("?id=vidRock0002&itag=22&"));
        assertTrue(restricted.getLowQualityUrl().contains("?id=vidRock0002&itag=18&"));

        VideoObject unknown = links("vidNone0000");
        // An unknown id leaves both links as empty strings rather than null.
        assertEquals("", unknown.getHighQualityUrl());
        assertEquals("", unknown.getLowQualityUrl());
    }

    @Test
    public void listsArePagedAndEndWithoutRepeatingTheFirstPage() {
        // the app asks for 20 a page: the whole catalogue (12) is one page
        List<VideoObject> found = repository.searchVideos("", key, 0);
        assertEquals(12, found.size());
        assertEquals(12, repository.getTotalResults());
        VideoObject pop = found.get(0);
        assertEquals("vidPop00001", pop.getVideoId());
        assertEquals("Summer Lights - Official Video", pop.getTitle());
        assertEquals("Pop Music", pop.getChannelTitle());
        assertTrue(pop.getThumbnailUrl().endsWith("/thumb/vidPop00001/medium.png"));
        assertEquals(222, pop.getDuration());
        assertEquals(1520000, pop.getViewCount());
        // A single page leaves no next page to read, so both next-page calls give empty lists
        // instead of reading the first page again.
        assertEquals(0, repository.loadNextSearchPage(key).size());
        assertEquals(0, repository.loadMoreSearchResults(key).size());

        assertEquals(9, repository.getRelatedVideos(key, "vidPop00001").size());
        assertEquals(0, repository.loadNextRelatedPage(key).size());

        List<VideoObject> items = repository.getPlaylistVideos("PLjazzEssentials", key);
        assertEquals("vidJazz0002", items.get(0).getVideoId());
        assertEquals(4, items.size());
        assertEquals(0, repository.loadNextPlaylistPage(key).size());

        assertEquals(3, repository.getChannelPlaylists("UC-jazz-genre-channel-03", key).size());
        assertEquals(0, repository.loadNextPlaylistsPage(key).size());

        // comments come 25 a page: vidPop00001 has 27
        assertEquals(25, repository.getVideoComments("vidPop00001", key).size());
        // 25 + 2 = 27: the second call returns the remaining two comments and a third gets
        // nothing, using only the state left by getVideoComments.
        assertEquals(2, repository.loadNextComments().size());
        assertEquals(0, repository.loadNextComments().size());
    }

    @Test
    public void eachScreenPagesItsOwnSearch() {
        YouTubeRepository category = repository; // the Category tab's
        assertEquals(9, category.searchByCategory("10").size());
        // A second repository's search for "zzzz" finds nothing, and it must not change the
        // category repository's paging state.
        assertEquals(0, new YouTubeRepository(context).searchVideos("zzzz", key, 0).size()); // the search screen's
        // Sets the private nextPageToken by reflection so that loadMoreSearchResults continues the
        // category search from "5"; renaming that field breaks this test.
        ReflectionHelpers.setField(category, "nextPageToken", "5"); // as a longer category would have
        StringBuilder next = new StringBuilder();
        for (VideoObject video : category.loadMoreSearchResults(key)) {
            next.append(video.getVideoId()).append(' ');
        }
        // The "zzzz" query matched nothing, so these four ids can only come from the category
        // search that this repository keeps paging.
        assertEquals("vidRock0004 vidJazz0001 vidJazz0002 vidJazz0004 ", next.toString());
    }
}
