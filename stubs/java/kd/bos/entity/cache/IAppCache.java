// Stand-in for the host platform's IAppCache: an application-wide cache of values by key.
package kd.bos.entity.cache;

public interface IAppCache {

  <T> T get(String key, Class<T> type);

  void put(String key, Object value);

  void remove(String key);

  void clear();
}
