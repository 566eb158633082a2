/*
 * Command-line driver that wires an AuditLogArchiver and an AuditLogImporter to one strategy
 * factory, then either pages sample entries out to a file or prints each imported record.
 * AuditArchiveTest reuses the static helpers, so the wiring here is what the tests exercise.
 * factory starts the CSV strategy before registering it, archiver and importer each get a
 * CommonPasswordEncodingStrategy, and provider slices a fixed list by page number.
 */
package com.pb.spectrum.platform.server.common.audit.archive;

import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.api.audit.query.OrderParameters;
import com.pb.spectrum.common.encryption.CommonPasswordEncodingStrategy;
import com.pb.spectrum.platform.server.common.audit.archive.csv.AuditCsvParsingStrategy;
import com.pb.spectrum.platform.server.common.audit.archive.json.AuditJsonParsingStrategy;
import com.pb.spectrum.platform.server.common.audit.model.AuditQueryProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Archives sample entries to a file or zip and imports such a file, wired as a caller would:
 * <pre>
 * archive &lt;csv|json&gt; &lt;file&gt; [zip] [encrypt]
 * import &lt;csv|json&gt; &lt;file&gt; [decrypt]
 * </pre>
 */
public class AuditArchiveExample {

    /**
     * Any first argument other than "archive" runs an import. The options zip, encrypt and decrypt
     * are matched anywhere in args, including the first three positions.
     */
    public static void main(String[] args) throws Exception {
        // With fewer than three arguments there is no format or file, so only usage is printed.
        if (args.length < 3) {
            System.out.println("usage: archive <csv|json> <file> [zip] [encrypt] | import <csv|json> <file> [decrypt]");
            return;
        }
        List<String> options = Arrays.asList(args);
        AuditParsingStrategyFactory factory = factory(new AuditCsvParsingStrategy());
        File file = new File(args[2]);
        if (args[0].equals("archive")) {
            // The filter and order are empty instances that reach the provider, whose lambda
            // ignores them.
            long count = archiver(factory).archive(args[1], provider(sampleEntries()), file,
                    new FilterParameters(), new OrderParameters(), options.contains("zip"), options.contains("encrypt"));
            System.out.println("Archived " + count + " entries to " + file);
        } else {
            // Each record is printed as one line of its fields joined by " | "; String.valueOf
            // turns a null timestamp, tag set or map into the text null.
            long count = importer(factory).importLogs(args[1], file, log -> System.out.println(String.join(" | ",
                    log.getId(), log.getLogLevel(), String.valueOf(log.getTimestamp()), log.getUsername(),
                    log.getModule(), log.getEvent(), log.getObjectId(), log.getObjectType(), log.getDetails(),
                    log.getServerId(), String.valueOf(log.getTags()), String.valueOf(log.getAdditional()))),
                    options.contains("decrypt"));
            System.out.println("Imported " + count + " entries from " + file);
        }
    }

    /**
     * A factory holding the given CSV strategy, started here, and a JSON strategy.
     */
    static AuditParsingStrategyFactory factory(AuditCsvParsingStrategy csv) {
        // Settings made on csv before this call, such as the delimiter and qualifier in the tests,
        // are already in place when start runs.
        csv.start();
        Map<String, AuditParsingStrategy> strategies = new HashMap<>();
        // The keys are the format constants. The tests pass "csv" and "json" as formats, and they
        // expect getParsingStrategy("xml") to throw IllegalArgumentException.
        strategies.put(AuditParsingStrategy.CSV_FORMAT, csv);
        strategies.put(AuditParsingStrategy.JSON_FORMAT, new AuditJsonParsingStrategy());
        AuditParsingStrategyFactory factory = new AuditParsingStrategyFactory();
        factory.setParsingStrategies(strategies);
        return factory;
    }

    static AuditLogArchiver archiver(AuditParsingStrategyFactory factory) {
        AuditLogArchiver archiver = new AuditLogArchiver();
        archiver.setParserFactory(factory);
        archiver.setEncodingStrategy(new CommonPasswordEncodingStrategy());
        return archiver;
    }

    static AuditLogImporter importer(AuditParsingStrategyFactory factory) {
        AuditLogImporter importer = new AuditLogImporter();
        importer.setParserFactory(factory);
        importer.setEncodingStrategy(new CommonPasswordEncodingStrategy());
        return importer;
    }

    /**
     * Serves the entries page by page, as a database query with offset page * pageSize would.
     */
    static AuditQueryProvider provider(List<LogEntry> entries) {
        // Both bounds are clamped to the list size, so a page past the end is empty instead of
        // throwing. For example, with 25 entries and pageSize 10, page 2 gives subList(20, 25) and
        // page 3 gives subList(25, 25), which is empty.
        return (fields, filterParams, page, pageSize, orderParams) -> entries.subList(
                Math.min(page * pageSize, entries.size()), Math.min((page + 1) * pageSize, entries.size()));
    }

    static List<LogEntry> sampleEntries() {
        // Only entry 1 gets this map; entry 2 has none.
        Map<String, String> additional = new HashMap<>();
        additional.put("client", "browser");
        return Arrays.asList(
                entry("1", "INFO", "alice", "Signed in from \"office\", room 4", Set.of("login", "web"), additional),
                entry("2", "WARN", "bob", "Deleted flow «Café»", null, null));
    }

    private static LogEntry entry(String id, String level, String user, String details, Set<String> tags,
            Map<String, String> additional) {
        LogEntry entry = new LogEntry();
        entry.setId(id);
        entry.setLogLevel(level);
        // The id must parse as a long. Entries are one minute apart: id 1 gives 1700000000000 +
        // 60000 and id 2 gives 1700000000000 + 120000.
        entry.setTimestamp(new Date(1700000000000L + Long.parseLong(id) * 60000));
        entry.setUsername(user);
        entry.setModule("Security");
        entry.setEvent("Event " + id);
        entry.setObjectId("object-" + id);
        entry.setObjectType("Flow");
        entry.setDetails(details);
        entry.setServerId("server-1");
        entry.setTags(tags);
        entry.setAdditional(additional);
        return entry;
    }
}
