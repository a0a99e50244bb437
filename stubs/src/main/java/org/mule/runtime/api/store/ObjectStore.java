// Stand-in for the host runtime: a store of values by key.
package org.mule.runtime.api.store;

import java.util.List;

/**
 * Unlike the runtime's interface, this one has no contains or clear.
 */
public interface ObjectStore<T> {

  /**
   * @throws ObjectAlreadyExistsException if the key is in the store already
   */
  void store(String key, T value) throws ObjectStoreException;

  /**
   * @throws ObjectDoesNotExistException if the key is not in the store
   */
  T retrieve(String key) throws ObjectStoreException;

  /**
   * @throws ObjectDoesNotExistException if the key is not in the store
   */
  T remove(String key) throws ObjectStoreException;

  List<String> allKeys() throws ObjectStoreException;
}
