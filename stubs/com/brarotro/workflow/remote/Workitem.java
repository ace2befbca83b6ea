// Stand-in for the workflow engine's remote workitem.
package com.brarotro.workflow.remote;

import javax.ejb.EJBObject;

public interface Workitem extends EJBObject {
    Integer getWorkitemId();

    WorkitemData getData() throws WorkflowException;

    void setData(WorkitemData data);

    void attachRemoteHandle(String remoteType, Integer remoteId);
}
