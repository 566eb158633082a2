package com.pb.spectrum.platform.server.common.audit.model;

/**
 * Receives each record that AuditLogImporter reads; the importer's caller hands it in.
 */
public interface AuditLogHandler {

    void log(AuditLog log);
}
