/*
 * Logs workflow audit events and implements WorkflowAuditor. getInstance creates one shared
 * instance on its first call, under the class lock. Each notification turns the given EJB handle
 * into its remote interface with PortableRemoteObject.narrow and writes one info line. Any failure
 * in the handle lookup, the narrowing or a remote getter is logged as a warning with its stack
 * trace and then swallowed, so neither method throws AuditRollbackException.
 */
package com.brarotro.inbound;

import com.brarotro.workflow.remote.ActivityItem;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowAuditor;
import com.brarotro.workflow.remote.Workitem;

import javax.ejb.Handle;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;

public class Auditor implements WorkflowAuditor {
    private static Category log = Category.getInstance(Auditor.class);
    public static Auditor _inst;

    public static synchronized Auditor getInstance() {
        if (_inst==null) {
            _inst = new Auditor();
        }
        return(_inst);
    }

    /**
     * The logged workitem id is read from the remote Workitem, not taken from the workitemId
     * argument.
     */
    public void stateArrivalNotification(Handle activityHandle, String wfProcessId, String activityId, String activityName, String workitemId) throws AuditRollbackException {
        Workitem activity = null;

        try {
            activity = (Workitem)PortableRemoteObject.narrow(activityHandle.getEJBObject(), Workitem.class);
            log.info("+++++++ AUDITOR +++++++ State Change for " + wfProcessId + "." + activity.getWorkitemId() + " to " + activityName + " on " + activityId);
        } catch (Exception e) {
            log.warn(e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * The process, workitem and activity ids all come from the remote ActivityItem; only the state
     * name comes from the arguments.
     */
    public void stateChangeNotification(Handle activityHandle, String activityStateName, String workitemId) throws AuditRollbackException {
        ActivityItem activity = null;

        try {
            activity = (ActivityItem)PortableRemoteObject.narrow(activityHandle.getEJBObject(), ActivityItem.class);
            log.info("+++++++ AUDITOR +++++++ State Change for " + activity.getWorkflowProcessId() + "." + activity.getWorkitemId() + " to " + activityStateName + " on " + activity.getActivityId());
        } catch (Exception e) {
            log.warn(e.getMessage());
            e.printStackTrace();
        }

    }
}
