/*
 * Caches CoreEvents in a Mule ObjectStore that is chosen at initialise. The store is either a
 * referenced store, a private store, or one obtained from the ObjectStoreManager under the
 * configured name plus ".store", built from the persistence, size and expiry settings. Only owned
 * stores (private or implicit) are driven through initialise, start, stop and dispose. Store
 * failures on reads and writes are logged and swallowed, so a failing cache behaves like a miss.
 * Invalidation removes entries one key at a time, each removal under that key's lock from the base
 * class. Setters must run before initialise, which reads them.
 */
package com.garletia.mule.runtime.cache.internal;

import com.garletia.mule.runtime.cache.api.InvalidatableCachingStrategy;
import com.garletia.mule.runtime.cache.api.InvalidateCacheException;

import java.util.List;
import java.util.concurrent.locks.Lock;

import javax.inject.Inject;
import javax.inject.Named;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.api.store.ObjectAlreadyExistsException;
import org.mule.runtime.api.store.ObjectDoesNotExistException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;

/**
 * Implementation of {@link AbstractCachingStrategy} which uses a {@link ObjectStore} to store objects in cache.
 */
public class ObjectStoreCachingStrategy extends AbstractCachingStrategy implements InvalidatableCachingStrategy, Lifecycle {

  public static final String OBJECT_STORE_SUFFIX = ".store";

  @Inject
  @Named("_muleObjectStoreManager")
  private ObjectStoreManager objectStoreManager;
  private ObjectStore<CoreEvent> store;
  private ObjectStore<CoreEvent> privateStore;
  private boolean storeSet;

  // settings used when the implicit object store has to be created
  private String name;
  private boolean persistent;
  private int entryTTL;
  private int maxEntries;
  private int expirationInterval;
  private boolean isOwnedObjectStore;

  public ObjectStore<CoreEvent> getObjectStore() {
    return store;
  }

  public void setObjectStoreManager(ObjectStoreManager objectStoreManager) {
    this.objectStoreManager = objectStoreManager;
  }

  @Override
  public void setName(String name) {
    super.setName(name);
    // Kept locally because the implicit store name is derived from it, so a name of "users" yields
    // a store called "users.store".
    this.name = name;
  }

  public void setPersistent(boolean persistent) {
    this.persistent = persistent;
  }

  public void setEntryTTL(int entryTTL) {
    this.entryTTL = entryTTL;
  }

  public void setMaxEntries(int maxEntries) {
    this.maxEntries = maxEntries;
  }

  public void setExpirationInterval(int expirationInterval) {
    this.expirationInterval = expirationInterval;
  }

  public void setObjectStore(ObjectStore<CoreEvent> store) {
    storeSet = true;
    this.store = store;
  }

  public void setPrivateObjectStore(ObjectStore<CoreEvent> privateObjectStore) {
    this.privateStore = privateObjectStore;
  }

  private ObjectStore<CoreEvent> createImplicitObjectStore() {
    return objectStoreManager
        .getOrCreateObjectStore(name + OBJECT_STORE_SUFFIX,
                                ObjectStoreSettings.builder()
                                    .persistent(persistent)
                                    .maxEntries(maxEntries)
                                    .entryTtl((long) entryTTL)
                                    .expirationInterval((long) expirationInterval)
                                    .build());

  }

  @Override
  public void initialise() throws InitialisationException {
    super.initialise();
    // Computed before the store field is replaced. A private store or an absent store (the
    // implicit one is then created) is owned; a store given only through setObjectStore is never
    // initialised, started, stopped or disposed here.
    isOwnedObjectStore = privateStore != null || store == null;

    // Must run before the private store is copied into the store field, otherwise the conflict
    // could no longer be detected.
    if (store != null && privateStore != null) {
      throw new InitialisationException(I18nMessageFactory.createStaticMessage("Ambiguous definition of object store, "
          + "both reference and private were configured"), this);
    }

    if (privateStore != null) {
      store = privateStore;
    }

    if (store == null) {
      store = createImplicitObjectStore();
    }

    if (isOwnedObjectStore) {
      LifecycleUtils.initialiseIfNeeded(store, true, muleContext);
    }
  }

  @Override
  public void start() throws MuleException {
    super.start();
    if (isOwnedObjectStore) {
      LifecycleUtils.startIfNeeded(store);
    }
  }

  @Override
  public void stop() throws MuleException {
    // Stops the owned store before the base class, the reverse of the order used in start.
    if (isOwnedObjectStore) {
      LifecycleUtils.stopIfNeeded(store);
    }
    super.stop();
  }

  @Override
  public void dispose() {
    if (isOwnedObjectStore) {
      LifecycleUtils.disposeIfNeeded(store, logger);
    }
  }

  @Override
  protected void store(String key, CoreEvent value) {
    try {
      this.store.store(key, value);
    } catch (ObjectAlreadyExistsException e) {
      if (logger.isInfoEnabled()) {
        logger.info("An object with the specified key already exists in the object store (" + key + ")");
      }
    } catch (ObjectStoreException e) {
      logger.warn("Unable to store event in cache", e);
    }
  }

  @Override
  protected CoreEvent retrieve(String key) {

    try {
      return store.retrieve(key);
    } catch (ObjectDoesNotExistException e) {
      return null;
    } catch (ObjectStoreException e) {
      logger.warn("Unable to retrieve object from cache", e);
    } catch (RuntimeException e) {
      logger.warn("Unable to retrieve object from cache. Verify if there is a serialization compatibility problem", e);
      tryInvalidate(key);
    }
    return null;
  }

  @Override
  public void invalidate() {
    // Lists all keys first and then removes each one under its own lock. A failure while listing
    // surfaces as InvalidateCacheException.
    getKeys(store).forEach(this::invalidate);
  }

  private void tryInvalidate(String key) {
    try {
      invalidate(key);
    } catch (InvalidateCacheException e) {
      logger.warn("Error invalidating key", e);
    }
  }

  private List<String> getKeys(ObjectStore objectStore) {
    try {
      return objectStore.allKeys();
    } catch (ObjectStoreException e) {
      throw new InvalidateCacheException("Unable to invalidate cache", e);
    }
  }

  @Override
  public void invalidate(String key) {
    Lock lock = getLock(key);
    lock.lock();
    try {
      store.remove(key);
    } catch (ObjectDoesNotExistException e) {
      return;
    } catch (ObjectStoreException e) {
      throw new InvalidateCacheException("Error invalidating key", e);
    } finally {
      // Released in finally so the lock is freed on the early return and on every exception too.
      lock.unlock();
    }
  }

}
