/*
 * Exports audit log entries to a file, one marshalled line per entry, by paging through an
 * AuditQueryProvider in blocks of BUFFER rows and writing each entry through the parsing strategy
 * picked by format name. When a zip is requested, lines go to a temporary file. That file is then
 * packed with an empty marker entry into the target file and deleted, and AuditLogImporter looks
 * for the marker to recognise an archive. The parser factory and, for encryption, the encoding
 * strategy are injected through setters before archive is called.
 */
package com.pb.spectrum.platform.server.common.audit.archive;

import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.api.audit.query.OrderParameters;
import com.pb.spectrum.common.encryption.CommonPasswordEncodingStrategy;
import com.pb.spectrum.common.zip.ZipUtils;
import com.pb.spectrum.platform.server.common.audit.model.AuditQueryProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogArchiver {
    
    private static final Logger logger = LoggerFactory.getLogger(AuditLogArchiver.class);
    
    /**
     * Page size for each select. A page shorter than this ends the loop, so 2500 matching rows are
     * read as pages 0, 1 and 2 with 1024, 1024 and 452 entries.
     */
    private static final int BUFFER = 1024;

    private AuditParsingStrategyFactory parserFactory;

    private CommonPasswordEncodingStrategy encodingStrategy;
    
    /**
     * Name of the empty entry added to every zip this class writes. AuditLogImporter refuses zips
     * without it and skips it when importing.
     */
    public static final String AUDIT_ARCHIVE_MARKER_FILE = "audit.archive";

    public void setParserFactory(AuditParsingStrategyFactory parserFactory) {
        this.parserFactory = parserFactory;
    }

    public void setEncodingStrategy(CommonPasswordEncodingStrategy encodingStrategy) {
        this.encodingStrategy = encodingStrategy;
    }

    public long archive(String parserType, 
            AuditQueryProvider auditQueryProvider, 
            File toFile, 
            FilterParameters filterParams, 
            OrderParameters orderParams,
            boolean createZip) throws Exception {
        // Delegates with encryption off.
        return archive(parserType, auditQueryProvider, toFile, filterParams, orderParams, createZip, false);
    }
    
    @SuppressWarnings("resource")
    public long archive(String parserType,
            AuditQueryProvider auditQueryProvider,
            File toFile,
            FilterParameters filterParams,
            OrderParameters orderParams,
            boolean createZip,
            boolean encrypt) throws Exception {
        AuditParsingStrategy parser = parserFactory.getParsingStrategy(parserType);
        File archiveFile = null;
        // Lines are encrypted only when an encoding strategy is set and the output is zipped, so
        // encrypt has no effect for plain files.
        boolean encryptLines = (encodingStrategy != null && createZip && encrypt);
        
        if (createZip) {
            archiveFile = File.createTempFile("audit-archive-", "." + parserType);
        }
        else {
            archiveFile = toFile;
        }
        long numRecords = 0;
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(archiveFile), "UTF-8");
            try (BufferedWriter writer = new BufferedWriter(outputStreamWriter)) {
                boolean runSelect = true;
                int page = 0;
                if (parser.hasHeader()) {
                    writer.write(parser.getHeader());
                    writer.newLine();
                }
                do {
                    // When the row count is an exact multiple of BUFFER, the last full page does
                    // not stop the loop, so one more select returns an empty page and breaks here.
                    List<LogEntry> result = auditQueryProvider.select(null, filterParams, page, BUFFER, orderParams);
                    if (result.size() == 0) {
                        break;
                    }
                    for (LogEntry entry : result) {
                        String line = parser.marshall(entry);
                        if (encryptLines) {
                            line = encodingStrategy.encode(line);
                        }
                        writer.write(line);
                        writer.newLine();
                        numRecords++;
                    }
                    if (result.size() < BUFFER) {
                        runSelect = false;
                    }
                    page++;
                    writer.flush();
                } while (runSelect);
            }
            // Runs after the try-with-resources block has closed the writer, so the temporary file
            // is fully written before it is zipped.
            if (createZip) {
                zip(archiveFile, toFile);
            }
        } finally {
            // the temp file is removed whether or not the archive was written
            if (createZip) {
                archiveFile.delete();
            }
        }
        // Counts entries written, not including the header line.
        return numRecords;
    }

    private boolean zip(File srcFile, File zipFile) throws IOException {
        // Relative path, so the marker is created in the process working directory and removed
        // again once the zip is written.
        File archiveMarker = new File(AUDIT_ARCHIVE_MARKER_FILE);
        archiveMarker.createNewFile();
        ZipUtils.zip(zipFile, new File[] { srcFile, archiveMarker });
        archiveMarker.delete();
        return true;
    }

}
