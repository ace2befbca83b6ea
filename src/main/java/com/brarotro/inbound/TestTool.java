/*
 * Workflow tool that prints a marker line with the activity's process, activity and workitem ids
 * and the "value" parameter, then returns true.
 */
package com.brarotro.inbound;

import com.brarotro.tools.remote.OutputLogger;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;

import java.util.Map;

public class TestTool
  implements WorkflowClassTool
{
  public static TestTool getInstance() {
    return new TestTool();
  }

  public Boolean runTool(ActivityItemLocal activityItem, Map parms)
    throws AuditRollbackException
  {
    try
    {
      OutputLogger.println("========= Running TestTool on: " + 
          activityItem.getWorkflowProcessId() + 
          "." + activityItem.getActivityId() + 
          "." + activityItem.getWorkitemId() + 
          " with value=" + parms.get("value") + 
          " ======");
    }
    catch (Exception e) {
      // Any exception while building or printing the line, such as a null parms map, gives false
      // instead of propagating.
      return Boolean.FALSE;
    }
    return Boolean.TRUE;
  }
}
