// Stand-in for the host runtime: an object that the runtime initialises.
package org.mule.runtime.api.lifecycle;

public interface Initialisable {

  void initialise() throws InitialisationException;
}
