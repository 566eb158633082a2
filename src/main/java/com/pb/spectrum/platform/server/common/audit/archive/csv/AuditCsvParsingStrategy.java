/*
 * Converts audit entries to and from one CSV line of eleven columns, in the order given by the
 * report header. start() must run before marshall or parse, because it builds the formatter and
 * parser from whatever delimiter and qualifier are set at that moment. Setters called after
 * start() take effect only when start() runs again. The tag set and the additional map each
 * collapse into a single column: items are joined with ':' and map pairs are written as key=value,
 * and parse reverses both.
 */
package com.pb.spectrum.platform.server.common.audit.archive.csv;

import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.iosdk.datasource.stream.formatter.CSVFormatter;
import com.pb.spectrum.iosdk.datasource.stream.parser.CSVParser;
import com.pb.spectrum.platform.server.common.audit.archive.AbstractAuditParsingStrategy;
import com.pb.spectrum.platform.server.common.audit.model.AuditLog;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AuditCsvParsingStrategy extends AbstractAuditParsingStrategy {
    private static final String REPORT_HEADER = "Severity,Date/Time,User,Source,Event,Object Name,Type,Details,Server,Tags,Additional Data";

    private static final char DEFAULT_TEXT_QUALIFIER = '"';
    private static final char DEFAULT_FIELD_DELIMITER = ',';

    private char textQualifier = DEFAULT_TEXT_QUALIFIER;
    private char fieldDelimiter = DEFAULT_FIELD_DELIMITER;

    private CSVFormatter formatter;
    private CSVParser parser;

    public void setTextQualifier(char textQualifier) {
        this.textQualifier = textQualifier;
    }

    public void setFieldDelimiter(char fieldDelimiter) {
        this.fieldDelimiter = fieldDelimiter;
    }

    public void start() {
        // One flag per column, matching the eleven header fields, so every column is quoted on
        // output.
        boolean[] useQualifiers = new boolean[11];
        Arrays.fill(useQualifiers, true);
        formatter = new CSVFormatter(fieldDelimiter, textQualifier, useQualifiers, Collections.EMPTY_LIST);
        parser = new CSVParser(fieldDelimiter, textQualifier, Collections.EMPTY_LIST);
    }

    @Override
    public String marshall(LogEntry entry) throws IOException {
        List<String> data = new ArrayList<>();
        data.add(entry.getLogLevel());
        // The inherited date formatter is used here and again in parse, so the written text reads
        // back to the same timestamp.
        data.add(getDateFormatter().format(entry.getTimestamp()));
        data.add(entry.getUsername());
        data.add(entry.getModule());
        data.add(entry.getEvent());
        data.add(entry.getObjectId());
        data.add(entry.getObjectType());
        data.add(entry.getDetails());
        data.add(entry.getServerId());
        data.add(marshallTags(entry.getTags()));
        data.add(marshallAdditional(entry.getAdditional()));
        // The add order above fixes the column positions that parse reads by index.
        return formatter.format(data);
    }

    @Override
    public AuditLog parse(String line) throws IOException {
        List<Serializable> data = parser.parse(line);

        try {
            AuditLog log = new AuditLog();
            // The CSV has no id column, so each parsed line gets a fresh random id and parsing the
            // same line twice yields two ids.
            log.setId(UUID.randomUUID().toString());
            log.setLogLevel(data.get(0).toString());
            log.setTimestamp(getDateFormatter().parse(data.get(1).toString()));
            log.setUsername(data.get(2).toString());
            log.setModule(data.get(3).toString());
            log.setEvent(data.get(4).toString());
            log.setObjectId(data.get(5).toString());
            log.setObjectType(data.get(6).toString());
            log.setDetails(data.get(7).toString());
            log.setServerId(data.get(8).toString());
            log.setTags(parseTags(data.get(9).toString()));
            log.setAdditional(parseAdditional(data.get(10).toString()));
            return log;
        } catch (ParseException e) {
            throw new IOException("Error parsing date field: " + data.get(1).toString());
        }
    }

    @Override
    public boolean hasHeader() {
        return true;
    }

    @Override
    public String getHeader() {
        return REPORT_HEADER;
    }

    /**
     * A null or empty map gives "", which parseAdditional turns back into an empty map.
     */
    private String marshallAdditional(Map<String, String> additionalMap) {
        StringBuilder additionals = new StringBuilder();
        if(additionalMap != null) {
            for (Map.Entry<String, String> additional : additionalMap.entrySet()) {
                if (additionals.length() > 0) {
                    additionals.append(":");
                }
                additionals.append(additional.getKey()).append("=").append(additional.getValue());
            }
        }
        return additionals.toString();
    }

    /**
     * A null or empty set gives "".
     */
    private String marshallTags(Set<String> tagSet) {
        StringBuilder tags = new StringBuilder();
        if(tagSet != null) {
            for (String tag : tagSet) {
                if (tags.length() > 0) {
                    tags.append(":");
                }
                tags.append(tag);
            }
        }
        return tags.toString();
    }

    private static Map<String, String> parseAdditional(String string) {
        String[] tokens = string.split("[:]");
        Map<String, String> additional = new HashMap<>();
        for (String token : tokens) {
            // an empty additional field is written as an empty string
            if (token.isEmpty()) {
                continue;
            }
            // A limit of 2 keeps any later '=' in the value: "a=1:b=x=y" yields {a=1, b=x=y}. A
            // token without '=', such as "flag", maps to "".
            String[] entryTokens = token.split("[=]", 2);
            additional.put(entryTokens[0], entryTokens.length > 1 ? entryTokens[1] : "");
        }
        return additional;
    }

    private static Set<String> parseTags(String tagString) {
        String[] tokens = tagString.split("[:]");
        // A HashSet drops duplicate tags, so "x:x:y" reads back as {x, y}.
        Set<String> tags = new HashSet<>(Arrays.asList(tokens));
        // an empty tags field is written as an empty string
        tags.remove("");
        return tags;
    }

}
