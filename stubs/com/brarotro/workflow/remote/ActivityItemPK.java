// Stand-in for the workflow engine's activity item key.
package com.brarotro.workflow.remote;

import java.io.Serializable;

public class ActivityItemPK implements Serializable {
    final String activity;
    final Integer workitemId;

    public ActivityItemPK(String activity, Integer workitemId, String process, String workflow) {
        this.activity = activity;
        this.workitemId = workitemId;
    }
}
