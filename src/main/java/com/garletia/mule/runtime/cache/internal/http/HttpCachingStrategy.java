/*
 * Caches HTTP request processing in a Mule flow with an HTTP cache library. Each incoming event's
 * HTTP request attributes become a cache request; on a miss the cache calls the inner resolver,
 * which runs the downstream processor and converts its Mule result into a cache response. process
 * shares that processor with the resolver by storing a callable in an event variable and setting
 * the event as the current event, which the resolver reads back. The cache's response is then
 * rebuilt into a Mule message carrying HTTP response attributes, with entries held in per-instance
 * in-memory storage.
 */
package com.garletia.mule.runtime.cache.internal.http;

import com.garletia.mule.runtime.cache.api.CachingStrategy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import org.codehaus.httpcache4j.HTTPMethod;
import org.codehaus.httpcache4j.HTTPRequest;
import org.codehaus.httpcache4j.HTTPResponse;
import org.codehaus.httpcache4j.Headers;
import org.codehaus.httpcache4j.MIMEType;
import org.codehaus.httpcache4j.Status;
import org.codehaus.httpcache4j.cache.CacheStorage;
import org.codehaus.httpcache4j.cache.HTTPCache;
import org.codehaus.httpcache4j.cache.MemoryCacheStorage;
import org.codehaus.httpcache4j.payload.ByteArrayPayload;
import org.codehaus.httpcache4j.resolver.ResponseResolver;
import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.extension.http.api.HttpResponseAttributes;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpCachingStrategy implements CachingStrategy {

  /**
   * Variable key written by setHttpCacheCallback and read by the resolver; both sides must use
   * this same key.
   */
  public static final String HTTP_CALLBACK_PROPERTY_KEY = "mule.httpcache.invoker";
  protected final Logger logger = LoggerFactory.getLogger(getClass());
  @Inject
  private MuleContext muleContext;

  private CacheStorage cacheStorage = new MemoryCacheStorage();

  private ResponseResolver responseResolver = new MuleEventResponseResolver();

  /**
   * Field initializers run in textual order, so cacheStorage and responseResolver must stay above
   * this line or the cache would be built with nulls.
   */
  private HTTPCache cache = new HTTPCache(cacheStorage, responseResolver);
  private String name;

  /**
   * Gets no Mule event from the cache, only the library request, so it depends on process having
   * set the current event on this thread before cache.execute.
   */
  private class MuleEventResponseResolver implements ResponseResolver {

    @Override
    public void shutdown() {

    }

    public HTTPResponse resolve(HTTPRequest httpRequest) throws IOException {
      if (logger.isDebugEnabled()) {
        logger.debug("Processing request: " + httpRequest);
      }
      try {
        CoreEvent event = PrivilegedEvent.getCurrentEvent();
        Callable<CoreEvent> muleInvoker =
            (Callable<CoreEvent>) event.getVariables().get(HTTP_CALLBACK_PROPERTY_KEY).getValue();
        CoreEvent response = muleInvoker.call();
        Message responseMessage = response.getMessage();
        // The body is converted to a byte array by the transformation service, and the MIME type
        // comes from the payload media type in RFC form.
        ByteArrayPayload payload = new ByteArrayPayload(new ByteArrayInputStream((byte[]) muleContext.getTransformationService()
            .transform(responseMessage, DataType.BYTE_ARRAY)
            .getPayload()
            .getValue()),
                                                        MIMEType
                                                            .valueOf(responseMessage.getPayload().getDataType().getMediaType()
                                                                .toRfcString()));

        // Assumes the downstream processor returns HTTP response attributes; any other attribute
        // type fails the cast and is wrapped below.
        HttpResponseAttributes httpResponseAttributes = (HttpResponseAttributes) responseMessage.getAttributes().getValue();

        Status status = Status.valueOf(httpResponseAttributes.getStatusCode());
        Headers headers = new Headers();
        for (Map.Entry<String, String> headerEntry : httpResponseAttributes.getHeaders().entrySet()) {
          String value = headerEntry.getValue();
          if (logger.isDebugEnabled()) {
            logger.debug("Adding header: " + headerEntry.getKey() + " Value: " + value);
          }
          // The loop keeps working on the object that set returns, so the assignment must stay.
          headers = headers.set(headerEntry.getKey(), value);
        }
        return new HTTPResponse(payload, status, headers);
      } catch (Exception e) {
        // Every failure is reported as an IOException, the only checked exception resolve
        // declares, with the real error kept as its cause.
        IOException iox = new IOException("Can't process HTTP request with Mule");
        iox.initCause(e);
        throw iox;
      }

    }

  }


  @Override
  public CoreEvent process(CoreEvent request, Processor messageProcessor) throws MuleException {
    HTTPRequest httpRequest = createHttpRequest(request);
    // The callback variable must be on the event installed as current on the next line, or the
    // resolver cannot find it on a miss.
    request = setHttpCacheCallback(request, messageProcessor);
    PrivilegedEvent.setCurrentEvent(request);
    HTTPResponse httpResponse = cache.execute(httpRequest);
    httpResponse.consume();

    if (logger.isDebugEnabled()) {
      logger.debug(String.format("CACHE STATISTICS hitRatio: %s hits: %s misses: %s ", cache.getStatistics().getHitRatio(),
                                 cache.getStatistics().getHits(), cache.getStatistics().getMisses()));
    }
    return createResponseEvent(request, httpResponse);
  }


  // Stores the downstream invocation in a variable so the response resolver can call it on a cache miss
  private CoreEvent setHttpCacheCallback(CoreEvent request, Processor messageProcessor) {

    // The lambda captures the event as it was before the variable was added, so the downstream
    // processor never sees the callback variable.
    return CoreEvent.builder(request).addVariable(HTTP_CALLBACK_PROPERTY_KEY, (Callable<CoreEvent>) () -> {
      return messageProcessor.process(request);
    }).build();
  }

  private HTTPRequest createHttpRequest(CoreEvent request) {

    Message message = request.getMessage();
    HttpRequestAttributes httpRequestAttributes = (HttpRequestAttributes) message.getAttributes().getValue();
    final String extraRequestUri = httpRequestAttributes.getRequestUri();

    final String baseRequestUri = httpRequestAttributes.getScheme() + "://"
        + httpRequestAttributes.getHeaders().get("host");
    final String requestUri = baseRequestUri + extraRequestUri;

    HTTPMethod httpMethod = getHttpMethod(request);
    HTTPRequest httpRequest = new HTTPRequest(requestUri, httpMethod);
    for (Map.Entry<String, String> headerEntry : httpRequestAttributes.getHeaders().entrySet()) {
      String value = headerEntry.getValue();
      if (logger.isDebugEnabled()) {
        logger.debug("Adding header: " + headerEntry.getKey() + " Value: " + value);
      }
      httpRequest = httpRequest.addHeader(headerEntry.getKey(), value);
    }
    return httpRequest;
  }

  private CoreEvent createResponseEvent(CoreEvent request, HTTPResponse httpResponse) {
    MultiMap<String, String> properties = new MultiMap<>();
    Headers headers = httpResponse.getHeaders();
    // Only the first value of each header is copied, so repeated headers reach the response as a
    // single value.
    for (String headerName : headers.keySet()) {
      properties.put(headerName, headers.getFirstHeader(headerName).getValue());
    }
    Message resultMessage = Message.builder().value(httpResponse.getPayload().getInputStream())
        .attributesValue(new HttpResponseAttributes(httpResponse.getStatus().getCode(),
                                                    httpResponse.getStatusLine().getMessage(), properties))
        .build();
    // The response event keeps the request's variables, including the callback variable, and
    // replaces only the message.
    return CoreEvent.builder(request).message(resultMessage).build();
  }

  private HTTPMethod getHttpMethod(CoreEvent event) {
    // Same precondition as createHttpRequest: the event must carry HTTP request attributes.
    return HTTPMethod.valueOf(((HttpRequestAttributes) event.getMessage().getAttributes().getValue()).getMethod());
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

}
