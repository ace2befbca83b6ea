// Stand-in for the platform's audit trail: keeps and logs every entry.
package com.brarotro.tools.remote;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AuditTool {
    private static final AuditTool HOME = new AuditTool();
    private final List<AuditData> entries = new ArrayList<>();

    public static AuditTool getHome() {
        return HOME;
    }

    public synchronized void insert(AuditData entry) {
        entries.add(entry);
        Logger.getLogger(AuditTool.class).info("Audit: " + entry);
    }

    public synchronized List<AuditData> getEntries() {
        return new ArrayList<>(entries);
    }
}
