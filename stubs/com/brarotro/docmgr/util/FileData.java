// Stand-in for the document manager's file of one document version.
package com.brarotro.docmgr.util;

import java.io.Serializable;

public class FileData implements Serializable {
    public byte[] data = new byte[0];
    public String extension = "";
    public String mimeType = "";

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
