// Stand-in for the workflow engine's auditor interface: notified on arrivals and state changes.
package com.brarotro.workflow.remote;

import javax.ejb.Handle;

public interface WorkflowAuditor {
    void stateArrivalNotification(Handle handle, String wfProcessId, String activityId, String activityName, String workitemId)
            throws AuditRollbackException;

    void stateChangeNotification(Handle handle, String activityStateName, String workitemId) throws AuditRollbackException;
}
