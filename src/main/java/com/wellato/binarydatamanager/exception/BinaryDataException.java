package com.wellato.binarydatamanager.exception;

import com.wellato.TaskFramework.Exceptions.BaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom exception class encapsulating binary operation errors.
 */
public class BinaryDataException extends BaseException {

    /**
     * Serial version uid required for serializable interface
     */
    private static final long serialVersionUID = 1501716156365411313L;

    /**
     * Blob id for which this error has occured
     */
    private String blobId;

    /**
     * Collection of inner exceptions which can be useful debugging
     */
    private List<Throwable> innerExceptions;

    /**
     * Creates a binary data exception object
     * @param errorCode Error Code
     * @param errorDomain Error Message
     * @param blobId Blob id for which error has occured
     */
    public BinaryDataException(int errorCode, String errorDomain, String blobId) {
        super(errorCode, errorDomain);
        this.blobId = blobId;
        // Each instance gets its own empty list, so toString and addInnerException never see a
        // null list.
        innerExceptions = new ArrayList<Throwable>();
    }

    /**
     * Creates a binary data exception object
     * @param errorCode Error Code
     * @param errorDomain Error Message
     * @param cause Reference to the throwable object which caused this exception
     * @param blobId Blob id for which error has occured
     */
    public BinaryDataException(int errorCode, String errorDomain, Throwable cause, String blobId) {
        // The cause goes to the base class. innerExceptions starts empty and is filled only
        // through addInnerException.
        super(errorCode, errorDomain, cause);
        this.blobId = blobId;
        innerExceptions = new ArrayList<Throwable>();
    }

    /**
     * Overriden implementation of to string method which returns all details of the exception - along with inner exceptions
     * @return A detailed string representation of this exception object
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A null blobId prints as "null". For example, blobId "b7" gives the base text followed by
        // " caused for blob id b7" and a newline.
        builder.append(String.format("%s caused for blob id %s\n", super.toString(), blobId));
        for(Throwable error : innerExceptions) {
            // Writes one line per inner exception, in the order added. With none, only the header
            // line is returned.
            builder.append(error.toString()+"\n");
        }
        return builder.toString();
    }

    /**
     * Returns collection of inner exceptions in the exception object
     * @return Collection of inner exceptions
     */
    public List<Throwable> getInnerExceptions() {
        // Returns the live list, so changes made by the caller show up in toString.
        return innerExceptions;
    }

    /**
     * Adds all additional details of the inner exception which originally caused this exception
     * @param exception Exception which caused this exception object to be generated.
     */
    public void addInnerException(Throwable exception) {
        // Null is not rejected here. toString would then throw NullPointerException when it
        // reaches that entry.
        innerExceptions.add(exception);
    }
}
