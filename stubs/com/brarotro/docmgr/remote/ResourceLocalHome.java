// Stand-in for the document manager's local resource home.
package com.brarotro.docmgr.remote;

import java.util.Collection;

import javax.ejb.FinderException;

public interface ResourceLocalHome {
    ResourceLocal findByPrimaryKey(Integer id) throws FinderException;

    ResourceLocal createDocument(Integer parentId, String title);

    Collection findByParentIdResourceTypeAndIndex0(Integer parentId, int resourceType, String index0);
}
