/*
 * Round-trip tests that archive the two sample entries through AuditArchiveExample's wiring and
 * import them again, comparing every field but the id. They cover CSV and JSON files, an encrypted
 * zip with its marker entry, and refusal of a zip without the marker and of an unknown format.
 * They also cover skipping a CSV line whose date cannot be read, a different delimiter and
 * qualifier, and how many pages the archiver requests. Every file is written inside the per-test
 * TemporaryFolder.
 */
package com.pb.spectrum.platform.server.common.audit.archive;

import static com.pb.spectrum.platform.server.common.audit.archive.AuditArchiveExample.archiver;
import static com.pb.spectrum.platform.server.common.audit.archive.AuditArchiveExample.factory;
import static com.pb.spectrum.platform.server.common.audit.archive.AuditArchiveExample.importer;
import static com.pb.spectrum.platform.server.common.audit.archive.AuditArchiveExample.provider;
import static com.pb.spectrum.platform.server.common.audit.archive.AuditArchiveExample.sampleEntries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.common.zip.ZipUtils;
import com.pb.spectrum.platform.server.common.audit.archive.csv.AuditCsvParsingStrategy;
import com.pb.spectrum.platform.server.common.audit.model.AuditLog;
import com.pb.spectrum.platform.server.common.audit.model.AuditQueryProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuditArchiveTest {

    /**
     * Gives each test a fresh folder that is removed afterwards, so the fixed archive file names
     * in archive do not collide between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own factory
     * with a freshly started CSV strategy.
     */
    private final AuditParsingStrategyFactory factory = factory(new AuditCsvParsingStrategy());

    @Test
    public void csvFileRoundTrip() throws Exception {
        File file = archive(factory, "csv", false, false);
        // The first line of a CSV archive is expected to be the strategy's header, so data starts
        // on the second line.
        assertEquals(factory.getParsingStrategy("csv").getHeader(), Files.readAllLines(file.toPath()).get(0));
        List<AuditLog> logs = importAll(factory, "csv", file, false);
        assertEquals(fields(sampleEntries()), fields(logs));
        // Entry 2 was written with null tags and is expected back with an empty set, not null.
        assertTrue(logs.get(1).getTags().isEmpty());
    }

    @Test
    public void jsonFileRoundTripKeepsIds() throws Exception {
        List<AuditLog> logs = importAll(factory, "json", archive(factory, "json", false, false), false);
        assertEquals(fields(sampleEntries()), fields(logs));
        // Unlike the CSV test, this one checks that ids survive and keep their order.
        assertEquals(Arrays.asList("1", "2"), logs.stream().map(LogEntry::getId).collect(Collectors.toList()));
    }

    @Test
    public void encryptedZipRoundTrip() throws Exception {
        File zip = archive(factory, "csv", true, true);
        // An encrypted zip is expected to hold exactly two entries. After sorting by name, the
        // .csv data entry comes first and the marker entry second.
        try (ZipFile zipFile = new ZipFile(zip)) {
            List<String> names = zipFile.stream().map(ZipEntry::getName).sorted().collect(Collectors.toList());
            assertEquals(2, names.size());
            assertTrue(names.get(0).endsWith(".csv"));
            assertEquals(AuditLogArchiver.AUDIT_ARCHIVE_MARKER_FILE, names.get(1));
            String data = new String(zipFile.getInputStream(zipFile.getEntry(names.get(0))).readAllBytes(),
                    StandardCharsets.UTF_8);
            // The data is encrypted, so the plain username must not appear in it.
            assertFalse(data.contains("alice"));
        }
        // The same zip only reads back when decrypt is true.
        assertEquals(fields(sampleEntries()), fields(importAll(factory, "csv", zip, true)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void zipWithoutMarkerIsRefused() throws Exception {
        // ZipUtils.zip packs only the JSON archive file and adds no marker entry, so importing
        // this zip is expected to throw IllegalArgumentException.
        File zip = folder.newFile("plain.zip");
        ZipUtils.zip(zip, new File[] { archive(factory, "json", false, false) });
        importAll(factory, "json", zip, false);
    }

    @Test
    public void pagesUntilShortOrEmptyPage() throws Exception {
        // 2048 entries take three selects and 1500 take two. The archiver is expected to stop at
        // the first page that is shorter than the page size or empty.
        assertEquals(3, selectsFor(2048));
        assertEquals(2, selectsFor(1500));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownFormatIsRefused() {
        factory.getParsingStrategy("xml");
    }

    @Test
    public void csvLineWithBadDateIsSkipped() throws Exception {
        File file = archive(factory, "csv", false, false);
        List<String> lines = Files.readAllLines(file.toPath());
        // Replaces the first qualified value that starts with four digits and a dash on entry 1's
        // line with "yesterday". The import is then expected to drop that line and keep only entry
        // 2.
        lines.set(1, lines.get(1).replaceFirst("\"\\d{4}-[^\"]*\"", "\"yesterday\""));
        Files.write(file.toPath(), lines);
        List<AuditLog> logs = importAll(factory, "csv", file, false);
        assertEquals(fields(sampleEntries().subList(1, 2)), fields(logs));
    }

    @Test
    public void csvWithOtherDelimiterAndQualifier() throws Exception {
        AuditCsvParsingStrategy csv = new AuditCsvParsingStrategy();
        csv.setFieldDelimiter(';');
        csv.setTextQualifier('\'');
        AuditParsingStrategyFactory otherFactory = factory(csv);
        File file = archive(otherFactory, "csv", false, false);
        // The data line is expected to start with the log level, qualified with single quotes and
        // followed by the semicolon delimiter.
        assertTrue(Files.readAllLines(file.toPath()).get(1).startsWith("'INFO';'"));
        assertEquals(fields(sampleEntries()), fields(importAll(otherFactory, "csv", file, false)));
    }

    private File archive(AuditParsingStrategyFactory factory, String format, boolean zip, boolean encrypt)
            throws Exception {
        File file = new File(folder.getRoot(), "archive-" + format + (zip ? ".zip" : ".txt"));
        // Filter and order are null here; the provider's lambda never reads them.
        long count = archiver(factory).archive(format, provider(sampleEntries()), file, null, null, zip, encrypt);
        assertEquals(2, count);
        return file;
    }

    private static List<AuditLog> importAll(AuditParsingStrategyFactory factory, String format, File file,
            boolean decrypt) throws Exception {
        List<AuditLog> logs = new ArrayList<>();
        importer(factory).importLogs(format, file, logs::add, decrypt);
        return logs;
    }

    /**
     * Returns how many times the archiver called select for the given number of copies of entry 1,
     * by wrapping the paging provider in a counting one.
     */
    private int selectsFor(int entries) throws Exception {
        AtomicInteger selects = new AtomicInteger();
        AuditQueryProvider pages = provider(Collections.nCopies(entries, sampleEntries().get(0)));
        AuditQueryProvider counting = (fields, filter, page, pageSize, order) -> {
            selects.incrementAndGet();
            return pages.select(fields, filter, page, pageSize, order);
        };
        File file = folder.newFile();
        // Uses the archive overload without the encrypt flag and expects every entry to be
        // written. folder.newFile() has already created the file empty.
        assertEquals(entries, archiver(factory).archive("json", counting, file, null, null, false));
        return selects.get();
    }

    /** Every field but the id; an absent tag set or additional map counts as empty. */
    private static List<List<Object>> fields(List<? extends LogEntry> entries) {
        // Comparison relies on equals of Date, Set and Map. Timestamps must match to the
        // millisecond, while tag and map order do not matter, and Set.of() equals any empty set.
        return entries.stream().map(e -> Arrays.<Object>asList(e.getLogLevel(), e.getTimestamp(), e.getUsername(),
                e.getModule(), e.getEvent(), e.getObjectId(), e.getObjectType(), e.getDetails(), e.getServerId(),
                e.getTags() == null ? Set.of() : e.getTags(), e.getAdditional() == null ? Map.of() : e.getAdditional()))
                .collect(Collectors.toList());
    }
}
