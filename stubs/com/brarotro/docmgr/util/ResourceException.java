// Stand-in for the document manager's exception for a missing version or a resource that is not a document.
package com.brarotro.docmgr.util;

public class ResourceException extends Exception {
    public ResourceException(String message) {
        super(message);
    }
}
