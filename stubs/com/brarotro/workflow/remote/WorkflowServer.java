// Stand-in for the workflow engine's client service: workitems and their activity items, in memory.
package com.brarotro.workflow.remote;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.ejb.Handle;

public class WorkflowServer implements WorkflowClientHome, WorkflowClient {
    static final WorkflowServer SERVER = new WorkflowServer();

    private final TreeMap<Integer, ActivityItemBean> items = new TreeMap<>();
    private int lastId = 0;

    public WorkflowClient create() {
        return this;
    }

    public synchronized Handle createWorkitem(String workflow, String activity, Object first, Object second,
            Object third, int priority) {
        WorkitemBean workitem = new WorkitemBean(++lastId);
        items.put(workitem.getWorkitemId(), new ActivityItemBean(workflow, activity, workitem));
        return workitem.getHandle();
    }

    public synchronized List getWorkListForActivity(String workflow, String activity) {
        List handles = new ArrayList();
        for (ActivityItemBean item : items.values()) {
            if (item.getWorkflowProcessId().equals(workflow) && item.getActivityId().equals(activity)) {
                handles.add(item.getHandle());
            }
        }
        return handles;
    }

    public synchronized ActivityItem getActivityItem(ActivityItemPK key) {
        ActivityItemBean item = items.get(key.workitemId);
        return item != null && item.getActivityId().equals(key.activity) ? item : null;
    }
}
