// Stand-in for the document manager's store: every folder and document, in memory. Resource 0 is
// the root folder.
package com.brarotro.docmgr.remote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import javax.ejb.ObjectNotFoundException;

public class ResourceStore implements ResourceHome, ResourceLocalHome {
    public static final ResourceStore STORE = new ResourceStore();
    public static final int FOLDER = 1;
    public static final int DOCUMENT = 2;
    static final Integer ENTITY_TYPE = 1;

    private final TreeMap<Integer, ResourceBean> resources = new TreeMap<>();
    private int lastId = 0;

    private ResourceStore() {
        resources.put(0, new ResourceBean(0, null, FOLDER, "Root"));
    }

    private ResourceBean add(Integer parentId, int type, String title) {
        ResourceBean bean = new ResourceBean(++lastId, parentId, type, title);
        resources.put(bean.getId(), bean);
        return bean;
    }

    void remove(Integer id) {
        resources.remove(id);
    }

    List<ResourceBean> find(Integer parentId, int type, String index0) {
        List<ResourceBean> found = new ArrayList<>();
        for (ResourceBean bean : resources.values()) {
            if ((parentId == null || parentId.equals(bean.parentId)) && (type == 0 || type == bean.type)
                    && (index0 == null || index0.equals(bean.getIndex(0)))) {
                found.add(bean);
            }
        }
        return found;
    }

    public ResourceBean findByPrimaryKey(Integer id) throws ObjectNotFoundException {
        ResourceBean bean = resources.get(id);
        if (bean == null) {
            throw new ObjectNotFoundException("No resource " + id);
        }
        return bean;
    }

    public Collection findFolderByTitle(String title) {
        return find(null, FOLDER, title);
    }

    public ResourceBean createChildFolder(String title, Integer parentId, String description) {
        return add(parentId, FOLDER, title);
    }

    /** The new document has one empty version, locked for the first putFile. */
    public ResourceBean createDocument(Integer parentId, String title) {
        return add(parentId, DOCUMENT, title);
    }

    public Collection findByParentIdResourceTypeAndIndex0(Integer parentId, int resourceType, String index0) {
        return find(parentId, resourceType, index0);
    }
}
