package com.pb.spectrum.platform.server.common.audit.model;

import com.pb.spectrum.api.audit.query.LogEntry;

/**
 * An imported audit record. It has the properties of {@link LogEntry} under the same names, so
 * a line written from a LogEntry reads back as an AuditLog.
 */
public class AuditLog extends LogEntry {
}
