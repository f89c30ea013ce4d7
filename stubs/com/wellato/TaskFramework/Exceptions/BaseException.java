// Stand-in for the task framework library that this module is built on (not available here).
package com.wellato.TaskFramework.Exceptions;

public class BaseException extends Exception {

    private final int errorCode;
    private final String errorDomain;

    public BaseException(int errorCode, String errorDomain) {
        super(errorDomain);
        this.errorCode = errorCode;
        this.errorDomain = errorDomain;
    }

    public BaseException(int errorCode, String errorDomain, Throwable cause) {
        super(errorDomain, cause);
        this.errorCode = errorCode;
        this.errorDomain = errorDomain;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDomain() {
        return errorDomain;
    }
}
