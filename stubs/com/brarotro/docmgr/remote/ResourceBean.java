// Stand-in for the document manager's resource bean: a folder or a document with its index,
// fields, versions, full text and lock flag.
package com.brarotro.docmgr.remote;

import com.brarotro.docmgr.util.EntityType;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceData;
import com.brarotro.docmgr.util.ResourceException;
import com.brarotro.tools.remote.BeanSupport;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.EJBException;

public class ResourceBean extends BeanSupport implements Resource, ResourceLocal {
    private final Integer id;
    final Integer parentId;
    final int type;
    private String[] index = new String[EntityType.INDEX_SLOTS];
    private String[] fields = new String[EntityType.INDEX_SLOTS];
    private final List<FileData> versions = new ArrayList<>();
    private final List<byte[]> fullTexts = new ArrayList<>();
    private boolean locked;

    ResourceBean(Integer id, Integer parentId, int type, String title) {
        this.id = id;
        this.parentId = parentId;
        this.type = type;
        Arrays.fill(index, "");
        Arrays.fill(fields, "");
        index[0] = title;
        if (type == ResourceStore.DOCUMENT) {
            versions.add(new FileData());
            fullTexts.add(null);
            locked = true;
        }
    }

    private static FileData copy(FileData file) {
        FileData copy = new FileData();
        copy.data = file.data.clone();
        copy.extension = file.extension;
        copy.mimeType = file.mimeType;
        return copy;
    }

    private void checkWritable() {
        if (type != ResourceStore.DOCUMENT || !locked) {
            throw new EJBException("Resource " + id + " has no locked current version");
        }
    }

    public Object getPrimaryKey() {
        return id;
    }

    public Integer getId() {
        return id;
    }

    public Integer getParentId() {
        return parentId;
    }

    public String getIndex(int slot) {
        return index[slot];
    }

    public Integer getEntityType() {
        return ResourceStore.ENTITY_TYPE;
    }

    public ResourceData getData() {
        return new ResourceData(index.clone(), fields.clone(), ResourceStore.ENTITY_TYPE);
    }

    public void setData(ResourceData data) {
        index = data.getIndex().clone();
        fields = data.getFields().clone();
    }

    public int getCurrentVersion() {
        return versions.size();
    }

    public FileData getFileVersion(int version, boolean forUpdate) throws ResourceException {
        if (version < 1 || version > versions.size()) {
            throw new ResourceException("Resource " + id + " has no version " + version);
        }
        return copy(versions.get(version - 1));
    }

    /** The full text of the current version, or null. */
    public byte[] getFullText() {
        return fullTexts.isEmpty() ? null : fullTexts.get(fullTexts.size() - 1);
    }

    public void lockCurrentVersion() {
        if (type != ResourceStore.DOCUMENT) {
            throw new EJBException("Resource " + id + " is not a document");
        }
        locked = true;
    }

    public void unlockCurrentVersion() {
        locked = false;
    }

    public void addNewVersion() {
        checkWritable();
        versions.add(copy(versions.get(versions.size() - 1)));
        fullTexts.add(null);
    }

    /** Stores the file in the current version; an empty MIME type is taken from the extension. */
    public void putFile(FileData file) {
        checkWritable();
        FileData stored = copy(file);
        if (stored.mimeType == null || stored.mimeType.isEmpty()) {
            String guessed = URLConnection.guessContentTypeFromName("file." + stored.extension);
            stored.mimeType = guessed == null ? "application/octet-stream" : guessed;
        }
        versions.set(versions.size() - 1, stored);
    }

    public void putFullText(byte[] text) {
        checkWritable();
        fullTexts.set(fullTexts.size() - 1, text.clone());
    }

    public ArrayList getChildrenLocal() {
        return new ArrayList(ResourceStore.STORE.find(id, 0, null));
    }

    /** Removes the resource and everything below it. */
    public void remove() {
        for (Object child : getChildrenLocal()) {
            ((ResourceBean) child).remove();
        }
        ResourceStore.STORE.remove(id);
    }
}
