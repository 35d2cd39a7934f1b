/*
 * Describes one playable piece of a video: its URL, title, which section it is, how many sections
 * there are and its length in seconds. It holds data only, through accessors, and both
 * ContentValues conversions return null.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;

import java.io.Serializable;

public class VideoPlayUrl extends Entity implements Serializable {
    private static final long serialVersionUID = 2L;

    private String url;

    private String title;

    /**
     * Stored on each entry together with sectionCount, so a single entry tells its place in the
     * full set; nothing here checks that section stays within sectionCount.
     */
    private int section;
    
    private int sectionCount;
    
    private int seconds; //片段的时间长度

    @Override
    public ContentValues toContentValues() {
        return null;
    }

    @Override
    public ContentValues toUpdateContentValues() {
        return null;
    }

    public int getSeconds() {
      return seconds;
    }
    
    public int getSection() {
      return section;
    }
    
    public int getSectionCount() {
      return sectionCount;
    }
    
    public String getTitle() {
      return title;
    }

    public String getUrl() {
      return url;
    }

    public void setSeconds(int seconds) {
      this.seconds = seconds;
    }
    
    public void setSection(int section) {
      this.section = section;
    }
    
    public void setSectionCount(int sectionCount) {
      this.sectionCount = sectionCount;
    }
    
    public void setTitle(String title) {
      this.title = title;
    }

    public void setUrl(String url) {
      this.url = url;
    }

}
