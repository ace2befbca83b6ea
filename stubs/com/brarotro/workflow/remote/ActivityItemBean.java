// Stand-in for the workflow engine's activity item bean: a workitem at an activity of a workflow.
package com.brarotro.workflow.remote;

import com.brarotro.tools.remote.BeanSupport;

public class ActivityItemBean extends BeanSupport implements ActivityItem, ActivityItemLocal {
    private final String workflow;
    private String activity;
    private final WorkitemBean workitem;

    ActivityItemBean(String workflow, String activity, WorkitemBean workitem) {
        this.workflow = workflow;
        this.activity = activity;
        this.workitem = workitem;
    }

    public Object getPrimaryKey() {
        return new ActivityItemPK(activity, workitem.getWorkitemId(), workflow, workflow);
    }

    public String getWorkflowProcessId() {
        return workflow;
    }

    public String getActivityId() {
        return activity;
    }

    public Integer getWorkitemId() {
        return workitem.getWorkitemId();
    }

    public Workitem getWorkitem() {
        return workitem;
    }

    public WorkitemLocal getWorkitemLocal() {
        return workitem;
    }

    public void changeState(String event, int objectType) {
        activity = event;
    }
}
