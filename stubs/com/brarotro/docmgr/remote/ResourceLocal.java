// Stand-in for the document manager's local view of a folder or document.
package com.brarotro.docmgr.remote;

import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceData;
import com.brarotro.docmgr.util.ResourceException;

import java.util.ArrayList;

import javax.ejb.EJBLocalObject;

public interface ResourceLocal extends EJBLocalObject {
    Integer getId();

    String getIndex(int slot);

    Integer getEntityType();

    ResourceData getData();

    void setData(ResourceData data);

    int getCurrentVersion();

    FileData getFileVersion(int version, boolean forUpdate) throws ResourceException;

    void lockCurrentVersion();

    void unlockCurrentVersion();

    void addNewVersion();

    void putFile(FileData file);

    void putFullText(byte[] text);

    ArrayList getChildrenLocal();
}
