package com.pb.spectrum.platform.server.common.audit.model;

import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.api.audit.query.OrderParameters;

import java.util.List;

/**
 * Source of the audit entries that AuditLogArchiver pages through; the archiver's caller hands it in.
 */
public interface AuditQueryProvider {

    /**
     * Returns one page of the entries matching the filter.
     * 
     * @param fields
     *            the fields to select, or null for all fields
     * @param filterParams
     *            the filter
     * @param page
     *            the page, counted from 0
     * @param pageSize
     *            the most entries a page holds
     * @param orderParams
     *            the order
     * @return the entries of that page, empty past the last one
     */
    List<LogEntry> select(List<String> fields, FilterParameters filterParams, int page, int pageSize,
            OrderParameters orderParams);
}
