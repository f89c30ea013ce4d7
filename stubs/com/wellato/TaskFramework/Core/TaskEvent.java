// Stand-in for the task framework library that this module is built on (not available here).
package com.wellato.TaskFramework.Core;

import com.wellato.TaskFramework.Constants.TaskState;

import java.util.Map;

/**
 * A state change of a task, or an update of its output (previous and current state equal).
 */
public class TaskEvent {

    private final Task source;
    private final TaskState previousState;
    private final TaskState currentState;

    public TaskEvent(Task source, TaskState previousState, TaskState currentState) {
        this.source = source;
        this.previousState = previousState;
        this.currentState = currentState;
    }

    public Task getEventSourceTask() {
        return source;
    }

    public TaskState getPreviousTaskState() {
        return previousState;
    }

    public TaskState getCurrentTaskState() {
        return currentState;
    }

    public Map<String, Object> getOutputContext() {
        return source.getOutputContext();
    }

    public Map<String, Object> getErrorContext() {
        return source.getErrorContext();
    }
}
