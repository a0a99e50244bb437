// Stand-in for the host runtime: a thread pool whose threads carry the scheduler's name.
package org.mule.runtime.api.scheduler;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class Scheduler extends ScheduledThreadPoolExecutor {

  Scheduler(String name) {
    super(Runtime.getRuntime().availableProcessors(), task -> new Thread(task, name));
  }

  /**
   * Runs the tasks already given, then ends the threads.
   */
  public void stop() {
    shutdown();
  }
}
