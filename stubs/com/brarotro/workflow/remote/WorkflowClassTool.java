// Stand-in for the workflow engine's tool interface: the engine calls runTool on each activity.
package com.brarotro.workflow.remote;

import java.util.Map;

public interface WorkflowClassTool {
    Boolean runTool(ActivityItemLocal activityItem, Map parameters) throws AuditRollbackException;
}
