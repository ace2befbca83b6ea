// Stand-in for the document manager's in-server factory: all homes serve the one in-memory store.
package com.brarotro.docmgr.util;

import com.brarotro.docmgr.remote.ResourceHome;
import com.brarotro.docmgr.remote.ResourceLocalHome;
import com.brarotro.docmgr.remote.ResourceStore;
import com.brarotro.docmgr.remote.SystemConfigHome;

public class DocMgrFactoryInternal implements DocMgrFactory {
    public static DocMgrFactoryInternal getInstance() {
        return new DocMgrFactoryInternal();
    }

    public ResourceHome getResourceHome() {
        return ResourceStore.STORE;
    }

    public ResourceLocalHome getLocalHome() {
        return ResourceStore.STORE;
    }

    public SystemConfigHome getSystemConfigHome() {
        return new SystemConfigHome();
    }
}
