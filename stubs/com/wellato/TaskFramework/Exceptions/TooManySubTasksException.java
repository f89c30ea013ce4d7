// Stand-in for the task framework library that this module is built on (not available here).
package com.wellato.TaskFramework.Exceptions;

public class TooManySubTasksException extends BaseException {

    public TooManySubTasksException() {
        super(1003, "Too many sub tasks");
    }
}
