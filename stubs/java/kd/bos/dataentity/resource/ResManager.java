// Stand-in for the host platform's ResManager: the texts are not translated, so the given text comes back.
package kd.bos.dataentity.resource;

public class ResManager {

  public static String loadKDString(String text, String resourceId, String systemType,
      Object... args) {
    return text;
  }
}
