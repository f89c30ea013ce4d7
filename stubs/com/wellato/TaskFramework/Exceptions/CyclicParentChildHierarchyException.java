// Stand-in for the task framework library that this module is built on (not available here).
package com.wellato.TaskFramework.Exceptions;

public class CyclicParentChildHierarchyException extends BaseException {

    public CyclicParentChildHierarchyException() {
        super(1004, "A task cannot be a sub task of its own sub task");
    }
}
