// Stand-in for the product server's local view of a product instance.
package com.brarotro.scrittura.remote;

import java.util.Map;

import javax.ejb.EJBLocalObject;

public interface ProductInstanceLocal extends EJBLocalObject {
    Object getValue(String name);

    /** Text is converted to the variable's type; a name the product lacks is stored as given. */
    void setValue(String name, Object value) throws ValidationException;

    /** Every value as its storage string. */
    Map getValueStringMap();

    String getProductType();

    String getCommonRefId();

    Integer getProdinstId();

    /** The default document. */
    Integer getDocmgrDoc();

    Integer getDocmgrFolder();

    /** Saves a new document titled title in the instance's folder and returns its id. */
    Integer saveDoc(String title, byte[] data, String filename, boolean isDefault, boolean generate)
            throws GenerationException;

    /** As above, but adds a new version to the document of that title when there is one. */
    Integer saveDoc(String title, byte[] data, String filename, boolean isDefault, boolean generate, boolean newDocument)
            throws GenerationException;
}
