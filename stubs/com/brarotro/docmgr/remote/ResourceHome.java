// Stand-in for the document manager's remote resource home.
package com.brarotro.docmgr.remote;

import java.util.Collection;

import javax.ejb.FinderException;

public interface ResourceHome {
    Resource findByPrimaryKey(Integer id) throws FinderException;

    /** The folders with this title, as a List. */
    Collection findFolderByTitle(String title);

    Resource createChildFolder(String title, Integer parentId, String description);

    Resource createDocument(Integer parentId, String title);
}
