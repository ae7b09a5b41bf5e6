// Stand-in for the host platform's AppCache: one named cache per process.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public final class AppCache {

  private static final Map<String, IAppCache> CACHES = new HashMap<>();

  private AppCache() {
  }

  public static IAppCache get(String name) {
    return CACHES.computeIfAbsent(name, k -> new MapCache());
  }

  private static class MapCache implements IAppCache {

    private final Map<String, Object> values = new HashMap<>();

    @Override
    public <T> T get(String key, Class<T> type) {
      return type.cast(values.get(key));
    }

    @Override
    public void put(String key, Object value) {
      values.put(key, value);
    }

    @Override
    public void remove(String key) {
      values.remove(key);
    }

    @Override
    public void clear() {
      values.clear();
    }
  }
}
