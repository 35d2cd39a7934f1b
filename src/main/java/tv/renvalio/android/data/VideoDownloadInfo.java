/*
 * Tracks one video download that may come in several sections. The pointer field is the index of
 * the section now in progress: setTotalSize records that section's size and estimates the whole,
 * setDownloadSize adds the finished sections to the current section's bytes, and addUrlElement
 * stores that section's URL. setSectionCount must run before the size setters, because it
 * allocates the per-section size array, and getUrls must run before addUrlElement, because it
 * builds the URL array. moveForward advances to the next section.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;

public class VideoDownloadInfo extends Entity {
  private static final long serialVersionUID = 1L;
  
  public static final int MOVIE = 1;
  public static final int VARIETY = 2;
  public static final int TV = 3;

  private String videoId;
  private int sectionCount;
  private long[] virtualSize; // 各个分卷大小
  private String url;
  private String[] urls; // all urls
  private int pointer; // 使用urls，片段使用的是第几个地址
  private int state;
  private String title;
  private String image;
  private String seriesId;
  private String seriesName;
  private String varietyName;
  private int number;
  private long downloadSize;
  private long totalSize;
  /**
   * getTitle and equals branch on this value, so a task with no type set is titled and matched as
   * TV.
   */
  private int type = TV; // default is tv
  private String webUrl;

  @Override
  public ContentValues toContentValues() {
    return null;
  }
  
  /**
   * Two tasks match on equal videoId, or else (but for variety sets, all numbered 0) on the same
   * seriesName and number. The argument's videoId must be non-null, and when ids differ its
   * seriesName must be non-null too, or this throws.
   */
  @Override
  public boolean equals(Object o) {
    boolean equal = false;
    if (o != null) {
      if (this == o) {
        equal = true;
      }
      else if (o.getClass() == this.getClass()) {
        VideoDownloadInfo other = (VideoDownloadInfo) o;
        if (other.getVideoId().equals(getVideoId())) {
          equal = true;
        }
        else if (getType() != VARIETY && other.getSeriesName().equals(this.getSeriesName()) && other.getNumber() == this.getNumber()) {
          equal = true;
        }
      }
    }
    return equal;
  }

  /**
   * current downloadSize / totalSize
   */
  public int getDownloadPercent() {
    // Multiplies before dividing so the result stays accurate in long arithmetic: 250 of 1000
    // bytes gives 25. A zero total gives 0 instead of dividing by zero.
    return totalSize == 0 ? 0 : (int) (this.downloadSize * 100 / this.totalSize);
  }

  public long getDownloadSize() {
    return downloadSize;
  }

  public String getImage() {
    return image;
  }

  public int getNumber() {
    return number;
  }

  public int getPointer() {
    return pointer;
  }

  public int getSectionCount() {
    return sectionCount;
  }

  public String getSeriesId() {
    return seriesId;
  }

  public String getSeriesName() {
    return seriesName;
  }

  public int getState() {
    return state;
  }

  public String getTitle() {
    // Builds the title once and caches it. seriesName must be non-null here, since new
    // StringBuilder(null) throws. VARIETY appends a space and varietyName, and TV appends the
    // number inside the episode label.
    if (title == null || title == "") {
      StringBuilder sb = new StringBuilder(getSeriesName());
      switch (getType()) {
        case MOVIE: case TV:
          break;
        case VARIETY:
          sb.append(" ").append(getVarietyName());
          break;
      }
      // Only TV gets a number in its title; MOVIE keeps just the series name.
      switch (getType()) {
        case TV:
            sb.append("第").append(getNumber()).append("集");
            break;
      }
      title = sb.toString();
    }
    return title;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public int getType() {
    return type;
  }

  public String getUrl() {
    return url;
  }

  /**
   * URLs of different sections
   */
  public String[] getUrls() {
    // Built lazily and only once, so later changes to url or sectionCount do not resize it. With
    // one section the array holds just url; with 3 sections it is [url, null, null], and
    // addUrlElement fills the other slots.
    if (urls == null) {
      if(sectionCount <= 1) {
        urls = new String[]{url};
      } else {
        urls = new String[sectionCount];
        urls[0] = url;
      }
    }
    return urls;
  }

  public String getVarietyName() {
    return varietyName;
  }

  public String getVideoId() {
    return videoId;
  }

  public String getWebUrl() {
    return webUrl;
  }

  /**
   * Callers must keep pointer below sectionCount, since setTotalSize and addUrlElement index by
   * it.
   */
  public void moveForward() {
    pointer++;
  }

  public synchronized void setDownloadSize(long downloadSize) {
    this.downloadSize = downloadSize;
    // The argument counts only the current section's bytes, so the recorded sizes of the earlier
    // sections are added to it. With pointer 2, virtualSize [100, 200, …] and argument 50, the
    // result is 350.
    for(int i = 0; i < pointer; i++) {
      this.downloadSize += virtualSize[i];
    }
  }

  public void setImage(String image) {
    this.image = image;
  }

  public void setNumber(int number) {
    this.number = number;
  }

  public synchronized void setPointer(int pointer) {
    this.pointer = pointer;
  }

  public void setSectionCount(int sectionCount) {
    this.sectionCount = sectionCount;
    // Always allocates at least one slot and clears any sizes recorded before, so setTotalSize
    // must be called again for each section.
    if(sectionCount <= 1) {
      virtualSize = new long[1];
    } else {
      virtualSize = new long[sectionCount];
    }
  }

  public void setSeriesId(String seriesId) {
    this.seriesId = seriesId;
  }

  public void setSeriesName(String seriesName) {
    this.seriesName = seriesName;
  }

  public synchronized void setState(int state) {
    this.state = state;
  }

  // sections whose size is not known yet are counted with the current section's size
  public synchronized void setTotalSize(long totalSize) {
    if(sectionCount <= 1){
      this.totalSize = totalSize;
    } else {
      // Example: with 3 sections at pointer 0, a size of 100 gives [100, 0, 0] and a total of 300.
      // At pointer 1, a size of 150 gives 100 + 150 + 150 = 400.
      virtualSize[pointer] = totalSize; 
      this.totalSize = 0;
      for(int i = 0; i < sectionCount; i++){
        if(virtualSize[i] == 0)
          this.totalSize += virtualSize[pointer];
        else
          this.totalSize += virtualSize[i];
      }
    }
  }

  public synchronized void setType(int type) {
    this.type = type;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setVarietyName(String varietyName) {
    this.varietyName = varietyName;
  }

  public void setVideoId(String videoId) {
    this.videoId = videoId;
  }

  public void setWebUrl(String webUrl) {
    this.webUrl = webUrl;
  }

  // stores the url of the section at the current pointer
  public synchronized void addUrlElement(String dUrl) {
    // A pointer past the end of the array is ignored without error, while a null array, from
    // getUrls never having run, throws.
    if (pointer < urls.length)
      this.urls[pointer] = dUrl;
  }

  @Override
  public ContentValues toUpdateContentValues() {
    return null;
  }

}
