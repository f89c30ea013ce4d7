// Stand-in for the task framework library that this module is built on (not available here).
package com.wellato.TaskFramework.Exceptions;

public class InvalidTaskInputException extends BaseException {

    public InvalidTaskInputException(Throwable cause) {
        super(1001, "Invalid task input", cause);
    }
}
