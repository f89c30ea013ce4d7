// Stand-in for the task framework library that this module is built on (not available here).
package com.wellato.TaskFramework.Constants;

public enum TaskState {
    NotStarted, Started, Paused, Ended, Errored, Cancelled
}
