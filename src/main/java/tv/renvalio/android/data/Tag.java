/*
 * Holds one tag's data for the data layer: its titles, image, intro, counts, creator, related
 * series and child tags, plus a fixed set of integer type codes. All fields are set and read
 * through plain accessors, and getDisplayedName is the only method with logic, picking which title
 * to show. Both ContentValues conversions return null.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.List;

public class Tag extends Entity {
  private static final long serialVersionUID = 2L;

  /**
   * Codes 0 to 2 cover place tags and codes 3 to 11 below cover series tags; the two groups share
   * one integer space, so a new code must not reuse a value from either group.
   */
  public static final int TYPE_PLACE_C1 = 0;
  public static final int TYPE_PLACE_C2 = 1;
  public static final int TYPE_PLACE_FLAVOR = 2;

  public static final int TYPE_SERIES_ACTOR = 3;
  public static final int TYPE_SERIES_CATEGORY = 4;
  public static final int TYPE_SERIES_CHANNEL = 5;
  public static final int TYPE_SERIES_COMPERE = 6;
  public static final int TYPE_SERIES_DIRECTOR = 7;
  public static final int TYPE_SERIES_ERA = 8;
  public static final int TYPE_SERIES_BRIEF_COMMENT = 9;
  public static final int TYPE_SERIES_AREA = 10;
  public static final int TYPE_SERIES_GENRE = 11;

  /**
   * Preferred over name wherever getDisplayedName is used to show the tag.
   */
  private String defaultTitle;
  private String name;
  private String imageUrl;
  private String intro;
  private Integer voteCount;
  private Integer seriesCount;
  private NestedImage image;
  private User creator;
  private List<String> seriesNames;
  private List<SeriesTag> seriesTags;
  /**
   * Child tags of this tag, held as full Tag objects, so the data can nest tags to any depth.
   */
  private List<Tag> posterityTags;
  /**
   * Kept as its own field rather than read from posterityTags.size(), so it can differ from the
   * number of loaded children and can be null when the list is not.
   */
  private Integer posterityTagCount;
  private Integer t;

  public User getCreator() {
    return creator;
  }

  public String getDefaultTitle() {
    return defaultTitle;
  }

  public String getDisplayedName() {
    // TextUtils.isEmpty treats null and "" the same, so an empty default title falls back to name:
    // defaultTitle "" with name "Drama" gives "Drama". If both are empty, the result is name,
    // which may be null.
    return !TextUtils.isEmpty(getDefaultTitle()) ? getDefaultTitle() : getName();
  }

  public NestedImage getImage() {
    return image;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getIntro() {
    return intro;
  }

  public String getName() {
    return name;
  }

  public Integer getPosterityTagCount() {
    return posterityTagCount;
  }

  public List<Tag> getPosterityTags() {
    return posterityTags;
  }

  public Integer getSeriesCount() {
    return seriesCount;
  }

  public List<String> getSeriesNames() {
    return seriesNames;
  }

  public List<SeriesTag> getSeriesTags() {
    return seriesTags;
  }

  public Integer getT() {
    return t;
  }

  public Integer getVoteCount() {
    return voteCount;
  }

  public void setCreator(User creator) {
    this.creator = creator;
  }

  public void setDefaultTitle(String defaultTitle) {
    this.defaultTitle = defaultTitle;
  }

  public void setImage(NestedImage image) {
    this.image = image;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public void setIntro(String intro) {
    this.intro = intro;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPosterityTagCount(Integer posterityTagCount) {
    this.posterityTagCount = posterityTagCount;
  }

  public void setPosterityTags(List<Tag> posterityTags) {
    this.posterityTags = posterityTags;
  }

  public void setSeriesCount(Integer seriesCount) {
    this.seriesCount = seriesCount;
  }

  public void setSeriesNames(List<String> seriesNames) {
    this.seriesNames = seriesNames;
  }

  public void setSeriesTags(List<SeriesTag> seriesTags) {
    this.seriesTags = seriesTags;
  }

  public void setT(Integer t) {
    this.t = t;
  }

  public void setVoteCount(Integer voteCount) {
    this.voteCount = voteCount;
  }

  /**
   * Returns null, as toUpdateContentValues below does, so a tag yields no row values from either
   * method.
   */
  @Override
  public ContentValues toContentValues() {
    return null;
  }

  @Override
  public ContentValues toUpdateContentValues() {
    return null;
  }

}
