// Stand-in for the document manager's index and fields of a resource.
package com.brarotro.docmgr.util;

import java.io.Serializable;

public class ResourceData implements Serializable {
    public String[] index;
    private String[] fields;
    private final Integer entityType;

    public ResourceData(String[] index, String[] fields, Integer entityType) {
        this.index = index;
        this.fields = fields;
        this.entityType = entityType;
    }

    public String[] getIndex() {
        return index;
    }

    public void setIndex(String[] index) {
        this.index = index;
    }

    public String[] getFields() {
        return fields;
    }

    public Integer getEntityType() {
        return entityType;
    }
}
