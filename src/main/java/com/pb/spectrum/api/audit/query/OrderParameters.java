package com.pb.spectrum.api.audit.query;

/**
 * Sort order handed unchanged to an AuditQueryProvider; how it orders is up to the provider.
 */
public class OrderParameters {
}
