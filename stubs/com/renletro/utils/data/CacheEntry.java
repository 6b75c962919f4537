// Stand-in for the maker's support library (com.renletro.utils): a cached value with a lifespan and an activity count.
package com.renletro.utils.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An entry of a cache map: its data, its key, when it was made and last touched, its lifespan and
 * how often it was touched.
 */
public class CacheEntry {

  private final Object data;
  private final String key;
  private final long created;
  private final long lifespan;
  private final AtomicLong activity = new AtomicLong();
  private volatile long lastActive;

  protected CacheEntry(Object data, String key, long lifespanMillis) {
    this.data = data;
    this.key = key;
    this.lifespan = lifespanMillis;
    this.created = System.currentTimeMillis();
    this.lastActive = created;
  }

  /** An entry that expires once it is older than lifespan units. */
  public static CacheEntry create(Object data, String key, long lifespan, TimeUnit units) {
    return new CacheEntry(data, key, units.toMillis(lifespan));
  }

  public Object data() {
    return data;
  }

  public String key() {
    return key;
  }

  /** Milliseconds since the entry was made. */
  public long age() {
    return System.currentTimeMillis() - created;
  }

  /** True once the entry has outlived its lifespan. */
  public boolean isExpired() {
    return age() > lifespan;
  }

  /** True when the entry is older than the given age. */
  public boolean isOlderThan(long age, TimeUnit units) {
    return age() > units.toMillis(age);
  }

  /** Records a use of the entry. */
  public void touch() {
    lastActive = System.currentTimeMillis();
    activity.incrementAndGet();
  }

  /** How many times the entry was touched. */
  public long activityCount() {
    return activity.get();
  }

  /**
   * Removes the expired entries, then the least recently used ones until at most maxSize are left.
   *
   * @return how many entries were removed
   */
  public static int purgeCache(Map<?, CacheEntry> cache, int maxSize) {
    int removed = 0;
    List<Map.Entry<?, CacheEntry>> live = new ArrayList<Map.Entry<?, CacheEntry>>();
    for (Iterator<? extends Map.Entry<?, CacheEntry>> it = cache.entrySet().iterator(); it.hasNext();) {
      Map.Entry<?, CacheEntry> entry = it.next();
      if (null == entry.getValue() || entry.getValue().isExpired()) {
        it.remove();
        removed++;
      } else {
        live.add(entry);
      }
    }
    int excess = live.size() - Math.max(0, maxSize);
    if (excess > 0) {
      Collections.sort(live, new Comparator<Map.Entry<?, CacheEntry>>() {
        @Override
        public int compare(Map.Entry<?, CacheEntry> a, Map.Entry<?, CacheEntry> b) {
          return Long.compare(a.getValue().lastActive, b.getValue().lastActive);
        }
      });
      for (int i = 0; i < excess; i++) {
        Map.Entry<?, CacheEntry> entry = live.get(i);
        if (cache.remove(entry.getKey(), entry.getValue())) {
          removed++;
        }
      }
    }
    return removed;
  }
}
