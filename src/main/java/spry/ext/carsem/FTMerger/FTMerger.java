/*
 * Merges final-test STDF files into one CSV per lot. run keeps the input directory's .std and
 * .std.zip files that have been unchanged for a minute, loads each with StdfLoader and groups the
 * loaders by the lot each file names. For each lot it then calls export and moves that lot's
 * inputs to the finished directory. export unions the lot's tests by number and its parts in file
 * order, writes a header, one row per part and three limit rows, and moves the CSV into place. The
 * options on the shared NewOptionsManager are set first, because StdfLoader and export both read
 * them.
 */
package spry.ext.carsem.FTMerger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.util.NewOptionsManager;
import spry.util.StdfLoader;

/**
 * Merges each lot's final-test STDF files of the input folder into one CSV, then moves them to
 * the finished folder.
 */
public class FTMerger {
    /**
     * Formats the lot's earliest start time as fourteen digits, year first, read in UTC so the
     * name does not depend on the machine's time zone.
     */
    private static final DateTimeFormatter START = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
        .withZone(ZoneOffset.UTC);

    private final File inputDirectory;
    private final File finishedDirectory;
    private final File csvDirectory;

    public FTMerger(String inputDirectory, String finishedDirectory, String csvDirectory) {
        this.inputDirectory = new File(inputDirectory);
        this.finishedDirectory = new File(finishedDirectory);
        this.csvDirectory = new File(csvDirectory);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: FTMerger INPUT_DIRECTORY FINISHED_DIRECTORY CSV_DIRECTORY");
            System.exit(1);
        }
        new FTMerger(args[0], args[1], args[2]).run();
    }

    public void run() throws IOException {
        // These options live on the shared singleton, so they must be set before any StdfLoader is
        // built: each PRR it reads consults the two superseding options.
        NewOptionsManager options = NewOptionsManager.getInstance();
        // A merged final-test lot keeps every part.
        options.setOption("Force Superseding of Duplicate X/Y Parts", false);
        options.setOption("Force Superseding of Duplicate Partids", false);
        // Read back in export to put the limit rows right after the header instead of after the
        // last part.
        options.setOption("Show Limits as First Rows", true);
        // Younger files are still arriving.
        long settled = System.currentTimeMillis() - 60_000L;
        File[] inputs = this.inputDirectory.listFiles(file -> file.isFile()
            && (file.getName().endsWith(".std") || file.getName().endsWith(".std.zip"))
            && file.lastModified() <= settled);
        // Every input loads before anything is written or moved; files in name order.
        Map<String, Map<File, StdfLoader>> lots = new TreeMap<>();
        for (File input : inputs) {
            StdfLoader loader = new StdfLoader(input);
            // The TreeMap keys sort lots by name and, within a lot, files by path. That order
            // fixes which file's test names and limits win and the order of part rows in export.
            lots.computeIfAbsent(loader.getLot(), lot -> new TreeMap<>()).put(input, loader);
        }
        for (Map.Entry<String, Map<File, StdfLoader>> lot : lots.entrySet()) {
            export(lot.getKey(), lot.getValue().values());
            // Inputs move only after their lot's CSV is in place. A failing export ends the run,
            // leaving that lot's files and later lots' files in the input directory while earlier
            // lots' files are already moved.
            for (File input : lot.getValue().keySet()) {
                // Files.move without options throws if the finished directory already holds a file
                // of that name.
                Files.move(input.toPath(), this.finishedDirectory.toPath().resolve(input.getName()));
            }
        }
    }

    /**
     * Writes the lot's CSV to a temporary file, then moves it to its name without replacing one.
     */
    private void export(String lot, Iterable<StdfLoader> files) throws IOException {
        // Keyed by number, so the same test read from several files becomes one column;
        // putIfAbsent keeps the first file's object, with its name, limits and units.
        Map<Long, ParametricTest> tests = new TreeMap<>();
        List<PartInsertion> parts = new ArrayList<>();
        long start = Long.MAX_VALUE;
        for (StdfLoader file : files) {
            file.getTests().forEach(test -> tests.putIfAbsent(test.getNumber(), test));
            // Parts are appended file after file; duplicates across files are not removed here.
            parts.addAll(file.getParts());
            // The earliest MIR start time among the lot's files names the CSV; each lot reached
            // here holds at least one file.
            start = Math.min(start, file.getStartTime());
        }
        List<String> header = new ArrayList<>(List.of("Part ID", "Head", "Site", "X", "Y",
            "HW Bin", "SW Bin"));
        // Each test column is titled by its number, a space and its name, after the seven part
        // columns.
        tests.values().forEach(test -> header.add(test.getNumber() + " " + test.getName()));
        List<String> limits = List.of(
            row("Low Limit", tests.values().stream().map(ParametricTest::getLowLimit)),
            row("High Limit", tests.values().stream().map(ParametricTest::getHighLimit)),
            row("Units", tests.values().stream().map(ParametricTest::getUnits)));
        List<String> lines = new ArrayList<>();
        lines.add(row(header.stream()));
        for (PartInsertion part : parts) {
            lines.add(row(Stream.concat(Stream.of(part.getPartId(), part.getHead(),
                part.getSite(), part.getX(), part.getY(), part.getHardBin(), part.getSoftBin()),
                tests.values().stream().map(test -> {
                    // SimplePartInsertion looks results up by test number, so a part from one file
                    // finds its result under the test object kept from another file. A test the
                    // part did not run leaves an empty cell.
                    TestResult result = part.getResultForTest(test);
                    return result == null ? null : result.getValue();
                }))));
        }
        // The limit rows go in at index 1, just after the header, or else at the end. With a
        // header and three parts, lines holds four rows, so the limit rows go in at index 4.
        lines.addAll(NewOptionsManager.getInstance().optionIsTrue("Show Limits as First Rows")
            ? 1 : lines.size(), limits);

        // The temporary file lies in the CSV directory itself, so the move below stays within one
        // directory; its name starts with the lot.
        Path temporary = Files.createTempFile(this.csvDirectory.toPath(), lot, ".tmp");
        try {
            Files.write(temporary, lines);
            // Without REPLACE_EXISTING the move throws if a CSV of that name already exists, and
            // the finally block then deletes the temporary file.
            Files.move(temporary, this.csvDirectory.toPath()
                .resolve(lot + "_" + START.format(Instant.ofEpochSecond(start)) + ".csv"));
        } finally {
            // After a successful move nothing is left at the temporary path, so this only removes
            // a file left by a failed write or move.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * A limit row: its name in the first column, a value under each test.
     */
    private static String row(String name, Stream<Object> values) {
        // The six nulls after the name fill the other part columns, so the name sits under Part ID
        // and each value under its test's column.
        return row(Stream.concat(Stream.of(name, null, null, null, null, null, null), values));
    }

    /**
     * Fields joined by commas; one holding a comma or a quote is quoted.
     */
    private static String row(Stream<?> fields) {
        // A null field prints empty. A field a"b becomes "a""b", with its quotes doubled and the
        // whole wrapped in quotes, and 1,5 becomes "1,5".
        return String.join(",", fields.map(field -> {
            String text = field == null ? "" : field.toString();
            return text.contains(",") || text.contains("\"")
                ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
        }).toList());
    }
}
