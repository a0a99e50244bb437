// Stand-in for the host runtime: the settings of a scheduler to create.
package org.mule.runtime.api.scheduler;

public class SchedulerConfig {

  private final String name;

  public SchedulerConfig(String name) {
    this.name = name;
  }

  public SchedulerConfig withName(String name) {
    return new SchedulerConfig(name);
  }

  public String getName() {
    return name;
  }
}
