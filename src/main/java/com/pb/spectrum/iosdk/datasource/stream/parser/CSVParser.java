package com.pb.spectrum.iosdk.datasource.stream.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits one delimited line into its fields, the reverse of CSVFormatter.
 */
public class CSVParser {
    private final char fieldDelimiter;
    private final char textQualifier;

    /**
     * @param unused
     *            not read by this parser
     */
    public CSVParser(char fieldDelimiter, char textQualifier, List<?> unused) {
        this.fieldDelimiter = fieldDelimiter;
        this.textQualifier = textQualifier;
    }

    /**
     * Splits the line at delimiters outside qualifiers. A field that begins with the qualifier has
     * it removed and its doubled qualifiers made single; other fields are taken as they stand.
     * 
     * @return the fields, as Strings
     */
    public List<Serializable> parse(String line) {
        List<Serializable> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean qualified = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (qualified) {
                if (c != textQualifier) {
                    field.append(c);
                } else if (i + 1 < line.length() && line.charAt(i + 1) == textQualifier) {
                    field.append(c);
                    i++;
                } else {
                    qualified = false;
                }
            } else if (c == fieldDelimiter) {
                fields.add(field.toString());
                field.setLength(0);
            } else if (c == textQualifier && field.length() == 0) {
                qualified = true;
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields;
    }
}
