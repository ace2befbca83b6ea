// Stand-in for the workflow engine's client home.
package com.brarotro.workflow.remote;

public interface WorkflowClientHome {
    WorkflowClient create();
}
