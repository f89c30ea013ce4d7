// Stand-in for the task framework library that this module is built on (not available here).
package com.wellato.TaskFramework.Core;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Exceptions.CyclicParentChildHierarchyException;
import com.wellato.TaskFramework.Exceptions.InvalidSubtaskException;
import com.wellato.TaskFramework.Exceptions.InvalidTaskInputException;
import com.wellato.TaskFramework.Exceptions.TaskAlreadyStartedException;
import com.wellato.TaskFramework.Exceptions.TooManySubTasksException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A unit of work with a state, input, output and error contexts, listeners and sub tasks. Events
 * reach the listeners synchronously, on the thread that changed the state. A task without a parent
 * runs on a thread of its own; its sub tasks run on that thread, started in the order they were
 * added, each after receiving a copy of the parent's input context.
 */
public class Task implements ITaskListener {

    private static final int MAX_SUB_TASKS = 8;

    private final String name;
    private volatile TaskState state = TaskState.NotStarted;
    private Task parent;
    private final List<Task> subTasks = new ArrayList<>();
    private final CopyOnWriteArrayList<ITaskListener> listeners = new CopyOnWriteArrayList<>();

    protected Map<String, Object> inputContext = new HashMap<>();
    protected Map<String, Object> outputContext = new HashMap<>();
    protected Map<String, Object> errorContext = new HashMap<>();

    public Task(String name) {
        this.name = name;
        errorContext.put("ErrorContext", new ArrayList<Throwable>());
    }

    public String getName() {
        return name;
    }

    public TaskState getState() {
        return state;
    }

    public Map<String, Object> getInputContext() {
        return inputContext;
    }

    public Map<String, Object> getOutputContext() {
        return outputContext;
    }

    public Map<String, Object> getErrorContext() {
        return errorContext;
    }

    protected void setState(TaskState newState) {
        TaskState previous = state;
        state = newState;
        publish(new TaskEvent(this, previous, newState));
    }

    /** Tells the listeners that the output context changed, while the state stays. */
    protected void taskContextUpdated() {
        TaskState current = state;
        publish(new TaskEvent(this, current, current));
    }

    private void publish(TaskEvent event) {
        for (ITaskListener listener : listeners) {
            listener.taskEventReceived(event);
        }
    }

    public void subscribeForTaskUpdates(ITaskListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unsubscribeForTaskUpdates(ITaskListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void taskEventReceived(TaskEvent event) {
    }

    public void addSubTask(Task subTask) throws TaskAlreadyStartedException, TooManySubTasksException,
            CyclicParentChildHierarchyException, InvalidSubtaskException {
        if (subTask == null || subTask == this || subTask.parent != null) {
            throw new InvalidSubtaskException();
        }
        if (state != TaskState.NotStarted) {
            throw new TaskAlreadyStartedException();
        }
        if (subTasks.size() >= MAX_SUB_TASKS) {
            throw new TooManySubTasksException();
        }
        for (Task ancestor = parent; ancestor != null; ancestor = ancestor.parent) {
            if (ancestor == subTask) {
                throw new CyclicParentChildHierarchyException();
            }
        }
        subTasks.add(subTask);
        subTask.parent = this;
        subTask.subscribeForTaskUpdates(this);
    }

    /** Starts the task, or starts again a paused, ended or errored one. */
    public void start() {
        errorContext.put("ErrorContext", new ArrayList<Throwable>());
        setState(TaskState.Started);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    validateInput();
                } catch (InvalidTaskInputException e) {
                    raiseError(e);
                    return;
                }
                execute();
            }
        };
        if (parent == null) {
            new Thread(run, name).start();
        } else {
            run.run();
        }
    }

    public void validateInput() throws InvalidTaskInputException {
    }

    public void execute() {
        for (Task subTask : subTasks) {
            subTask.inputContext.putAll(inputContext);
            subTask.start();
        }
    }

    public void pause() {
        setState(TaskState.Paused);
    }

    /** Cancels the sub tasks, then this task. */
    public void stop() {
        for (Task subTask : subTasks) {
            subTask.stop();
        }
        setState(TaskState.Cancelled);
    }

    @SuppressWarnings("unchecked")
    protected void raiseError(Throwable error) {
        ((List<Throwable>) errorContext.get("ErrorContext")).add(error);
        setState(TaskState.Errored);
    }

    @SuppressWarnings("unchecked")
    protected void handleTaskError(Task task) {
        List<Throwable> errors = (List<Throwable>) task.getErrorContext().get("ErrorContext");
        ((List<Throwable>) errorContext.get("ErrorContext")).addAll(errors);
        setState(TaskState.Errored);
    }
}
