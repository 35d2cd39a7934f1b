/*
 * Gives subclasses a string id property with accessors and requires each to supply toContentValues
 * and toUpdateContentValues. Activity returns null from both.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * Base of every object the portal API returns with an id. Subclasses are read by Jackson through
 * their bean properties and travel in intents, so they must stay Serializable.
 */
public abstract class Entity implements Serializable {
  private static final long serialVersionUID = 1L;

  private String id;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public abstract ContentValues toContentValues();

  public abstract ContentValues toUpdateContentValues();

}
