// Stand-in for the host runtime: an object that the runtime initialises, starts, stops and disposes.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

public interface Lifecycle extends Initialisable {

  void start() throws MuleException;

  void stop() throws MuleException;

  void dispose();
}
