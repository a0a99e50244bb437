/*
 * Exercises ObjectStoreCachingStrategy by sending events through a flow step that counts its runs,
 * so a miss shows as a new run and a hit as none. Each test builds strategies through start(),
 * which names, injects, initialises and starts them against one shared MuleContext and records
 * them for the after-each hook to stop. The tests cover hits and misses, both invalidation
 * processors, payloads kept out of the cache, concurrent misses on one key, which object store is
 * used and whose lifecycle the strategy drives, unreadable entries, and what a hit carries.
 */
package com.garletia.mule.runtime.cache.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.mule.runtime.cache.api.IncompatibleCacheFormatException;
import com.garletia.mule.runtime.cache.internal.eventcopier.SerializableMuleEventCopier;
import com.garletia.mule.runtime.cache.internal.keygenerator.SHA256MuleEventKeyGenerator;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.store.ObjectAlreadyExistsException;
import org.mule.runtime.api.store.ObjectDoesNotExistException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;

class ObjectStoreCachingStrategyTest {

  private final MuleContext context = new MuleContext();
  private final List<ObjectStoreCachingStrategy> started = new ArrayList<>();
  /**
   * JUnit makes a new instance for each test, so this run counter starts at zero in every test.
   */
  private final AtomicInteger runs = new AtomicInteger();
  /** The flow step behind the cache: counts its runs and answers with the payload upper-cased. */
  private final Processor flow = event -> {
    runs.incrementAndGet();
    // The fromFlow variable lets the hit test show that variables set by the flow are not served
    // back, because a hit carries only the request's variables.
    return CoreEvent.builder(event).message(Message.builder().value(event.getMessage().getPayload().getValue().toString()
        .toUpperCase()).build()).addVariable("fromFlow", true).build();
  };

  @AfterEach
  void stopStrategies() throws MuleException {
    for (ObjectStoreCachingStrategy strategy : started) {
      strategy.stop();
    }
  }

  private ObjectStoreCachingStrategy start(ObjectStoreCachingStrategy strategy) throws MuleException {
    // With no store given, the strategy keeps its entries in the manager's store named from this
    // name plus OBJECT_STORE_SUFFIX, which the store-choice test looks up.
    strategy.setName("cache");
    context.inject(strategy);
    strategy.initialise();
    strategy.start();
    started.add(strategy);
    return strategy;
  }

  private static CoreEvent event(Object payload) {
    // Each event gets a new context and no variables or attributes, and the tests rely on events
    // with equal payloads meeting at one cache key.
    return CoreEvent.builder(new EventContext() {}).message(Message.builder().value(payload).build()).build();
  }

  private static Object payloadOf(CoreEvent event) {
    return event.getMessage().getPayload().getValue();
  }

  @Test
  void missRunsTheFlowAndHitDoesNot() throws MuleException {
    ObjectStoreCachingStrategy strategy = start(new ObjectStoreCachingStrategy());

    assertEquals("ALPHA", payloadOf(strategy.process(event("alpha"), flow)));
    assertEquals("ALPHA", payloadOf(strategy.process(event("alpha"), flow)));
    assertEquals(1, runs.get());
    assertEquals("BETA", payloadOf(strategy.process(event("beta"), flow)));
    // After two "alpha" requests the count is 1; a new payload is a miss, so it goes to 2.
    assertEquals(2, runs.get());
  }

  @Test
  void invalidateAllEmptiesTheCache() throws MuleException {
    ObjectStoreCachingStrategy strategy = start(new ObjectStoreCachingStrategy());
    strategy.process(event("a"), flow);
    strategy.process(event("b"), flow);
    InvalidateCacheMessageProcessor invalidate = new InvalidateCacheMessageProcessor();
    invalidate.setCachingStrategy(strategy);

    CoreEvent request = event("x");
    assertSame(request, invalidate.process(request));
    strategy.process(event("a"), flow);
    strategy.process(event("b"), flow);
    // Both entries were dropped, so a and b miss again: 2 runs before plus 2 now makes 4.
    assertEquals(4, runs.get());
  }

  @Test
  void invalidateKeyRemovesOnlyThatEntry() throws MuleException {
    ObjectStoreCachingStrategy strategy = start(new ObjectStoreCachingStrategy());
    strategy.process(event("a"), flow);
    strategy.process(event("b"), flow);
    // Injected and initialised before use, unlike the invalidate-all processor above, which the
    // test uses with only a strategy set.
    InvalidateKeyMessageProcessor invalidate = context.inject(new InvalidateKeyMessageProcessor());
    invalidate.initialise();
    invalidate.setCachingStrategy(strategy);

    // Invalidating with an event whose payload is "a" drops only that entry: afterwards a misses
    // and b hits, so 2 runs plus 1 makes 3.
    invalidate.process(event("a"));
    strategy.process(event("a"), flow);
    strategy.process(event("b"), flow);
    assertEquals(3, runs.get());
    CoreEvent neverCached = event("never cached");
    // A key that was never cached is not an error; the same event instance comes back.
    assertSame(neverCached, invalidate.process(neverCached));
  }

  @Test
  void streamsAndUnserializablePayloadsBypassTheCache() throws MuleException {
    ObjectStoreCachingStrategy strategy = start(new ObjectStoreCachingStrategy());
    // A plain Object is not Serializable, and the byte stream is a stream type; both are expected
    // to run the flow every time and leave the store empty.
    Object unserializable = new Object();

    for (int i = 0; i < 2; i++) {
      strategy.process(event(new ByteArrayInputStream(new byte[0])), flow);
      strategy.process(event(unserializable), flow);
    }
    // Two rounds of two uncached calls give 4 runs, none served from the cache.
    assertEquals(4, runs.get());
    assertTrue(strategy.getObjectStore().allKeys().isEmpty());
  }

  @Test
  void concurrentMissesRunTheFlowOnce() throws Exception {
    ObjectStoreCachingStrategy strategy = start(new ObjectStoreCachingStrategy());
    Processor slowFlow = event -> {
      // Holds each run for 100 ms, so all four callers arrive while the first is still in the
      // flow.
      LockSupport.parkNanos(100_000_000L);
      return flow.process(event);
    };
    CountDownLatch gate = new CountDownLatch(1);
    ExecutorService callers = Executors.newFixedThreadPool(4);
    try {
      List<Future<CoreEvent>> results = new ArrayList<>();
      for (int i = 0; i < 4; i++) {
        results.add(callers.submit((Callable<CoreEvent>) () -> {
          gate.await();
          // With synchronized access left at its default, these four overlapping misses on one key
          // are expected to share a single run of the flow.
          return strategy.process(event("same"), slowFlow);
        }));
      }
      gate.countDown();
      for (Future<CoreEvent> result : results) {
        assertEquals("SAME", payloadOf(result.get()));
      }
    } finally {
      callers.shutdown();
    }
    assertEquals(1, runs.get());
  }

  @Test
  void unsynchronizedAccessStillCaches() throws MuleException {
    ObjectStoreCachingStrategy strategy = new ObjectStoreCachingStrategy();
    strategy.setSynchronizedAccess(false);
    start(strategy);

    strategy.process(event("a"), flow);
    assertEquals("A", payloadOf(strategy.process(event("a"), flow)));
    // Even unsynchronized, the second "a" is a hit, so there is one run.
    assertEquals(1, runs.get());
  }

  @Test
  void choosesTheObjectStoreAndDrivesOnlyAnOwnedOne() throws MuleException {
    ObjectStoreCachingStrategy implicit = start(new ObjectStoreCachingStrategy());
    implicit.process(event("a"), flow);
    // The implicit store is the manager's store named "cache" plus the suffix, and one miss left
    // one key there.
    ObjectStore<CoreEvent> named = context.lookup(ObjectStoreManager.class)
        .getOrCreateObjectStore("cache" + ObjectStoreCachingStrategy.OBJECT_STORE_SUFFIX, ObjectStoreSettings.builder().build());
    assertEquals(1, named.allKeys().size());

    TestStore referenced = new TestStore();
    ObjectStoreCachingStrategy withReference = new ObjectStoreCachingStrategy();
    withReference.setObjectStore(referenced);
    start(withReference).process(event("a"), flow);
    withReference.stop();
    withReference.dispose();
    assertEquals(1, referenced.entries.size());
    // A store given by reference keeps the entry but gets no lifecycle call from the strategy.
    assertEquals(List.of(), referenced.phases);

    TestStore owned = new TestStore();
    ObjectStoreCachingStrategy withPrivate = new ObjectStoreCachingStrategy();
    withPrivate.setPrivateObjectStore(owned);
    start(withPrivate).process(event("a"), flow);
    withPrivate.stop();
    withPrivate.dispose();
    assertEquals(1, owned.entries.size());
    // A private store is owned by the strategy, which drives it through all four phases in order.
    assertEquals(List.of("initialise", "start", "stop", "dispose"), owned.phases);

    ObjectStoreCachingStrategy withBoth = new ObjectStoreCachingStrategy();
    withBoth.setObjectStore(new TestStore());
    withBoth.setPrivateObjectStore(new TestStore());
    // Injected by hand instead of through start() because initialise is expected to fail, so it is
    // not stopped after the test.
    context.inject(withBoth);
    InitialisationException e = assertThrows(InitialisationException.class, withBoth::initialise);
    assertTrue(e.getMessage().startsWith("Ambiguous definition of object store"));
  }

  @Test
  void unreadableEntryIsAMissAndIsReplaced() throws MuleException {
    TestStore store = new TestStore();
    ObjectStoreCachingStrategy strategy = new ObjectStoreCachingStrategy();
    strategy.setObjectStore(store);
    start(strategy);
    CoreEvent request = event("a");
    // Plants a stale entry at the key the SHA-256 generator gives for the request, which the test
    // takes to be the strategy's key.
    String key = new SHA256MuleEventKeyGenerator().generateKey(request);
    store.entries.put(key, event("stale"));
    store.unreadable = true;

    // The unreadable entry counts as a miss, so the flow runs and its answer is served.
    assertEquals("A", payloadOf(strategy.process(request, flow)));
    assertEquals(1, runs.get());
    // store() refuses a key that exists, so finding "A" here shows the strategy removed the
    // unreadable entry before storing the new one; remove() still works while reads fail.
    assertEquals("A", payloadOf(store.entries.get(key)));
  }

  @Test
  void hitCarriesTheRequestVariablesAndACopyOfTheCachedMessage() throws MuleException {
    ObjectStoreCachingStrategy strategy = start(new ObjectStoreCachingStrategy());
    strategy.process(CoreEvent.builder(event("a")).addVariable("first", 1).build(), flow);
    CoreEvent hit = strategy.process(CoreEvent.builder(event("a")).addVariable("second", 2).build(), flow);
    assertEquals("A", payloadOf(hit));
    // The hit keeps the second request's variables and nothing from the first request or from the
    // flow.
    assertEquals(Set.of("second"), hit.getVariables().keySet());
    assertTrue(strategy.getObjectStore().retrieve(strategy.getObjectStore().allKeys().get(0)).getVariables().isEmpty());

    ObjectStoreCachingStrategy serializing = new ObjectStoreCachingStrategy();
    // With this copier, a hit serves a payload equal to the cached one but not the same object,
    // and a payload that can't be serialized fails.
    serializing.setMuleEventCopier(context.inject(new SerializableMuleEventCopier()));
    start(serializing);
    Processor listFlow = event -> CoreEvent.builder(event).message(Message.builder().value(new ArrayList<>(List.of("x")))
        .build()).build();
    serializing.process(event("list"), listFlow);
    Object cached = payloadOf(serializing.getObjectStore().retrieve(serializing.getObjectStore().allKeys().get(0)));
    Object served = payloadOf(serializing.process(event("list"), listFlow));
    assertEquals(cached, served);
    assertNotSame(cached, served);

    MuleException e = assertThrows(MuleException.class, () -> serializing.process(event("object"),
        event -> CoreEvent.builder(event).message(Message.builder().value(new Object()).build()).build()));
    // The flow's plain Object answer can't be copied, so the strategy throws a MuleException whose
    // cause is the IllegalArgumentException from SerializationProtocol.serialize.
    assertInstanceOf(IllegalArgumentException.class, e.getCause());
  }

  /** A store of its own, that records the lifecycle it is given and can fail to read. */
  private static class TestStore implements ObjectStore<CoreEvent>, Lifecycle {

    final Map<String, CoreEvent> entries = new ConcurrentHashMap<>();
    final List<String> phases = new ArrayList<>();
    /**
     * When set, reading any key that is present throws; absent keys still give
     * ObjectDoesNotExistException.
     */
    boolean unreadable;

    @Override
    public void store(String key, CoreEvent value) throws ObjectAlreadyExistsException {
      if (entries.putIfAbsent(key, value) != null) {
        throw new ObjectAlreadyExistsException(createStaticMessage(key));
      }
    }

    @Override
    public CoreEvent retrieve(String key) throws ObjectDoesNotExistException {
      if (unreadable && entries.containsKey(key)) {
        throw new IncompatibleCacheFormatException(
            String.format(IncompatibleCacheFormatException.UNABLE_TO_DESERIALIZE_AFTER_DOWNGRADE_ERROR_MESSAGE_TEMPLATE, key));
      }
      return found(key, entries.get(key));
    }

    @Override
    public CoreEvent remove(String key) throws ObjectDoesNotExistException {
      return found(key, entries.remove(key));
    }

    private CoreEvent found(String key, CoreEvent value) throws ObjectDoesNotExistException {
      if (value == null) {
        throw new ObjectDoesNotExistException(createStaticMessage(key));
      }
      return value;
    }

    @Override
    public List<String> allKeys() {
      return new ArrayList<>(entries.keySet());
    }

    @Override
    public void initialise() {
      phases.add("initialise");
    }

    @Override
    public void start() {
      phases.add("start");
    }

    @Override
    public void stop() {
      phases.add("stop");
    }

    @Override
    public void dispose() {
      phases.add("dispose");
    }
  }
}
