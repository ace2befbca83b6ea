// Stand-in for the workflow engine's state home; nothing calls it.
package com.brarotro.workflow.remote;

public class WorkflowStateHome {
}
