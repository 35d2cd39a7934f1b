/*
 * Serializable so that a list of them can travel in the player's "quality" extra. The player's
 * menu shows each name, and picking one passes its value on.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * One play quality offered by the parse API: a display name and the value sent back as the
 * quality parameter (VideoParsePlayUrlApi.setQuality, VideoLoader.reloadSection).
 */
public class Quality implements Serializable {
  private static final long serialVersionUID = 1L;

  private String name;
  /**
   * This is 0 unless the setter was called.
   */
  private int value;

  public String getName() {
    return name;
  }

  public int getValue() {
    return value;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setValue(int value) {
    this.value = value;
  }

}
