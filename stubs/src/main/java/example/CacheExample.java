// Example that plays the host runtime's part: it starts a caching strategy and sends events through it.
package example;

import com.garletia.mule.runtime.cache.internal.ObjectStoreCachingStrategy;

import java.util.concurrent.atomic.AtomicInteger;

import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;

public class CacheExample {

  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println("usage: CacheExample PAYLOAD...");
      System.exit(1);
    }
    ObjectStoreCachingStrategy strategy = new ObjectStoreCachingStrategy();
    strategy.setName("example");
    new MuleContext().inject(strategy);
    strategy.initialise();
    strategy.start();

    AtomicInteger runs = new AtomicInteger();
    Processor step = event -> {
      runs.incrementAndGet();
      String payload = (String) event.getMessage().getPayload().getValue();
      return CoreEvent.builder(event).message(Message.builder().value(payload.toUpperCase()).build()).build();
    };
    try {
      for (String arg : args) {
        CoreEvent event = CoreEvent.builder(new EventContext() {}).message(Message.builder().value(arg).build()).build();
        CoreEvent response = strategy.process(event, step);
        System.out.println(arg + " -> " + response.getMessage().getPayload().getValue() + " (step runs: " + runs.get() + ")");
      }
    } finally {
      strategy.stop();
      strategy.dispose();
    }
  }
}
