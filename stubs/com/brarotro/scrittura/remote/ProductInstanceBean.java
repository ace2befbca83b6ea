// Stand-in for the product server's product instance bean: typed values, a docmgr folder and a
// default document.
package com.brarotro.scrittura.remote;

import com.brarotro.docmgr.remote.ResourceBean;
import com.brarotro.docmgr.remote.ResourceStore;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.scrittura.proddef.ProductFactory;
import com.brarotro.scrittura.proddef.VariableDefinition;
import com.brarotro.scrittura.prodinst.VariableImpl;
import com.brarotro.tools.remote.BeanSupport;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * getEJBHome and getEJBLocalHome, inherited from BeanSupport, throw EJBException in this stub,
 * unlike an EJB container, whose entity objects return their home.
 */
public class ProductInstanceBean extends BeanSupport implements ProductInstanceLocal {
    private final Integer id;
    private final String productType;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    Integer folderId;
    private Integer defaultDoc;

    ProductInstanceBean(Integer id, String productType) {
        this.id = id;
        this.productType = productType;
    }

    private VariableDefinition variable(String name) {
        return ProductFactory.getProductDef(productType).getVariable(name);
    }

    public Object getPrimaryKey() {
        return id;
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, Object value) throws ValidationException {
        VariableDefinition def = variable(name);
        if (def != null && (value instanceof String || value != null && def.getValueType().equals("String"))) {
            value = VariableImpl.getImpl(def.getValueType()).toValue(name, value.toString());
        }
        values.put(name, value);
    }

    public Map getValueStringMap() {
        HashMap<String, String> strings = new HashMap<>();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (value.getValue() != null) {
                strings.put(value.getKey(), VariableImpl.storageString(value.getValue()));
            }
        }
        return strings;
    }

    public String getProductType() {
        return productType;
    }

    public String getCommonRefId() {
        return (String) values.get("CommonReferenceID");
    }

    public Integer getProdinstId() {
        return id;
    }

    public Integer getDocmgrDoc() {
        return defaultDoc;
    }

    public Integer getDocmgrFolder() {
        return folderId;
    }

    public Integer saveDoc(String title, byte[] data, String filename, boolean isDefault, boolean generate) {
        return store(ResourceStore.STORE.createDocument(folderId, title), data, filename, isDefault);
    }

    public Integer saveDoc(String title, byte[] data, String filename, boolean isDefault, boolean generate,
            boolean newDocument) {
        List found = (List) ResourceStore.STORE.findByParentIdResourceTypeAndIndex0(folderId, ResourceStore.DOCUMENT, title);
        if (found.isEmpty()) {
            return saveDoc(title, data, filename, isDefault, generate);
        }
        ResourceBean doc = (ResourceBean) found.get(0);
        doc.lockCurrentVersion();
        doc.addNewVersion();
        return store(doc, data, filename, isDefault);
    }

    private Integer store(ResourceBean doc, byte[] data, String filename, boolean isDefault) {
        FileData file = new FileData();
        file.data = data;
        file.extension = filename == null || filename.indexOf('.') < 0 ? "" : filename.substring(filename.lastIndexOf('.') + 1);
        doc.putFile(file);
        doc.unlockCurrentVersion();
        if (isDefault) {
            defaultDoc = doc.getId();
        }
        return doc.getId();
    }

    public void remove() {
        ProductInstanceStore.STORE.remove(id);
    }
}
