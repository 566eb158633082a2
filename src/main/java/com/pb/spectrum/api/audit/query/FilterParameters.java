package com.pb.spectrum.api.audit.query;

/**
 * Filter handed unchanged to an AuditQueryProvider; what it filters on is up to the provider.
 */
public class FilterParameters {
}
