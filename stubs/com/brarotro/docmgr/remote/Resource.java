// Stand-in for the document manager's remote view of a folder or document.
package com.brarotro.docmgr.remote;

import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceData;
import com.brarotro.docmgr.util.ResourceException;

import javax.ejb.EJBObject;

public interface Resource extends EJBObject {
    Integer getId();

    String getIndex(int slot);

    ResourceData getData();

    void setData(ResourceData data);

    int getCurrentVersion();

    FileData getFileVersion(int version, boolean forUpdate) throws ResourceException;

    void lockCurrentVersion();

    void unlockCurrentVersion();

    void addNewVersion();

    void putFile(FileData file);

    void putFullText(byte[] text);
}
