// Stand-in for the workflow engine's remote view of a workitem at an activity.
package com.brarotro.workflow.remote;

import javax.ejb.EJBObject;

public interface ActivityItem extends EJBObject {
    String getWorkflowProcessId();

    String getActivityId();

    Integer getWorkitemId();

    Workitem getWorkitem();

    /** Fires the event: the item moves on to the activity the event names. */
    void changeState(String event, int objectType);
}
