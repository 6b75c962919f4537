package com.renletro.service.tasks;

/** Indicates that an implementing object supplies its own
  * {@link TaskServices} implementation.
  */
public interface ProvidesTaskServices {
  /**
   * Returns the TaskServices instance that the implementing object supplies.
   */
  TaskServices getTaskServices();
}
