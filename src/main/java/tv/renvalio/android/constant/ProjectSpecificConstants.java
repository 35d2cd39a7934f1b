/*
 * A constants holder for what differs per app. The private constructor keeps it from being
 * instantiated.
 */
package tv.renvalio.android.constant;

/**
 * What sets this app apart from its sibling apps built on the same code.
 */
public class ProjectSpecificConstants {

  /**
   * The tag names whose series make this app's catalogue: a Korean-drama app lists the series of
   * the Korean area tag (dramas, and with them Korean movies and variety shows).
   */
  public static final String[] SERIES_TAGS = new String[] {"韩国"};

  private ProjectSpecificConstants() {
  }

}
