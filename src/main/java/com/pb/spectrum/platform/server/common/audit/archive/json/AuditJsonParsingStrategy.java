/*
 * Converts audit entries to JSON text and back with Jackson's default settings, writing a LogEntry
 * and reading each line as an AuditLog.
 */
package com.pb.spectrum.platform.server.common.audit.archive.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.platform.server.common.audit.archive.AbstractAuditParsingStrategy;
import com.pb.spectrum.platform.server.common.audit.model.AuditLog;

import java.io.IOException;

public class AuditJsonParsingStrategy extends AbstractAuditParsingStrategy {
    private ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String marshall(LogEntry entry) throws IOException {
        return objectMapper.writeValueAsString(entry);
    }

    @Override
    public AuditLog parse(String line) throws IOException {
        // Jackson's mapping and syntax errors extend IOException, so they reach the caller through
        // the declared throws clause.
        return objectMapper.readValue(line, AuditLog.class);
    }
}
