// Stand-in for the host runtime: the base class of a flow's components.
package org.mule.runtime.api.component;

public abstract class AbstractComponent {
}
