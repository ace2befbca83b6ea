// Stand-in for the workflow engine's local view of a workitem at an activity.
package com.brarotro.workflow.remote;

import javax.ejb.EJBLocalObject;

public interface ActivityItemLocal extends EJBLocalObject {
    WorkitemLocal getWorkitemLocal();

    String getWorkflowProcessId();

    String getActivityId();

    Integer getWorkitemId();
}
