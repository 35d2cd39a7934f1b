/*
 * A Serializable bean with a single url property, set and read through its accessor pair.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * An image embedded in another object, e.g. a series poster. Only the URL is kept.
 */
public class NestedImage implements Serializable {
  private static final long serialVersionUID = 1L;

  private String url;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

}
