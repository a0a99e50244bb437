// Stand-in for the host runtime: creates the schedulers.
package org.mule.runtime.api.scheduler;

public class SchedulerService {

  public Scheduler ioScheduler(SchedulerConfig config) {
    return new Scheduler(config.getName());
  }

  /**
   * This stand-in has no pools for cpu work, so no thread is one of them.
   */
  public boolean isCurrentThreadForCpuWork() {
    return false;
  }
}
