// Stand-in for the host runtime: the registry that holds the runtime's services and injects them.
package org.mule.runtime.core.api;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.transformation.TransformationService;

public class MuleContext {

  /**
   * Only these six objects are registered here; Mule's registry also holds the application's own
   * objects.
   */
  private final List<Object> services = List.of(this, new LockFactory(), new SchedulerService(), new ObjectStoreManager(),
                                                new ObjectSerializer(), new TransformationService());

  public SchedulerConfig getSchedulerBaseConfig() {
    return new SchedulerConfig(null);
  }

  public TransformationService getTransformationService() {
    return lookup(TransformationService.class);
  }

  /**
   * @return the service of the given type, or null if this registry has none
   */
  public <T> T lookup(Class<T> type) {
    return services.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
  }

  /**
   * Sets the services, matched by type, into the object's fields and one-argument methods that are
   * annotated with javax.inject or jakarta.inject {@code @Inject}, in its class and superclasses.
   */
  public <T> T inject(T object) {
    for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
      try {
        for (Field field : type.getDeclaredFields()) {
          Object service = injected(field) ? lookup(field.getType()) : null;
          if (service != null) {
            field.setAccessible(true);
            field.set(object, service);
          }
        }
        for (Method method : type.getDeclaredMethods()) {
          Object service = injected(method) && method.getParameterCount() == 1 ? lookup(method.getParameterTypes()[0]) : null;
          if (service != null) {
            method.setAccessible(true);
            method.invoke(object, service);
          }
        }
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Unable to inject " + object, e);
      }
    }
    return object;
  }

  private static boolean injected(AccessibleObject member) {
    return member.isAnnotationPresent(javax.inject.Inject.class) || member.isAnnotationPresent(jakarta.inject.Inject.class);
  }
}
