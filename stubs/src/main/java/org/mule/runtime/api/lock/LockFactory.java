// Stand-in for the host runtime: gives the same lock for the same key.
package org.mule.runtime.api.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LockFactory {

  private final Map<String, Lock> locks = new ConcurrentHashMap<>();

  public Lock createLock(String key) {
    return locks.computeIfAbsent(String.valueOf(key), k -> new ReentrantLock());
  }
}
