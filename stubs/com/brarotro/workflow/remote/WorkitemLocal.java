// Stand-in for the workflow engine's local workitem.
package com.brarotro.workflow.remote;

import javax.ejb.EJBLocalObject;

public interface WorkitemLocal extends EJBLocalObject {
    WorkitemData getData() throws WorkflowException;

    void setData(WorkitemData data);

    /** The attached product instance. */
    EJBLocalObject getRemoteItem();

    void attachRemoteHandle(String remoteType, Integer remoteId);
}
