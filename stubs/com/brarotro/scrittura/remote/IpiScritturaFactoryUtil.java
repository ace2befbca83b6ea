// Stand-in for the product server's factory lookup.
package com.brarotro.scrittura.remote;

public class IpiScritturaFactoryUtil {
    public static IpiScritturaFactoryUtil getFactory() {
        return new IpiScritturaFactoryUtil();
    }

    public ProductInstanceLocalHome getProductInstanceLocalHome() {
        return ProductInstanceStore.STORE;
    }
}
