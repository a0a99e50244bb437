package com.garletia.mule.runtime.cache.internal;

import com.garletia.mule.runtime.cache.api.CachingStrategy;
import com.garletia.mule.runtime.cache.api.key.MuleEventKeyGenerator;
import com.garletia.mule.runtime.cache.api.response.MuleEventCopier;
import com.garletia.mule.runtime.cache.api.response.ResponseGenerator;
import com.garletia.mule.runtime.cache.internal.eventcopier.DefaultMuleEventCopier;
import com.garletia.mule.runtime.cache.internal.keygenerator.SHA256MuleEventKeyGenerator;
import com.garletia.mule.runtime.cache.internal.responsegenerator.DefaultResponseGenerator;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;

import javax.inject.Inject;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.processor.ReactiveProcessor;
import org.mule.runtime.core.api.rx.Exceptions;
import org.mule.runtime.core.api.transaction.TransactionCoordination;
import org.mule.runtime.core.api.util.StreamingUtils;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Base implementation that handles three key problems of any caching strategy for a Mule Component:
 * <ul>
 * <li/>Key creation
 * <li/>Multithreaded cache access
 * <li/>Stream handling
 * </ul>
 */
public abstract class AbstractCachingStrategy extends AbstractComponent implements CachingStrategy, Lifecycle
{

    /**
     * Built with getClass(), so log lines carry the concrete subclass name.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Lock used when synchronized access is off. Every acquire succeeds at once. The interruptible
     * forms still throw if the thread's interrupt flag is set, as a real lock would.
     */
    private static final Lock NO_OP_LOCK = new Lock()
    {

        @Override
        public void unlock()
        {
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException
        {
            if (Thread.currentThread().isInterrupted())
            {
                throw new InterruptedException();
            }
            else
            {
                return true;
            }
        }

        @Override
        public boolean tryLock()
        {
            return true;
        }

        @Override
        public Condition newCondition()
        {
            throw new UnsupportedOperationException("newCondition() not supported");
        }

        @Override
        public void lockInterruptibly() throws InterruptedException
        {
            if (Thread.currentThread().isInterrupted())
            {
                throw new InterruptedException();
            }
        }

        @Override
        public void lock()
        {
        }
    };

    /**
     * Generates the key that identifies this event inside the cache for get and set operations.
     */
    private MuleEventKeyGenerator keyGenerator = new SHA256MuleEventKeyGenerator();

    /**
     * Generate a new response Event with the current request and response objects.
     */
    private ResponseGenerator responseGenerator = new DefaultResponseGenerator();

    private String name;

    private MuleEventCopier muleEventCopier = new DefaultMuleEventCopier();

    /**
     * On by default. Concurrent misses for one key then wait for a single execution instead of all
     * running the processor.
     */
    private boolean synchronizedAccess = true;

    private LockFactory lockFactory;

    @Inject
    private SchedulerService schedulerService;

    protected MuleContext muleContext;

    private Scheduler lockScheduler;

    @Override
    public void initialise() throws InitialisationException
    {
        // The key generator may have lifecycle of its own, so it is initialised together with this
        // strategy.
        LifecycleUtils.initialiseIfNeeded(keyGenerator, true, muleContext);
    }

    @Override
    public void start() throws MuleException
    {
        // Scheduler created here, not in initialise, so getLockScheduler() returns null until
        // start. If no name was set, the scheduler name begins with "null".
        lockScheduler = schedulerService
                .ioScheduler(muleContext.getSchedulerBaseConfig().withName(name + "_[cachingStrategy]"));
    }

    @Override
    public void stop() throws MuleException
    {
        // Guards against stop() being called without a prior start().
        if (lockScheduler != null)
        {
            lockScheduler.stop();
        }
    }

    /**
     * Extract the key from the <tt>CoreEvent</tt>.
     * Check if the value exists in the cache, using that key.
     * If present in the cache, then return that value.
     * If not, then execute the Message Processor and store a copy of the response in the cache.
     * The stored copy is separate from the <tt>CoreEvent</tt> returned by this method, so a streamed payload is not consumed
     * twice.
     *
     * @param event the current <tt>CoreEvent</tt>.
     * @param messageProcessor the original (non cached) Message Processor.
     * @return the resulting <tt>CoreEvent</tt> of the caching method.
     * @throws MuleException if processing fails
     */
    public CoreEvent process(CoreEvent event, Processor messageProcessor)
            throws MuleException
    {
        // Blocks the calling thread until the reactive chain finishes. An empty result returns
        // null, and any error reaches the caller as a MuleException.
        try
        {
            return Mono.just(event).transform(transformProcessor(messageProcessor))
                    .block();
        }
        catch (Throwable e)
        {
            throw Exceptions.rxExceptionToMuleException(e);
        }
    }

    public ReactiveProcessor transformProcessor(final Processor processor)
    {
        return publisher -> Flux.from(publisher)
                .flatMap(request ->
                {
                    // A streamed payload bypasses key generation and the cache entirely. The event
                    // goes to the processor untouched.
                    if (request.getMessage().getPayload().getDataType().isStreamType())
                    {
                        logger.warn("Message will be processed without cache: payload is consumable");
                        return Mono.just(request).transform(processor);
                    }

                    String key;
                    // A key generation failure is not fatal: the request is processed uncached.
                    try
                    {
                        key = keyGenerator.generateKey(request);
                    }
                    catch (Exception e)
                    {
                        logger.warn("Message will be processed without cache: key generation error", e);
                        return Mono.just(request).transform(processor);
                    }

                    return Mono.just(request).transform(processMessageWithCache(key, processor));
                });
    }

    private Function<Publisher<CoreEvent>, Publisher<CoreEvent>> processMessageWithCache(String key, Processor messageProcessor)
    {
        return stream -> Flux.from(stream).flatMap(request ->
        {
            // Lock-free fast path: a hit never touches the lock.
            CoreEvent cachedResponse = lookupEventInCache(key);
            if (cachedResponse != null)
            {
                return Mono.just(createResponseEvent(request, cachedResponse));
            }
            else
            {
                Lock lock = getLock(key);
                // If the lock is free right now, the miss is handled on the current thread without
                // waiting.
                if (lock.tryLock())
                {
                    try
                    {
                        return cacheAwareProcess(key, messageProcessor, request);
                    }
                    finally
                    {
                        lock.unlock();
                    }
                }
                else if (!schedulerService.isCurrentThreadForCpuWork())
                {
                    // If the current thread is the cpu thread, it can't be blocked waiting for the lock because cpu
                    // pool would be blocked.
                    lock.lock();
                    try
                    {
                        return cacheAwareProcess(key, messageProcessor, request);
                    }
                    finally
                    {
                        lock.unlock();
                    }
                }
                else
                {
                    // If we are using an ImmediateScheduler (current thread), we have to publish in another thread in
                    // order to avoid a deadlock.
                    Mono<CoreEvent> publisher = Mono.just(request);
                    if (!TransactionCoordination.isTransactionActive())
                    {
                        // In case of a tx, current thread is already bound to the transaction that is changing state.
                        // A different thread will read the item from buffer, and it will lead to a deadlock
                        publisher = publisher.publishOn(Schedulers.fromExecutorService(getLockScheduler()));
                    }
                    // lock() runs on the lock scheduler thread, or on the current thread when a
                    // transaction is active.
                    return publisher.flatMap(req ->
                    {
                        lock.lock();
                        try
                        {
                            return cacheAwareProcess(key, messageProcessor, req);
                        }
                        finally
                        {
                            lock.unlock();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs with the key's lock held by the caller. It repeats the lookup because another holder
     * may have stored the entry while this request waited.
     */
    private Mono<? extends CoreEvent> cacheAwareProcess(String key, Processor messageProcessor, CoreEvent request)
    {
        CoreEvent cachedResponse = lookupEventInCache(key);
        if (cachedResponse != null)
        {
            return Mono.just(createResponseEvent(request, cachedResponse));
        }
        else
        {
            // With synchronized access off there is no second check. Concurrent misses for the
            // same key each run the processor and each store their response.
            if (!isSynchronizedAccess())
            {
                return Mono.just(request).transform(messageProcessor)
                        .doOnNext(Exceptions.checkedConsumer(r -> storeResponse(r, key)));
            }

            Mono<CoreEvent> publisher = Mono.just(request);

            // If we are using an ImmediateScheduler (current thread in tx), we have to publish in another thread in
            // order to avoid a deadlock.
            if (!TransactionCoordination.isTransactionActive())
            {
                // In case of a tx, current thread is already bound to the transaction that is changing state.
                // A different thread will read the item from buffer, and it will lead to a deadlock
                publisher = publisher.publishOn(Schedulers.fromExecutorService(getLockScheduler()));
            }
            // Re-checks under the key's lock and waits with block() until the response is stored.
            // A second request for the key therefore sees the entry instead of running the
            // processor again.
            return publisher
                    .handle((req, sink) ->
                    {
                        Lock lock = getLock(key);
                        lock.lock();
                        try
                        {
                            // Cache hit again inside the lock
                            CoreEvent innerCachedResponse = lookupEventInCache(key);
                            if (innerCachedResponse != null)
                            {
                                sink.next(createResponseEvent(request, innerCachedResponse));
                            }
                            else
                            {
                                // Delegate into the next message processor
                                CoreEvent response = Mono.just(req).transform(messageProcessor)
                                        .doOnNext(Exceptions.checkedConsumer(r -> storeResponse(r, key)))
                                        .block();
                                // An empty result from the processor completes without emitting,
                                // and nothing is stored.
                                if (response != null)
                                {
                                    sink.next(response);
                                }
                                else
                                {
                                    sink.complete();
                                }
                            }
                        }
                        finally
                        {
                            lock.unlock();
                        }
                    });
        }
    }

    /**
     * Creates a new <tt>CoreEvent</tt> to be returned to the next Message Processor in the chain given the cached response and the
     * current Mule Event
     *
     * @param event received and intercepted by the caching Message Processor
     * @param cachedResponse restored <tt>CoreEvent</tt> from the cache
     * @return a new <tt>CoreEvent</tt> with the cached response.
     */
    private CoreEvent createResponseEvent(CoreEvent event, CoreEvent cachedResponse)
    {
        // The cached event is copied into the request's context before the response is built. Each
        // caller gets its own event, and the stored entry itself is never handed out.
        return this.responseGenerator.create(event, this.muleEventCopier.createEventCopy(cachedResponse, event.getContext()));
    }

    /**
     * Stores a copy of the response in the cache under the given key, unless its payload is a stream.
     *
     * @param response the response of the cached method
     * @param key the cache key for the response
     */
    private void storeResponse(CoreEvent response, String key)
    {
        // A streamed response is passed on but not stored, since it can be read only once.
        boolean copy;
        if (response != null)
        {
            copy = !response.getMessage().getPayload().getDataType().isStreamType();
        }
        else
        {
            copy = true;
        }

        if (copy)
        {
            // The repeatable payload is consumed before copying, so the stored copy holds the full
            // content rather than a cursor.
            CoreEvent responseCopy = this.muleEventCopier
                    .createEventCopy(StreamingUtils.consumeRepeatablePayload(response), response.getContext());
            store(key, responseCopy);
        }
    }

    private CoreEvent lookupEventInCache(String key)
    {
        CoreEvent event = retrieve(key);
        // The guard skips building the log strings when debug is off.
        if (logger.isDebugEnabled())
        {
            if (event != null)
            {
                logger.debug("Cache hit for key: " + key + " Event: " + event);
            }
            else
            {
                logger.debug("Cache miss for key: " + key);
            }
        }
        return event;
    }

    /**
     * With synchronized access on, each key gets its lock from the lock factory, so different keys
     * do not contend. Otherwise every key shares the no-op lock.
     */
    protected Lock getLock(Serializable key)
    {
        Lock lock;
        if (this.isSynchronizedAccess())
        {

            // Only String or null keys can be synchronized. Any other type throws
            // IllegalArgumentException.
            if (key != null && !(key instanceof String))
            {
                throw new IllegalArgumentException(String
                        .format("Cannot synchronize cache key. Key  must be '%s' but was '%s'",
                                String.class.getName(), key.getClass().getName()));
            }
            lock = this.getLockFactory().createLock((String) key);
        }
        else
        {
            lock = NO_OP_LOCK;
        }
        return lock;
    }

    /**
     * Stores a copy of the the event response in the cache system.
     *
     * @param key the key that identifies the entry in the cache.
     * @param cachedResponse the Mule Event response.
     */
    protected abstract void store(String key, CoreEvent cachedResponse);

    /**
     * Retrieves the response from the cache.
     * If the cache has no value with that key it should return null.
     *
     * @param key the key that identifies the entry in the cache.
     * @return the previously stored response or null if not present.
     */
    protected abstract CoreEvent retrieve(String key);

    public MuleEventKeyGenerator getKeyGenerator()
    {
        return keyGenerator;
    }

    public void setKeyGenerator(MuleEventKeyGenerator keyGenerator)
    {
        this.keyGenerator = keyGenerator;
    }

    public ResponseGenerator getResponseGenerator()
    {
        return responseGenerator;
    }

    public void setResponseGenerator(ResponseGenerator responseGenerator)
    {
        this.responseGenerator = responseGenerator;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public MuleEventCopier getMuleEventCopier()
    {
        return muleEventCopier;
    }

    public void setMuleEventCopier(MuleEventCopier muleEventCopier)
    {
        this.muleEventCopier = muleEventCopier;
    }

    public void setSynchronizedAccess(boolean synchronizedAccess)
    {
        this.synchronizedAccess = synchronizedAccess;
    }

    public boolean isSynchronizedAccess()
    {
        return synchronizedAccess;
    }

    public LockFactory getLockFactory()
    {
        return lockFactory;
    }

    @Inject
    public void setLockFactory(LockFactory lockFactory)
    {
        this.lockFactory = lockFactory;
    }

    /**
     * Also injected into the field. This setter lets the service be supplied directly.
     */
    public void setSchedulerService(SchedulerService schedulerService)
    {
        this.schedulerService = schedulerService;
    }

    @Inject
    public void setMuleContext(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }

    /**
     * Null before start() and never reset by stop().
     */
    protected Scheduler getLockScheduler()
    {
        return lockScheduler;
    }
}
