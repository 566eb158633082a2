package com.pb.spectrum.iosdk.datasource.stream.formatter;

import java.util.List;

/**
 * Formats the fields of one record as one delimited line.
 */
public class CSVFormatter {
    private final char fieldDelimiter;
    private final char textQualifier;
    private final boolean[] useQualifiers;

    /**
     * @param useQualifiers
     *            one flag per field: true wraps that field in the text qualifier
     * @param unused
     *            not read by this formatter
     */
    public CSVFormatter(char fieldDelimiter, char textQualifier, boolean[] useQualifiers, List<?> unused) {
        this.fieldDelimiter = fieldDelimiter;
        this.textQualifier = textQualifier;
        this.useQualifiers = useQualifiers;
    }

    /**
     * Joins the fields with the delimiter. A qualified field has each qualifier inside it doubled,
     * and a null field is written empty.
     */
    public String format(List<String> data) {
        String qualifier = String.valueOf(textQualifier);
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < data.size(); i++) {
            if (i > 0) {
                line.append(fieldDelimiter);
            }
            String value = data.get(i) == null ? "" : data.get(i);
            if (useQualifiers[i]) {
                line.append(textQualifier).append(value.replace(qualifier, qualifier + qualifier)).append(textQualifier);
            } else {
                line.append(value);
            }
        }
        return line.toString();
    }
}
