// Stand-in for the document manager's factory lookup.
package com.brarotro.docmgr.remote;

public class IpiDocmgrFactoryUtil {
    public static IpiDocmgrFactoryUtil getFactory() {
        return new IpiDocmgrFactoryUtil();
    }

    public ResourceLocalHome getResourceLocalHome() {
        return ResourceStore.STORE;
    }
}
