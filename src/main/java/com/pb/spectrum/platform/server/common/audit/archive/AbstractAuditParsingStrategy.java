package com.pb.spectrum.platform.server.common.audit.archive;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Base class for audit parsing strategies. It supplies a shared date formatter
 * and a data format without a header.
 */
public abstract class AbstractAuditParsingStrategy implements AuditParsingStrategy {

    private DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns the date formatter for this implementation
     * 
     * @return the date formatter for this implementation
     */
    protected DateFormat getDateFormatter() {
        return dateFormatter;
    }

    /**
     * Formats that begin with a header line must override both this and getHeader, because the
     * importer skips the first line only when this returns true.
     */
    @Override
    public boolean hasHeader() {
        return false;
    }

    @Override
    public String getHeader() {
        return null;
    }

}
