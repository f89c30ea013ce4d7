// Stand-in for the task framework library that this module is built on (not available here).
package com.wellato.TaskFramework.Core;

public interface ITaskListener {
    void taskEventReceived(TaskEvent event);
}
