/*
 * Looks up an AuditParsingStrategy by format name, such as the csv or json constants, in a map
 * injected through the setter. Unknown names are rejected with IllegalArgumentException instead of
 * returning null.
 */
package com.pb.spectrum.platform.server.common.audit.archive;

import java.util.Map;

public class AuditParsingStrategyFactory {

    private Map<String, AuditParsingStrategy> parsingStrategies;

    public void setParsingStrategies(Map<String, AuditParsingStrategy> parsingStrategies) {
        this.parsingStrategies = parsingStrategies;
    }

    /**
     * @param identifier
     *            the name of the strategy to retrieve.
     * @return the parsing strategy
     */
    public AuditParsingStrategy getParsingStrategy(String identifier) {
        if (!this.parsingStrategies.containsKey(identifier)) {
            throw new IllegalArgumentException("No parsing strategy for key " + identifier);
        }

        return this.parsingStrategies.get(identifier);
    }

}
