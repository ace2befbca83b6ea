// Stand-in for the workflow engine's checked exception.
package com.brarotro.workflow.remote;

public class WorkflowException extends Exception {
    public WorkflowException(String message) {
        super(message);
    }

    public WorkflowException(Throwable cause) {
        super(cause);
    }
}
