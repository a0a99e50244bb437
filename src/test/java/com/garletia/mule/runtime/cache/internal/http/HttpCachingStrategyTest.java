/*
 * Tests HttpCachingStrategy with a flow step that counts its runs and answers a GET with status
 * 200, the body "items body" and, when given, a Cache-Control header. A cacheable response should
 * be served again on a second identical GET without running the flow, whether the call goes
 * through process or through the reactive transformProcessor. A response without cache headers is
 * fetched each time.
 */
package com.garletia.mule.runtime.cache.internal.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.extension.http.api.HttpResponseAttributes;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;

import reactor.core.publisher.Mono;

class HttpCachingStrategyTest {

  /**
   * A fresh strategy and run counter come with each test instance, so the two tests share no
   * cached entries.
   */
  private final HttpCachingStrategy strategy = new MuleContext().inject(new HttpCachingStrategy());
  private final AtomicInteger runs = new AtomicInteger();

  private Processor flow(String cacheControl) {
    MultiMap<String, String> headers = new MultiMap<>();
    if (cacheControl != null) {
      headers.put("Cache-Control", cacheControl);
    }
    return event -> {
      runs.incrementAndGet();
      return CoreEvent.builder(event).message(Message.builder().value("items body")
          .attributesValue(new HttpResponseAttributes(200, "OK", headers)).build()).build();
    };
  }

  /**
   * Every call uses the same method, URI and host, so repeated requests match one another.
   */
  private static CoreEvent get() {
    MultiMap<String, String> headers = new MultiMap<>();
    headers.put("host", "localhost");
    return CoreEvent.builder(new EventContext() {})
        .message(Message.builder().attributesValue(new HttpRequestAttributes("GET", "http", "/items", headers)).build())
        .build();
  }

  private static String body(CoreEvent response) throws IOException {
    // Responses are read as an InputStream even though the flow answers with a String, so the test
    // expects the strategy to return the body as a stream each time.
    return new String(((InputStream) response.getMessage().getPayload().getValue()).readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  void cacheableResponseIsServedFromTheCache() throws MuleException, IOException {
    Processor flow = flow("max-age=60");

    CoreEvent first = strategy.process(get(), flow);
    CoreEvent second = Mono.just(get()).transform(strategy.transformProcessor(flow)).block();

    // The reactive call hit the entry that the first call stored, so there is one run.
    assertEquals(1, runs.get());
    for (CoreEvent response : new CoreEvent[] {first, second}) {
      assertEquals("items body", body(response));
      HttpResponseAttributes attributes = (HttpResponseAttributes) response.getMessage().getAttributes().getValue();
      assertEquals(200, attributes.getStatusCode());
      assertEquals("max-age=60", attributes.getHeaders().get("Cache-Control"));
    }
  }

  @Test
  void responseWithoutCacheHeadersIsNotKept() throws MuleException, IOException {
    Processor flow = flow(null);

    assertEquals("items body", body(strategy.process(get(), flow)));
    assertEquals("items body", body(strategy.process(get(), flow)));
    assertEquals(2, runs.get());
  }
}
