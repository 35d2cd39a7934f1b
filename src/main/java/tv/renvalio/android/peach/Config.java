/*
 * Holds compile-time constants: feature switches, button colour codes, a settings label, and key
 * strings under which values are looked up through the Umeng SDK. Each `UMENG_KEY_*_ORIGINAL`
 * constant holds the same string as its counterpart without the suffix, so either name reads the
 * same remote value.
 */
package tv.renvalio.android.peach;

/**
 * Only static constants; the class is final and declares no instance members.
 */
public final class Config {

  public static final String UMENG_KEY_ABOUT_US_URL_ORIGINAL = "ABOUT_US_URL_ORIGINAL";
  public static final String UMENG_KEY_PLAY_IN_APP_ORIGINAL = "PLAY_IN_APP_ORIGINAL";
  public static final String UMENG_KEY_WEIBO_SHARING_APP_ORIGINAL = "WEIBO_SHARING_APP_ORIGINAL";
  public static final String UMENG_KEY_WEIBO_SHARING_SERIES_ORIGINAL = "WEIBO_SHARING_SERIES_ORIGINAL";
  /**
   * The key string reads "HUOLIST" rather than "TAG", so the constant name does not match the key
   * it looks up.
   */
  public static final String UMENG_KEY_WEIBO_SHARING_TAG_ORIGINAL = "WEIBO_SHARING_HUOLIST_ORIGINAL";

  public final static boolean ADD_SHORTCUT_VERIFICATION_AT_FIRST_START = true;

  public final static boolean TAG_ACTIVITY_LIKE_BUTTON_SHARING = true;
  /**
   * Colour settings are plain integer codes; how 2 maps to a colour is decided where they are
   * read.
   */
  public final static int TAG_ACTIVITY_VOTE_BUTTON_COLOR = 2;

  public final static boolean LEWA_EVENT_TRACKING = false;

  public static final int SERIES_ACTIVITY_FOLLOW_BUTTON_COLOR = 2;
  public static final int SERIES_ACTIVITY_PLAY_BUTTON_COLOR = 2;

  public static final String SETTINGS_ABOUT_US_TEXT = "关于我们";
  public static final boolean SETTINGS_ACTIVITY_SHOW_APPS = true;


  // for Umeng SDK
  public static final String UMENG_KEY_ABOUT_US_URL = "ABOUT_US_URL_ORIGINAL";
  /**
   * The keys from here on are plain strings and must match the parameter names configured for the
   * app in Umeng.
   */
  public static final String UMENG_KEY_APP_INSTALL_CONFIG = "APP_INSTALL_CONFIG";
  public static final String UMENG_KEY_INSTALLED_APPS_CHECKING_LIST = "INSTALLED_APPS_CHECKING_LIST";
  public static final String UMENG_KEY_PLAY_IN_APP = "PLAY_IN_APP_ORIGINAL";
  public static final String UMENG_KEY_SEARCH_REDIRECT_APP_URL = "SEARCH_REDIRECT_APP_URL";
  public static final String UMENG_KEY_SEARCH_REDIRECT_APP_NAME = "SEARCH_REDIRECT_APP_NAME";
  public static final String UMENG_KEY_WEIBO_SHARING_APP = "WEIBO_SHARING_APP_ORIGINAL";
  public static final String UMENG_KEY_WEIBO_SHARING_TAG = "WEIBO_SHARING_HUOLIST_ORIGINAL";
  public static final String UMENG_KEY_WEIBO_SHARING_SERIES = "WEIBO_SHARING_SERIES_ORIGINAL";

}
