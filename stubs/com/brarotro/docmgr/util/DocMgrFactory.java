// Stand-in for the document manager's factory of remote homes.
package com.brarotro.docmgr.util;

import com.brarotro.docmgr.remote.ResourceHome;
import com.brarotro.docmgr.remote.SystemConfigHome;

public interface DocMgrFactory {
    ResourceHome getResourceHome();

    SystemConfigHome getSystemConfigHome();
}
