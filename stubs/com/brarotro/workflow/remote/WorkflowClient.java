// Stand-in for the workflow engine's client session.
package com.brarotro.workflow.remote;

import java.util.List;

import javax.ejb.Handle;

public interface WorkflowClient {
    /** Creates a workitem at the activity and returns the Handle of its Workitem; the stand-in
     *  leaves the three Objects and the priority unused. */
    Handle createWorkitem(String workflow, String activity, Object first, Object second, Object third, int priority);

    /** Handles of the ActivityItems now at the activity. */
    List getWorkListForActivity(String workflow, String activity);

    ActivityItem getActivityItem(ActivityItemPK key);
}
