/*
 * Holds one shared ObjectMapper, built once when the class loads; the private constructor leaves
 * no instances.
 */
package tv.renvalio.android.data.deserializer;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The Jackson mapper that reads every API answer and config string. Objects are read through
 * their bean properties; properties a class does not know are skipped, so the server may send
 * more than the app uses.
 */
public class DeserializerUtils {

  /**
   * Every reader shares this instance, so a configure call made on it elsewhere changes how all
   * answers and config strings are read.
   */
  public static final ObjectMapper DEFAULT_OBJECT_MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private DeserializerUtils() {
  }

}
