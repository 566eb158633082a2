package com.pb.spectrum.platform.server.common.audit.archive;

import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.platform.server.common.audit.model.AuditLog;

import java.io.IOException;

/**
 * This interface defines the contract required for exporting an entry using {@link LogEntry} as well importing data and
 * transforming it into an instance of {@link AuditLog}.
 * 
 */
public interface AuditParsingStrategy {

    /**
     * Public constants for describing formats
     */

    String CSV_FORMAT = "csv";
    /**
     * These keys are passed to the factory by both archiver and importer, and the archiver uses
     * them as the temp file suffix, e.g. "audit-archive-<random>.csv". Marshalled entries must fit
     * on one line because import reads one record per line.
     */
    String JSON_FORMAT = "json";

    /**
     * Marshalls the given log entry into a String
     * 
     * @param entry
     *            the entry
     * @return the marshalled entry
     * @throws IOException
     *             if something goes wrong
     */
    String marshall(LogEntry entry) throws IOException;

    /**
     * Parses the given log entry into an instance of a {@link AuditLog}
     * 
     * @param logEntry
     *            the entry to parse
     * @return the log
     * @throws IOException
     *             if something goes wrong
     */
    AuditLog parse(String logEntry) throws IOException;

    /**
     * Returns true is this parser's data format contains a header.
     * 
     * @return true is this parser's data format contains a header.
     */
    boolean hasHeader();

    /**
     * Returns the header for this parser's data format or null if no header exists.
     * 
     * @return the header, or null if no header exists
     */
    String getHeader();

}
