/*
 * Exercises the tag API classes against the portal that setUp brings up. Each request goes through
 * ApiUtilsTest.call, and the test reads the typed data from the reply. Search is checked for its
 * keyword, parent, ancestor and posterity filters, and the show, actor, featured and participated
 * calls for paging and field selection. A tag created by PUT must then turn up in both search and
 * participated results, so that test relies on the write reaching the same portal that later reads
 * go to.
 */
package tv.renvalio.android.api;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.AppTestSupport;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.data.Tag;
import tv.renvalio.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.renvalio.android.api.ApiUtilsTest.call;
import static tv.renvalio.android.api.ApiUtilsTest.lastRequest;

/** The tag calls of the library, each answered by the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TagApisTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcessWithPortal();
    }

    /**
     * Maps Tag or SeriesTag elements to their ids in array order, so a list compare checks both
     * membership and order; any other element type fails with a ClassCastException. It takes
     * Object[] so it also accepts a posterity list's toArray.
     */
    private static List<String> ids(Object[] entities) {
        List<String> out = new ArrayList<String>();
        for (Object e : entities) {
            out.add(e instanceof Tag ? ((Tag) e).getId() : ((SeriesTag) e).getId());
        }
        return out;
    }

    @Test
    public void searchFiltersByKeywordTypeParentAndAncestor() {
        // A lowercase keyword matches exactly one actor, whose displayed name joins the native and
        // romanized names.
        Tag[] byKeyword = call(new TagSearchApi("kim")).getData();
        assertEquals(List.of("tag-actor-1"), ids(byKeyword));
        assertEquals("金在允 Kim Jae-yun", byKeyword[0].getDisplayedName());

        // Of the three children ordered romance, comedy, family, the (1, 2) arguments return the
        // last two.
        TagSearchApi children = new TagSearchApi(1, 2);
        children.setT(new int[] {11});
        children.setParentTagIds("tag-cat-tv");
        // With this posterity limit each returned tag carries its child tags and their count;
        // family's single child is the medical genre.
        children.setPosterityTag_limit(-1);
        Tag[] page = call(children).getData();
        // romance 210, comedy 150, family 64: the second page of two.
        assertEquals(List.of("tag-genre-comedy", "tag-genre-family"), ids(page));
        assertEquals(List.of("tag-genre-medical"), ids(page[1].getPosterityTags().toArray()));
        assertEquals(Integer.valueOf(1), page[1].getPosterityTagCount());

        // The ancestor filter reaches grandchildren: medical is not a direct child of the TV
        // category but sits under family, as the posterity list above shows.
        TagSearchApi below = new TagSearchApi("医");
        below.setAncestorTagIds("tag-cat-tv");
        assertEquals(List.of("tag-genre-medical"), ids(call(below).getData()));
    }

    @Test
    public void showGivesTheTagWithItsSeriesOfTheCategories() {
        // The category array narrows the tag's series to that category, leaving one series whose
        // SeriesTag also carries its vote count of 30.
        Tag tag = call(new TagShowApi("tag-actor-3", new String[] {"电影"})).getData();
        assertEquals("李俊浩", tag.getName());
        assertEquals(Integer.valueOf(1), tag.getSeriesCount());
        assertEquals(List.of("雨夜追踪"), tag.getSeriesNames());
        assertEquals("雨夜追踪", tag.getSeriesTags().get(0).getSeries().getName());
        assertEquals(Integer.valueOf(30), tag.getSeriesTags().get(0).getVoteCount());
    }

    @Test
    public void actorsAndFeaturedArePagesOfTags() {
        // With no arguments the actor call returns all six actors, while (1, 2) returns actors 2
        // and 3.
        assertEquals(List.of("tag-actor-2", "tag-actor-3"), ids(call(new TagActorApi(1, 2)).getData()));
        assertEquals(6, call(new TagActorApi()).getData().length);

        TagFeaturedApi featured = new TagFeaturedApi();
        // The key narrows the featured tags to two of the four returned without one.
        featured.setKey("movie");
        assertEquals(List.of("tag-genre-suspense", "tag-genre-action"), ids(call(featured).getData()));
        assertEquals(4, call(new TagFeaturedApi()).getData().length);
    }

    @Test
    public void participatedTagsAreThisDevicesWithTheFieldsAsked() {
        TagParticipatedApi api = new TagParticipatedApi();
        // Only the requested field is filled, so name is set while voteCount stays null; the
        // request path carries this device's id from ApiUtils.getDeviceId.
        api.setFields("name");
        Tag[] tags = call(api).getData();
        assertTrue(lastRequest().contains("/coral_api/device/"
                + ApiUtils.getDeviceId(RuntimeEnvironment.getApplication()) + "/tag/participated?"));
        assertEquals(List.of("tag-genre-romance", "tag-actor-1"), ids(tags));
        assertEquals("爱情", tags[0].getName());
        assertNull(tags[0].getVoteCount());
    }

    @Test
    public void newTagByPutIsThenFoundBySearchAndParticipated() {
        // The PUT sends a parent, a name and an intro, and the test then takes the new id from
        // PortalServer.tagId by that name.
        assertTrue(call(new TagTagNameVoteApi("tag-cat-tv", "宫廷", "宫廷里的故事")).isSucceeded());
        assertTrue(lastRequest().startsWith("PUT "));
        String id = PortalServer.tagId("宫廷");

        TagSearchApi search = new TagSearchApi("宫廷");
        search.setParentTagIds("tag-cat-tv");
        Tag[] found = call(search).getData();
        assertEquals(List.of(id), ids(found));
        assertEquals("宫廷里的故事", found[0].getIntro());
        // The created tag comes back with the intro sent in the PUT and a T of 4.
        assertEquals(Integer.valueOf(4), found[0].getT());
        // A plain participated call, made without setFields, now includes the new id.
        assertTrue(ids(call(new TagParticipatedApi()).getData()).contains(id));
    }
}
