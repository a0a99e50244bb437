// Stand-in for the host runtime: the context that an event, and the copies made of it, belong to.
package org.mule.runtime.api.event;

/**
 * Empty here, unlike the runtime's interface, so the tests can implement it anonymously.
 */
public interface EventContext {
}
