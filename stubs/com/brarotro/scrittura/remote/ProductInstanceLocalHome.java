// Stand-in for the product server's local product instance home.
package com.brarotro.scrittura.remote;

import java.util.Collection;
import java.util.List;

import javax.ejb.FinderException;

public interface ProductInstanceLocalHome {
    ProductInstanceLocal findByPrimaryKey(Integer id) throws FinderException;

    ProductInstanceLocal findByCommonRefId(String commonRefId) throws FinderException;

    /** One HashMap per instance for which every term holds: its values as storage strings, plus
     *  CommonReferenceID and ProductType. */
    Collection runSearch(List columns, List operators, List values, List orderColumns, List orderDirections,
            int start, int max, String resultType, boolean distinct, Object context);

    /** As runSearch, for the instances for which any term holds. */
    Collection runSearchOr(List columns, List operators, List values, List orderColumns, List orderDirections,
            int start, int max, String resultType, boolean distinct, Object context);
}
