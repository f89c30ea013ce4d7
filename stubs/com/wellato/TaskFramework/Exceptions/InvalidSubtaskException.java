// Stand-in for the task framework library that this module is built on (not available here).
package com.wellato.TaskFramework.Exceptions;

public class InvalidSubtaskException extends BaseException {

    public InvalidSubtaskException() {
        super(1005, "Invalid sub task");
    }
}
