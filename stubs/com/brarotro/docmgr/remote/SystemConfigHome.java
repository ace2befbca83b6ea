// Stand-in for the document manager's system configuration home.
package com.brarotro.docmgr.remote;

public class SystemConfigHome {
    public SystemConfig create() {
        return new SystemConfig();
    }
}
