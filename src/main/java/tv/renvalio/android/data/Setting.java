/*
 * Both fields are final and set once by the constructor, but the list is held by reference, so its
 * contents can still change.
 */
package tv.renvalio.android.data;

import java.util.List;

/**
 * A named value kept by DataMgr. The list's items must be Serializable to be stored.
 */
public class Setting {

  private final String name;
  private final List<?> listValue;

  public Setting(String name, List<?> listValue) {
    this.name = name;
    this.listValue = listValue;
  }

  public String getName() {
    return name;
  }

  public List<?> getListValue() {
    return listValue;
  }

}
