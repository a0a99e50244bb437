// Stand-in for the host runtime: one in-memory object store per name, which keeps its entries and does not expire them.
package org.mule.runtime.api.store;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectStoreManager {

  private final Map<String, ObjectStore<?>> stores = new ConcurrentHashMap<>();

  @SuppressWarnings("unchecked")
  public <T> ObjectStore<T> getOrCreateObjectStore(String name, ObjectStoreSettings settings) {
    // The settings are ignored, so stores never expire or cap entries, unlike Mule's manager,
    // which applies them.
    return (ObjectStore<T>) stores.computeIfAbsent(name, n -> new InMemoryObjectStore<T>());
  }

  private static final class InMemoryObjectStore<T> implements ObjectStore<T> {

    private final Map<String, T> entries = new ConcurrentHashMap<>();

    @Override
    public void store(String key, T value) throws ObjectStoreException {
      if (entries.putIfAbsent(key, value) != null) {
        throw new ObjectAlreadyExistsException(createStaticMessage("Key already in the store: " + key));
      }
    }

    @Override
    public T retrieve(String key) throws ObjectStoreException {
      return found(key, entries.get(key));
    }

    @Override
    public T remove(String key) throws ObjectStoreException {
      return found(key, entries.remove(key));
    }

    @Override
    public List<String> allKeys() {
      return new ArrayList<>(entries.keySet());
    }

    private T found(String key, T value) throws ObjectDoesNotExistException {
      if (value == null) {
        throw new ObjectDoesNotExistException(createStaticMessage("Key not in the store: " + key));
      }
      return value;
    }
  }
}
