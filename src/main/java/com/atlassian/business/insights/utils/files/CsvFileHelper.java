package com.atlassian.business.insights.utils.files;

import com.atlassian.business.insights.utils.Product;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Finds and reads the CSV files an export wrote under a product's default export root. A file belongs to a prefix when
 * it is named {@code <prefix>.csv} or {@code <prefix>_….csv}.
 */
public final class CsvFileHelper {

    private static final Comparator<Path> BY_MODIFIED_TIME = Comparator.comparing(CsvFileHelper::modifiedTime);

    private CsvFileHelper() {
    }

    /**
     * All records of the prefix's file in the newest export run; fails when there is none.
     */
    public static List<CsvRecord> dumpCsvFile(Product product, String prefix) {
        return read(tryGetLatestModifiedCsv(product, prefix)
                .orElseThrow(() -> new AssertionError("No " + prefix + " file exported by " + product)));
    }

    /**
     * All records of the newest file of the prefix modified after the timestamp; fails when there is none.
     */
    public static List<CsvRecord> dumpCsvFile(Product product, String prefix, Instant after) {
        return read(tryGetLatestModifiedCsvAfterTimestamp(product, prefix, after)
                .orElseThrow(() -> new AssertionError("No " + prefix + " file exported by " + product + " after " + after)));
    }

    /**
     * Parses CSV with a header row.
     */
    public static List<CsvRecord> dumpCsvFile(InputStream inputStream) throws IOException {
        try (CSVParser parser = parse(inputStream)) {
            List<String> headerNames = parser.getHeaderNames();
            List<CsvRecord> records = new ArrayList<>();
            for (CSVRecord row : parser) {
                Map<String, String> cells = new LinkedHashMap<>();
                for (int i = 0; i < headerNames.size(); i++) {
                    cells.put(headerNames.get(i), i < row.size() ? row.get(i) : "");
                }
                records.add(new CsvRecord(headerNames, cells));
            }
            return records;
        }
    }

    /**
     * As {@link #dumpCsvFile(Product, String, Instant)}, but empty when no such file was exported.
     */
    public static List<CsvRecord> dumpCsvFileIfPresent(Product product, String prefix, Instant after) {
        return tryGetLatestModifiedCsvAfterTimestamp(product, prefix, after).map(CsvFileHelper::read).orElse(List.of());
    }

    /**
     * The number of records in the newest file of the prefix modified after the timestamp; 0 when there is none.
     */
    public static long countRecordsInCsvFile(Product product, String prefix, Instant after) {
        return dumpCsvFileIfPresent(product, prefix, after).size();
    }

    /**
     * The record whose {@code key} column is the key, in the newest file of the prefix modified after the timestamp.
     */
    public static CsvRecord findRecordWithKeyInCsvFile(String key, Product product, String prefix, Instant after) {
        return dumpCsvFile(product, prefix, after).stream()
                .filter(record -> key.equals(record.get("key")))
                .findFirst()
                .orElseThrow(() -> new AssertionError("No record with key " + key + " in the " + prefix + " file"));
    }

    /**
     * Whether the newest file of the prefix modified after the timestamp has a record whose {@code key} is the key.
     */
    public static boolean checkRecordPresentInCsvFile(Product product, String key, String prefix, Instant after) {
        return dumpCsvFileIfPresent(product, prefix, after).stream().anyMatch(record -> key.equals(record.get("key")));
    }

    /**
     * The header of the newest file of the prefix modified after the timestamp, in file order.
     */
    public static List<String> getCsvFileHeaderNames(Product product, String prefix, Instant after) {
        Path file = tryGetLatestModifiedCsvAfterTimestamp(product, prefix, after)
                .orElseThrow(() -> new AssertionError("No " + prefix + " file exported by " + product + " after " + after));
        try (InputStream in = Files.newInputStream(file); CSVParser parser = parse(in)) {
            return parser.getHeaderNames();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The newest file of the prefix modified at or after the timestamp (taken to the second).
     */
    public static Optional<Path> tryGetLatestModifiedCsvAfterTimestamp(Product product, String prefix, Instant after) {
        Instant since = after.truncatedTo(ChronoUnit.SECONDS);
        return findCsvFiles(product, prefix)
                .filter(file -> !modifiedTime(file).toInstant().isBefore(since))
                .max(BY_MODIFIED_TIME);
    }

    /**
     * The prefix's file of the newest export run, i.e. in the folder of the newest CSV file; empty when that run did
     * not write the prefix.
     */
    public static Optional<Path> tryGetLatestModifiedCsv(Product product, String prefix) {
        return findCsvFiles(product, "").max(BY_MODIFIED_TIME)
                .map(Path::getParent)
                .flatMap(run -> findCsvFiles(product, prefix).filter(file -> run.equals(file.getParent())).max(BY_MODIFIED_TIME));
    }

    private static Stream<Path> findCsvFiles(Product product, String prefix) {
        Path root = FileHelper.getExportPathForProduct(product);
        if (!Files.isDirectory(root)) {
            return Stream.empty();
        }
        Predicate<String> matches = name -> name.endsWith(".csv")
                && (prefix.isEmpty() || name.equals(prefix + ".csv") || name.startsWith(prefix + "_"));
        try (Stream<Path> files = Files.find(root, Integer.MAX_VALUE,
                (file, attributes) -> attributes.isRegularFile() && matches.test(file.getFileName().toString()))) {
            return files.collect(Collectors.toList()).stream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<CsvRecord> read(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            return dumpCsvFile(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static CSVParser parse(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(BOMInputStream.builder().setInputStream(in).get(), StandardCharsets.UTF_8);
        return CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get().parse(reader);
    }

    private static FileTime modifiedTime(Path file) {
        try {
            return Files.getLastModifiedTime(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
