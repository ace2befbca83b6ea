// Stand-in for the workflow engine's exception that asks it to roll the activity back.
package com.brarotro.workflow.remote;

public class AuditRollbackException extends Exception {
    public AuditRollbackException(String message) {
        super(message);
    }
}
