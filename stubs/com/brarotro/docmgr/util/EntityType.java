// Stand-in for the document manager's entity type: which index slots hold the titles, and the
// type of each slot.
package com.brarotro.docmgr.util;

import java.util.Collections;
import java.util.Vector;

public class EntityType {
    public static final int INDEX_SLOTS = 10;

    public String getTitleIndex() {
        return "0";
    }

    public String getDocTitleIndex() {
        return "0";
    }

    public Vector getIndexType() {
        return new Vector(Collections.nCopies(INDEX_SLOTS, "string"));
    }
}
