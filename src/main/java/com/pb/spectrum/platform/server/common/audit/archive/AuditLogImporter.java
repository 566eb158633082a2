/*
 * Reads audit records back from a plain text file or from a zip archive written by
 * AuditLogArchiver, turning each line into an AuditLog and passing it to an AuditLogHandler. A zip
 * must contain the marker entry, and every other non-directory entry is streamed line by line
 * through ZipUtils.read into an AuditLogPersisterCallback. A plain file is read directly by
 * importEntries. Both paths share handleLine, which optionally decodes, parses, assigns a missing
 * id and hands the record on, and both skip the first line when the strategy declares a header.
 */
package com.pb.spectrum.platform.server.common.audit.archive;

import com.pb.spectrum.common.encryption.CommonPasswordEncodingStrategy;
import com.pb.spectrum.common.zip.FileReaderCallback;
import com.pb.spectrum.common.zip.ZipUtils;
import com.pb.spectrum.platform.server.common.audit.model.AuditLog;
import com.pb.spectrum.platform.server.common.audit.model.AuditLogHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogImporter {
    
    private static final Logger logger = LoggerFactory.getLogger(AuditLogImporter.class);
    
    /**
     * Selects every data entry of an archive, that is, all files except the marker.
     */
    private static final DirectoryStream.Filter<Path> ALL_FILES_FILTER =
            new AllFilesFilter();
    
    /**
     * Matches only the marker entry, used to check that a zip is an audit archive.
     */
    private static final DirectoryStream.Filter<Path> MARKER_FILE_FILTER =
            new MarkerFileFilter();
    
    private AuditParsingStrategyFactory parserFactory;
    
    /**
     * Used only when decrypt is true, so it must be set before a decrypting import.
     */
    private CommonPasswordEncodingStrategy encodingStrategy;

    public void setParserFactory(AuditParsingStrategyFactory parserFactory) {
        this.parserFactory = parserFactory;
    }

    public void setEncodingStrategy(CommonPasswordEncodingStrategy encodingStrategy) {
        this.encodingStrategy = encodingStrategy;
    }
    
    public long importLogs(String parserType, File fromFile, AuditLogHandler handler) throws IOException {
        // Delegates with decryption off.
        return importLogs(parserType, fromFile, handler, false);
    }
    
    public long importLogs(String parserType, File fromFile, AuditLogHandler handler, boolean decrypt) 
            throws IOException {
        return importLogs(parserType, fromFile.toPath(), handler, decrypt);
    }
    
    public long importLogs(String parserType, Path fromFile, AuditLogHandler handler) throws IOException {
        return importLogs(parserType, fromFile, handler, false);
    }
    
    public long importLogs(String parserType, Path fromFile, AuditLogHandler handler, boolean decrypt) 
            throws IOException {
        AuditParsingStrategy parser = parserFactory.getParsingStrategy(parserType);
        // A zip is handled entry by entry and the per-entry counts are summed. Any other file is
        // read as plain text lines.
        boolean isZip = ZipUtils.isZipFile(fromFile);
        long count = 0;
        if (isZip) {
            // Rejects zips that do not carry the archiver's marker, before any record reaches the
            // handler.
            if (ZipUtils.find(fromFile, MARKER_FILE_FILTER) == null) {
                throw new IllegalArgumentException("File is not a valid audit log archive: "
                        + fromFile.toAbsolutePath());
            }
            for (Path currentPath : ZipUtils.findAll(fromFile, ALL_FILES_FILTER)) {
                count += performImport(parser, fromFile, currentPath, handler, decrypt);
            }
        } else {
            count = performImport(parser, fromFile, handler, decrypt);
        }
        return count;
    }

    private long performImport(AuditParsingStrategy parser, Path sourceFile, Path path, 
            AuditLogHandler handler, boolean decrypt) 
                throws IOException {
        AuditLogPersisterCallback callback = new AuditLogPersisterCallback(handler, parser, decrypt);
        ZipUtils.read(sourceFile, path, callback);
        // The callback's counters are read after ZipUtils.read returns, so the logged values cover
        // the whole entry.
        logger.info("Imported {} audit records from {} to {} in {}ms",
            callback.getCount(), callback.getStart(), callback.getEnd(), callback.getElapsedTimeInMillis());
        return callback.getCount();
    }
    
    private long performImport(AuditParsingStrategy parser, Path sourceFile, AuditLogHandler handler, boolean decrypt) 
            throws IOException {
        // Plain files are read as UTF-8, the same encoding the archiver writes.
        try (BufferedReader reader = new BufferedReader(new FileReader(sourceFile.toFile(), StandardCharsets.UTF_8))) {
            return importEntries(parser, handler, reader, decrypt);
        }
    }

    private long importEntries(AuditParsingStrategy parser, AuditLogHandler handler, BufferedReader reader, 
            boolean decrypt) throws IOException {
        String line = null;
        long count = 0;
        Date currentDate;
        Date start = null;
        Date end = null;
        long startTimestamp = System.currentTimeMillis();
        while ((line = reader.readLine()) != null) {
            // count includes the header, so the header is exactly the line read while count is
            // zero. Without a header every line is handled.
            if (count > 0 || !parser.hasHeader()) {
                currentDate = handleLine(handler, parser, line, decrypt);
                // A null date means the line could not be parsed. Such a line is left out of the
                // start and end range but still counted.
                if (currentDate != null) {
                    if (start == null || currentDate.before(start)) {
                        start = currentDate;
                    }
                    if (end == null || currentDate.after(end)) {
                        end = currentDate;
                    }
                }
            }
            count++;
        }
        long endTimestamp = System.currentTimeMillis();
        logger.info("Imported {} audit records from {} to {} in {}ms", parser.hasHeader() ? count - 1 : count, start, end, 
            (endTimestamp - startTimestamp));
        // Removes the header from the line count: a header plus three records gives count 4 and
        // returns 3.
        return parser.hasHeader() ? count - 1 : count;
    }
    
    private Date handleLine(AuditLogHandler handler, AuditParsingStrategy parser, String line, boolean decrypt) {
        try {
            if (decrypt) {
                // Decoding happens before parsing and reverses the per-line encoding applied by
                // the archiver.
                line = encodingStrategy.decode(line);
            }
            AuditLog log = parser.parse(line);
            // Records with no id get a random UUID, so each one reaches the handler with an
            // identifier.
            if (log.getId() == null) {
                log.setId(UUID.randomUUID().toString());
            }
            handler.log(log);
            return log.getTimestamp();
        } catch (IOException e) {
            logger.warn("Trouble parsing line: " + line);
            return null;
        }
    }
    
    /**
     * Keeps the same count and date range as importEntries for lines fed one at a time from a zip
     * entry. The timer starts at construction and stops in close.
     */
    private final class AuditLogPersisterCallback implements FileReaderCallback {

        private long count;
        private Date start;
        private Date end;
        private AuditLogHandler handler;
        private AuditParsingStrategy parser;
        private boolean decrypt;
        private long startTimestamp;
        private long endTimestamp;

        AuditLogPersisterCallback(AuditLogHandler handler, AuditParsingStrategy parsingStrategy, boolean decrypt) {
            this.handler = handler;
            this.parser = parsingStrategy;
            this.decrypt = decrypt;
            startTimestamp = System.currentTimeMillis();
        }

        @Override
        public void handleLine(String line) {
            Date currentDate;
            // Same header rule as importEntries: the first line is skipped when the strategy has a
            // header.
            if (!parser.hasHeader() || count > 0) {
                currentDate = AuditLogImporter.this.handleLine(handler, parser, line, decrypt);
                if (currentDate != null) {
                    if (start == null || currentDate.before(start)) {
                        start = currentDate;
                    }
                    if (end == null || currentDate.after(end)) {
                        end = currentDate;
                    }
                }
            }
            count++;
        }
        
        public long getCount() {
            // Subtracts the header line that count includes.
            return (parser.hasHeader() ? count - 1 : count);
        }
        
        public Date getStart() {
            return start;
        }
        
        public Date getEnd() {
            return end;
        }
        
        public long getElapsedTimeInMillis() {
            // Meaningful only after close has recorded the end time.
            return endTimestamp - startTimestamp;
        }

        @Override
        public void close() {
            endTimestamp = System.currentTimeMillis();
        }
        
    }
    
    private static final class AllFilesFilter implements DirectoryStream.Filter<Path> {
        @Override
        public boolean accept(Path path) throws IOException {
            // Compares only the last path element, so a marker-named entry in any folder is
            // excluded.
            return !Files.isDirectory(path) && 
                    !AuditLogArchiver.AUDIT_ARCHIVE_MARKER_FILE.equals(path.getFileName().toString());
        }
    }
    
    private static final class MarkerFileFilter implements DirectoryStream.Filter<Path> {
        @Override
        public boolean accept(Path path) throws IOException {
            return !Files.isDirectory(path) && 
                    AuditLogArchiver.AUDIT_ARCHIVE_MARKER_FILE.equals(path.getFileName().toString());
        }
    }

}
