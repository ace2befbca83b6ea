// Stand-in for the document manager's system configuration: one entity type, id 1, which every
// resource has.
package com.brarotro.docmgr.remote;

import com.brarotro.docmgr.util.EntityType;

public class SystemConfig {
    public EntityType getEntityType(Integer id) {
        return ResourceStore.ENTITY_TYPE.equals(id) ? new EntityType() : null;
    }
}
