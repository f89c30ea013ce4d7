// Stand-in for the task framework library that this module is built on (not available here).
package com.wellato.TaskFramework.Exceptions;

public class TaskAlreadyStartedException extends BaseException {

    public TaskAlreadyStartedException() {
        super(1002, "Sub tasks can only be added before the task starts");
    }
}
