// Stand-in for the product server's store of product instances, in memory.
package com.brarotro.scrittura.remote;

import com.brarotro.docmgr.remote.ResourceStore;
import com.brarotro.scrittura.proddef.ProductFactory;
import com.brarotro.scrittura.proddef.VariableDefinition;
import com.brarotro.scrittura.prodinst.VariableImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.ejb.ObjectNotFoundException;

public class ProductInstanceStore implements ProductInstanceLocalHome {
    public static final ProductInstanceStore STORE = new ProductInstanceStore();

    private final TreeMap<Integer, ProductInstanceBean> instances = new TreeMap<>();
    private int lastId = 0;

    /** Creates an instance of the product with these values, and its folder titled by its CommonReferenceID. */
    public ProductInstanceBean create(String productType, Map<String, ?> values) throws ValidationException {
        if (ProductFactory.getProductDef(productType) == null) {
            throw new ValidationException("No product " + productType);
        }
        ProductInstanceBean bean = new ProductInstanceBean(++lastId, productType);
        for (Map.Entry<String, ?> value : values.entrySet()) {
            bean.setValue(value.getKey(), value.getValue());
        }
        bean.folderId = ResourceStore.STORE.createChildFolder(bean.getCommonRefId(), 0, productType).getId();
        instances.put(bean.getProdinstId(), bean);
        return bean;
    }

    void remove(Integer id) {
        instances.remove(id);
    }

    public ProductInstanceBean findByPrimaryKey(Integer id) throws ObjectNotFoundException {
        ProductInstanceBean bean = instances.get(id);
        if (bean == null) {
            throw new ObjectNotFoundException("No product instance " + id);
        }
        return bean;
    }

    public ProductInstanceBean findByCommonRefId(String commonRefId) throws ObjectNotFoundException {
        for (ProductInstanceBean bean : instances.values()) {
            if (commonRefId != null && commonRefId.equals(bean.getCommonRefId())) {
                return bean;
            }
        }
        throw new ObjectNotFoundException("No product instance with CommonReferenceID " + commonRefId);
    }

    public ArrayList runSearch(List columns, List operators, List values, List orderColumns, List orderDirections,
            int start, int max, String resultType, boolean distinct, Object context) {
        return search(columns, operators, values, true);
    }

    public ArrayList runSearchOr(List columns, List operators, List values, List orderColumns, List orderDirections,
            int start, int max, String resultType, boolean distinct, Object context) {
        return search(columns, operators, values, false);
    }

    private ArrayList search(List columns, List operators, List values, boolean all) {
        ArrayList rows = new ArrayList();
        for (ProductInstanceBean bean : instances.values()) {
            HashMap row = new HashMap(bean.getValueStringMap());
            row.put("CommonReferenceID", bean.getCommonRefId());
            row.put("ProductType", bean.getProductType());
            boolean matched = all;
            for (int i = 0; i < columns.size(); i++) {
                boolean holds = holds(bean, row, (String) columns.get(i), (String) operators.get(i), (String) values.get(i));
                matched = all ? matched && holds : matched || holds;
            }
            if (matched) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** "=" compares typed values; "LIKE" looks for the value in the storage string, ignoring case. */
    private boolean holds(ProductInstanceBean bean, Map row, String column, String operator, String value) {
        String stored = (String) row.get(column);
        if (stored == null) {
            return false;
        }
        if ("LIKE".equalsIgnoreCase(operator)) {
            return stored.toLowerCase().contains(value.toLowerCase());
        }
        if (!"=".equals(operator)) {
            throw new EJBException("Unsupported search operator " + operator);
        }
        VariableDefinition def = ProductFactory.getVariableDef(column);
        if (def == null) {
            return stored.equals(value);
        }
        try {
            return stored.equals(VariableImpl.getImpl(def.getValueType()).toStorageString(value, null, "", null));
        } catch (ValidationException e) {
            return false;
        }
    }
}
