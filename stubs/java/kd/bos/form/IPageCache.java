// Stand-in for the host platform's IPageCache: text values kept for one open page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

  void put(String key, String value);

  String get(String key);

  void remove(String key);

  Map<String, String> getAll();
}
