/*
 * Holds a user's profile data, namely an external Weibo id, avatar URL, nickname and device count,
 * through plain getters and setters; both ContentValues conversions return null.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;

public class User extends Entity {
  private static final long serialVersionUID = 1L;

  /**
   * Primitive fields read as 0 until set, so an unset weiboId or deviceCount cannot be told apart
   * from a real zero.
   */
  private long weiboId;
  private String avatarUrl;
  private String nick;
  private int deviceCount;

  public String getAvatarUrl() {
    return avatarUrl;
  }

  public int getDeviceCount() {
    return deviceCount;
  }

  public String getNick() {
    return nick;
  }

  public long getWeiboId() {
    return weiboId;
  }

  public void setAvatarUrl(String avatarUrl) {
    this.avatarUrl = avatarUrl;
  }

  public void setDeviceCount(int deviceCount) {
    this.deviceCount = deviceCount;
  }

  public void setNick(String nick) {
    this.nick = nick;
  }

  public void setWeiboId(long weiboId) {
    this.weiboId = weiboId;
  }

  @Override
  public ContentValues toContentValues() {
    return null;
  }

  @Override
  public ContentValues toUpdateContentValues() {
    return null;
  }

}
