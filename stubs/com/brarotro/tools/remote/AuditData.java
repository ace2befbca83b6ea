// Stand-in for the platform's audit trail entry.
package com.brarotro.tools.remote;

import java.io.Serializable;

public class AuditData implements Serializable {
    public String action;
    public String actionType;
    public String activity;
    public int refId;
    public String refType;
    public String user;

    public String toString() {
        return user + " " + activity + " (" + actionType + ") " + refType + " " + refId + ": " + action;
    }
}
