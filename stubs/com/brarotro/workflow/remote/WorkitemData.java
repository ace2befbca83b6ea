// Stand-in for the workflow engine's workitem data: the property bag and the attached remote item.
package com.brarotro.workflow.remote;

import java.io.Serializable;
import java.util.HashMap;

public class WorkitemData implements Serializable {
    private HashMap properties = new HashMap();
    Integer workitemId;
    String remoteType;
    Integer remoteId;

    public HashMap getProperties() {
        return properties;
    }

    public void setProperties(HashMap properties) {
        this.properties = properties;
    }

    public Integer getRemoteId() {
        return remoteId;
    }

    public String getRemoteType() {
        return remoteType;
    }

    public Integer getWorkitemId() {
        return workitemId;
    }
}
