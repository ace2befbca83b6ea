// Stand-in for the workflow engine's client factory; every client reaches the one in-memory server.
package com.brarotro.workflow.remote;

public class WorkflowClientFactory {
    public WorkflowClientFactory() {
    }

    public WorkflowClientFactory(String user, String password, String host, String port) {
    }

    public WorkflowClientHome getClientHome() {
        return WorkflowServer.SERVER;
    }

    public WorkflowStateHome getStateHome() {
        return new WorkflowStateHome();
    }
}
