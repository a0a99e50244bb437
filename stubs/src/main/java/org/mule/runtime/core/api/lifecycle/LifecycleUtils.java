// Stand-in for the host runtime: applies a lifecycle phase to an object that has it.
package org.mule.runtime.core.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.core.api.MuleContext;
import org.slf4j.Logger;

/**
 * Start, stop and dispose act only on full Lifecycle objects in this stub, unlike the runtime,
 * which checks Startable, Stoppable and Disposable separately.
 */
public class LifecycleUtils {

  public static void initialiseIfNeeded(Object object, boolean inject, MuleContext muleContext)
      throws InitialisationException {
    if (inject && muleContext != null) {
      muleContext.inject(object);
    }
    if (object instanceof Initialisable) {
      ((Initialisable) object).initialise();
    }
  }

  public static void startIfNeeded(Object object) throws MuleException {
    if (object instanceof Lifecycle) {
      ((Lifecycle) object).start();
    }
  }

  public static void stopIfNeeded(Object object) throws MuleException {
    if (object instanceof Lifecycle) {
      ((Lifecycle) object).stop();
    }
  }

  public static void disposeIfNeeded(Object object, Logger logger) {
    if (object instanceof Lifecycle) {
      try {
        ((Lifecycle) object).dispose();
      } catch (RuntimeException e) {
        logger.warn("Error disposing " + object, e);
      }
    }
  }
}
