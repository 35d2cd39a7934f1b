/*
 * A Serializable bean filled through its setters. It holds the four strings of one install offer
 * and no logic, so matching a url against urlPrefix is left to the code that uses it.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * An app that can open urls starting with urlPrefix, with the dialog (name, message) that offers
 * its installation from installUrl.
 */
public class AppInstallConfigItem implements Serializable {
  /**
   * Fixed at 1 so that stored or passed copies keep loading after compatible field changes.
   */
  private static final long serialVersionUID = 1L;

  private String urlPrefix;
  private String name;
  private String message;
  private String installUrl;

  public String getInstallUrl() {
    return installUrl;
  }

  public String getMessage() {
    return message;
  }

  public String getName() {
    return name;
  }

  public String getUrlPrefix() {
    return urlPrefix;
  }

  public void setInstallUrl(String installUrl) {
    this.installUrl = installUrl;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setUrlPrefix(String urlPrefix) {
    this.urlPrefix = urlPrefix;
  }

}
