// Stand-in for the host runtime: the immutable event class, and the event current on each thread.
package org.mule.runtime.core.privileged.event;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.event.CoreEvent;

public final class PrivilegedEvent implements CoreEvent {

  private static final ThreadLocal<CoreEvent> CURRENT_EVENT = new ThreadLocal<>();

  private final EventContext context;
  private final Message message;
  private final Map<String, TypedValue<?>> variables;

  private PrivilegedEvent(EventContext context, Message message, Map<String, TypedValue<?>> variables) {
    this.context = context;
    this.message = message;
    this.variables = Collections.unmodifiableMap(variables);
  }

  @Override
  public EventContext getContext() {
    return context;
  }

  @Override
  public Message getMessage() {
    return message;
  }

  @Override
  public Map<String, TypedValue<?>> getVariables() {
    return variables;
  }

  public static CoreEvent getCurrentEvent() {
    return CURRENT_EVENT.get();
  }

  public static void setCurrentEvent(CoreEvent event) {
    CURRENT_EVENT.set(event);
  }

  public static Builder builder(EventContext context) {
    return new Builder(context, null, new HashMap<>());
  }

  public static Builder builder(CoreEvent event) {
    return builder(event, false);
  }

  /**
   * Messages are immutable and shared by every copy; the variables are always copied, so a shallow
   * copy is the same as a full one here.
   */
  public static Builder builder(CoreEvent event, boolean shallowCopy) {
    return new Builder(event.getContext(), event.getMessage(), new HashMap<>(event.getVariables()));
  }

  /**
   * The events here carry no error, item sequence info or security context, so the builder has
   * nothing to set for them.
   */
  public static final class Builder {

    private final EventContext context;
    private Message message;
    private final Map<String, TypedValue<?>> variables;

    private Builder(EventContext context, Message message, Map<String, TypedValue<?>> variables) {
      this.context = context;
      this.message = message;
      this.variables = variables;
    }

    public Builder message(Message message) {
      this.message = message;
      return this;
    }

    public Builder addVariable(String key, Object value) {
      variables.put(key, new TypedValue<>(value));
      return this;
    }

    public Builder clearVariables() {
      variables.clear();
      return this;
    }

    public Builder error(Object error) {
      return this;
    }

    public Builder itemSequenceInfo(Optional<?> itemSequenceInfo) {
      return this;
    }

    public Builder securityContext(Object securityContext) {
      return this;
    }

    public PrivilegedEvent build() {
      return new PrivilegedEvent(context, message, variables);
    }
  }
}
