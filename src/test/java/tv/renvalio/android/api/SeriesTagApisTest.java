/*
 * Checks the series-tag APIs against PortalServer's data, reading results back through the same
 * APIs. rows() turns each answer into "series tag votes" strings, so whole lists, order included,
 * are compared at once. votes() reads a single count through SeriesSeriesTagIndexApi, so the vote
 * tests check the stored state, not just the success flag.
 */
package tv.renvalio.android.api;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.AppTestSupport;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.renvalio.android.api.ApiUtilsTest.call;

/** The series-tag calls (lists, votes) and unfollow, each answered by the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SeriesTagApisTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcessWithPortal();
    }

    /** "seriesId tagId votes" of each. */
    private static List<String> rows(SeriesTag[] sts) {
        List<String> out = new ArrayList<String>();
        for (SeriesTag st : sts) {
            // Every item must carry its series and its tag; a missing one fails the test with
            // NullPointerException.
            out.add(st.getSeries().getId() + " " + st.getTag().getId() + " " + st.getVoteCount());
        }
        return out;
    }

    private static Integer votes(String seriesId, String tagId) {
        // Offset 0 and limit 50 are taken to cover every tag of the series; a tag beyond them
        // would read as null, the same as a tag the series lacks.
        for (SeriesTag st : call(new SeriesSeriesTagIndexApi(seriesId, 0, 50)).getData()) {
            if (st.getTag().getId().equals(tagId)) {
                return st.getVoteCount();
            }
        }
        return null;
    }

    @Test
    public void seriesTagsOfATagInTheCategoriesAsked() {
        SeriesTagApi api = new SeriesTagApi("tag-genre-suspense");
        assertEquals(List.of("series-movie-1 tag-genre-suspense 25", "series-us-1 tag-genre-suspense 10"),
                rows(call(api).getData()));
        // The same api object is reused with a category added, and only the series in 电视剧 remains.
        api.setSeriesCategories("电视剧");
        assertEquals(List.of("series-us-1 tag-genre-suspense 10"), rows(call(api).getData()));

        // Categories can be given as tag ids (tag-cat-tv) or as names (电影), as the two calls here
        // show.
        assertEquals(List.of("series-tv-4 tag-genre-comedy 20"), rows(call(
                new SeriesTagIndexApi("tag-genre-comedy", new String[] {"tag-cat-tv"}, 1)).getData()));
        assertEquals(List.of("series-movie-2 tag-genre-romance 15"), rows(call(
                new SeriesTagIndexApi("tag-genre-romance", new String[] {"电影"})).getData()));
    }

    @Test
    public void seriesShowGivesItsSeriesTagsOfTheTypesAsked() {
        // Without setSeriesTagsT the answer has no seriesTags at all: null, not an empty list.
        assertNull(call(new SeriesShowApi("series-movie-1")).getData().getSeriesTags());
        SeriesShowApi api = new SeriesShowApi("series-movie-1");
        api.setSeriesTagsT(new int[] {3, 7});
        api.setSeriesTagsLimit(2);
        // With types and a limit set, exactly two rows come back, the higher vote count first (30,
        // then 21).
        assertEquals(List.of("series-movie-1 tag-actor-3 30", "series-movie-1 tag-actor-4 21"),
                rows(call(api).getData().getSeriesTags().toArray(new SeriesTag[0])));
    }

    @Test
    public void seriesTagsOfASeriesByStatus() {
        SeriesSeriesTagIndexApi api = new SeriesSeriesTagIndexApi("series-movie-1", 0, 2);
        // Offset 0 and limit 2 give the first two rows, in descending vote order (40, then 38).
        assertEquals(List.of("series-movie-1 tag-area-kr 40", "series-movie-1 tag-cat-movie 38"),
                rows(call(api).getData()));
        api = new SeriesSeriesTagIndexApi();
        api.setSeriesId("series-movie-1");
        // Statuses are passed as a string, here the single value STATUS_INREVIEW; only the row
        // under review comes back, with that status read back into the object.
        api.setStatuses(String.valueOf(SeriesSeriesTagIndexApi.STATUS_INREVIEW));
        SeriesTag[] inReview = call(api).getData();
        assertEquals(List.of("series-movie-1 tag-comment-1 2"), rows(inReview));
        assertEquals(Integer.valueOf(SeriesSeriesTagIndexApi.STATUS_INREVIEW), inReview[0].getStatus());
    }

    @Test
    public void voteAddsToTheCountAndUnvoteTakesItAway() {
        assertTrue(call(new SeriesTagVoteApi("series-movie-3", "tag-genre-family")).isSucceeded());
        // One vote brings the count to 5, so it was 4 before.
        assertEquals(Integer.valueOf(5), votes("series-movie-3", "tag-genre-family"));
        assertTrue(call(new SeriesTagUnvoteApi("series-movie-3", "tag-genre-family")).isSucceeded());
        assertTrue(call(new SeriesTagUnvoteApi("series-movie-3", "tag-genre-family")).isSucceeded());
        // Two unvotes after one vote give 5 − 2 = 3: the second unvote still takes one away and
        // ends below the starting 4.
        assertEquals(Integer.valueOf(3), votes("series-movie-3", "tag-genre-family"));
    }

    @Test
    public void voteByNameAddsTheTagToTheSeries() {
        // A known tag name (喜剧) is joined to its existing id, tag-genre-comedy, while an unknown
        // name (温情) makes a new tag, whose id is found through PortalServer.tagId.
        assertTrue(call(new SeriesTagNameVoteApi("series-movie-3", "喜剧", 11)).isSucceeded());
        assertEquals(Integer.valueOf(1), votes("series-movie-3", "tag-genre-comedy"));
        assertTrue(call(new SeriesTagNameVoteApi("series-movie-3", "温情", 9)).isSucceeded());
        assertEquals(Integer.valueOf(1), votes("series-movie-3", PortalServer.tagId("温情")));
    }

    @Test
    public void unfollowEndsTheFollowAWatchMade() {
        // Watching a video of series-movie-2 creates a follow, which SeriesShowApi reports as
        // followActivity; unfollow then clears it to null.
        call(new VideoWatchApi("v-movie-2-ferry"));
        assertNotNull(call(new SeriesShowApi("series-movie-2")).getData().getFollowActivity());
        assertTrue(call(new SeriesUnfollowApi("series-movie-2")).isSucceeded());
        assertNull(call(new SeriesShowApi("series-movie-2")).getData().getFollowActivity());
    }
}
