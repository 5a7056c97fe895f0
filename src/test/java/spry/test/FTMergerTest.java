/*
 * Runs the merger end to end on temporary input, finished and CSV folders and checks the files it
 * leaves behind. Samples are read from a fixed folder under the user's home, and every input is
 * given a modification time two minutes old, because the skip test shows that a ten-second-old
 * file is left alone. The tests cover several cases: a full run over all samples, the exact layout
 * of one lot's CSV, skipping of fresh files, a truncated input that makes the whole lot fail, and
 * a second run that would overwrite an earlier CSV.
 */
package spry.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.ext.carsem.FTMerger.FTMerger;
import spry.util.NewOptionsManager;

public class FTMergerTest {
    /**
     * Gives each test fresh input, finished and csv folders, so that directory counts start at
     * zero.
     */
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    @Test
    public void exportsTwoLotsAndMovesAllFourInputs() throws Exception {
        // Every sample-based test reads this home-relative folder, so these tests need it on the
        // machine running them.
        File samplesDirectory = new File(System.getProperty("user.home"), "stdf/carsem/merger");
        File[] samples = samplesDirectory.listFiles(file -> file.isFile() && file.getName().endsWith(".std.zip"));
        assertNotNull("Cannot list sample directory: " + samplesDirectory, samples);
        assertEquals("Expected four sample STDF ZIPs", 4, samples.length);

        File input = this.temporary.newFolder("input");
        File finished = this.temporary.newFolder("finished");
        File csv = this.temporary.newFolder("csv");
        for (File sample : samples) {
            Path copied = Files.copy(sample.toPath(), input.toPath().resolve(sample.getName()));
            // Backdates the copy by 120 seconds so the merger treats it as settled rather than
            // still arriving.
            Files.setLastModifiedTime(copied, FileTime.fromMillis(System.currentTimeMillis() - 120_000L));
        }

        NewOptionsManager options = NewOptionsManager.getInstance();
        // Saves all three shared options before the run so the finally block can put them back.
        // The limits option is saved as well, although the test never sets it.
        Object previousLimits = options.getOption("Show Limits as First Rows");
        Object previousDuplicateXy = options.getOption("Force Superseding of Duplicate X/Y Parts");
        Object previousDuplicatePartId = options.getOption("Force Superseding of Duplicate Partids");
        try {
            options.setOption("Force Superseding of Duplicate X/Y Parts", true);
            options.setOption("Force Superseding of Duplicate Partids", true);
            new FTMerger(input.getAbsolutePath(), finished.getAbsolutePath(),
                csv.getAbsolutePath()).run();
            // After `run` returns, both superseding options must read false even though they were
            // set to true just before, so the merger itself must clear them.
            assertFalse(options.optionIsTrue("Force Superseding of Duplicate X/Y Parts"));
            assertFalse(options.optionIsTrue("Force Superseding of Duplicate Partids"));

            File[] csvFiles = csv.listFiles();
            assertNotNull(csvFiles);
            assertEquals("Expected one CSV per lot", 2, csvFiles.length);
            for (File csvFile : csvFiles) {
                assertTrue("Unexpected CSV filename: " + csvFile,
                    csvFile.getName().matches(".+_\\d{14}\\.csv"));
                assertTrue("Expected a CSV file: " + csvFile, csvFile.isFile());
                assertTrue("CSV must not be empty: " + csvFile, csvFile.length() > 0);
            }

            File[] finishedFiles = finished.listFiles();
            assertNotNull(finishedFiles);
            assertEquals("Expected all four ZIPs in finished directory", 4, finishedFiles.length);
            for (File sample : samples) {
                Path moved = finished.toPath().resolve(sample.getName());
                assertTrue("Missing finished STDF: " + moved, Files.isRegularFile(moved));
                // A size match shows that each file was moved whole, not rewritten.
                assertEquals("Moved STDF size must match sample", sample.length(), Files.size(moved));
            }

            File[] remainingInputs = input.listFiles();
            assertNotNull(remainingInputs);
            assertEquals("Input directory must be empty after moving files", 0,
                remainingInputs.length);

            // Keep a copy of the generated CSVs next to the samples.
            for (File csvFile : csvFiles) {
                // Writes into the shared samples folder, replacing any earlier copy, so results
                // survive the temporary folder.
                Path savedCsv = samplesDirectory.toPath().resolve(csvFile.getName());
                Files.copy(csvFile.toPath(), savedCsv, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("Generated CSV: " + savedCsv);
            }
        } finally {
            // Restores all three options even when an assertion fails, because `NewOptionsManager`
            // is a shared instance that later tests read.
            options.setOption("Show Limits as First Rows", previousLimits);
            options.setOption("Force Superseding of Duplicate X/Y Parts", previousDuplicateXy);
            options.setOption("Force Superseding of Duplicate Partids", previousDuplicatePartId);
        }
    }

    @Test
    public void exportsLimitRowsFirstAndEachPartsValues() throws Exception {
        File samples = new File(System.getProperty("user.home"), "stdf/carsem/merger");
        File input = this.temporary.newFolder("input");
        File finished = this.temporary.newFolder("finished");
        File csv = this.temporary.newFolder("csv");
        // Copies only the two files of one lot, so exactly one CSV is expected.
        for (String name : new String[] { "LOT1_1.std.zip", "LOT1_2.std.zip" }) {
            Path copied = Files.copy(samples.toPath().resolve(name), input.toPath().resolve(name));
            Files.setLastModifiedTime(copied, FileTime.fromMillis(System.currentTimeMillis() - 120_000L));
        }

        new FTMerger(input.getAbsolutePath(), finished.getAbsolutePath(),
            csv.getAbsolutePath()).run();

        // Named by the lot's earliest START_T, 2026-01-01 00:00:00 UTC.
        List<String> lines = Files.readAllLines(csv.toPath().resolve("LOT1_20260101000000.csv"));
        // The second test name contains a comma, so it is quoted to keep the ten header columns
        // intact.
        assertEquals("Part ID,Head,Site,X,Y,HW Bin,SW Bin,100 Vdd,\"200 Idd, standby\",300 Leak",
            lines.get(0));
        // The label sits in the Part ID column, followed by six empty fields for Head through SW
        // Bin, so each limit lines up under its test column.
        assertEquals("Low Limit,,,,,,,1.0,0.0,-1.0", lines.get(1));
        assertEquals("High Limit,,,,,,,2.0,5.0,1.0", lines.get(2));
        assertEquals("Units,,,,,,,V,mA,uA", lines.get(3));
        // Four parts follow, the second file's last: part 4 at X 2, Y 2, binned 2 for Idd 6.0.
        assertEquals(8, lines.size());
        assertEquals("4,1,1,2,2,2,2,1.75,6.0,0.25", lines.get(7));
    }

    @Test
    public void skipsRecentlyModifiedInputs() throws Exception {
        File input = this.temporary.newFolder("input");
        File finished = this.temporary.newFolder("finished");
        File csv = this.temporary.newFolder("csv");
        Path arriving = Files.write(input.toPath().resolve("arriving.std.zip"),
            new byte[] { 1, 2, 3 });
        // Only ten seconds old, unlike the 120 seconds used elsewhere, so the merger must skip
        // this file. Its three bytes are never parsed.
        Files.setLastModifiedTime(arriving, FileTime.fromMillis(System.currentTimeMillis() - 10_000L));

        new FTMerger(input.getAbsolutePath(), finished.getAbsolutePath(),
            csv.getAbsolutePath()).run();

        assertTrue(Files.exists(arriving));
        assertEquals(0, finished.list().length);
        assertEquals(0, csv.list().length);
    }

    @Test
    public void truncatedLotInputPreventsExportAndAllMoves() throws Exception {
        File input = this.temporary.newFolder("input");
        File finished = this.temporary.newFolder("finished");
        File csv = this.temporary.newFolder("csv");
        byte[] prefix = sampleThroughMir();
        ByteArrayOutputStream complete = new ByteArrayOutputStream();
        complete.write(prefix);
        // Appends an eleven-byte record: the first two bytes give a body length of 7, plus the
        // four header bytes.
        complete.write(new byte[] { 7, 0, 1, 20, 0, 0, 0, 0, 32, 0, 0 });

        Path valid = Files.write(input.toPath().resolve("a-valid.std"), complete.toByteArray());
        // Holds only the prefix, so it stops right after the record at which `sampleThroughMir`
        // halts. Both files share the same leading records.
        Path truncated = Files.write(input.toPath().resolve("z-truncated.std"), prefix);
        FileTime old = FileTime.fromMillis(System.currentTimeMillis() - 120_000L);
        Files.setLastModifiedTime(valid, old);
        Files.setLastModifiedTime(truncated, old);

        try {
            new FTMerger(input.getAbsolutePath(), finished.getAbsolutePath(),
                csv.getAbsolutePath()).run();
            fail("A truncated input must fail the entire lot");
        } catch (IOException expected) {
            // The error must name the bad file, not only report that the lot failed.
            assertTrue(expected.getMessage(), expected.getMessage().contains("z-truncated.std"));
        }

        assertTrue(Files.exists(valid));
        assertTrue(Files.exists(truncated));
        assertEquals(0, finished.list().length);
        // The empty CSV folder also shows that no partial or temporary CSV is left after the
        // failure.
        assertEquals("No final or temporary CSV should remain", 0, csv.list().length);
    }

    /**
     * Reads the first `.std` entry of the first sample ZIP and returns its raw bytes up to and
     * including the first record whose header bytes 2 and 3 are 1 and 10. It throws `IOException`
     * if no ZIP holds a `.std` entry, and `EOFException` from `readFully` if that record never
     * appears.
     */
    private byte[] sampleThroughMir() throws IOException {
        File directory = new File(System.getProperty("user.home"), "stdf/carsem/merger");
        File[] samples = directory.listFiles((file) -> file.getName().endsWith(".std.zip"));
        assertNotNull(samples);
        assertTrue(samples.length > 0);
        try (ZipFile zip = new ZipFile(samples[0])) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.getName().endsWith(".std")) {
                    continue;
                }
                try (DataInputStream input = new DataInputStream(zip.getInputStream(entry))) {
                    ByteArrayOutputStream prefix = new ByteArrayOutputStream();
                    for (;;) {
                        byte[] header = new byte[4];
                        input.readFully(header);
                        // The body length is a little-endian 16-bit value: header bytes 44 and 1
                        // give 44 + 1×256 = 300.
                        int length = (header[0] & 0xff) | ((header[1] & 0xff) << 8);
                        byte[] body = new byte[length];
                        input.readFully(body);
                        // The header and body are kept only after both were read in full, so the
                        // prefix always ends on a record boundary.
                        prefix.write(header);
                        prefix.write(body);
                        if (header[2] == 1 && header[3] == 10) {
                            break;
                        }
                    }
                    return prefix.toByteArray();
                }
            }
        }
        throw new IOException("No STDF entry found in sample ZIP");
    }

    @Test
    public void existingCsvIsNotOverwrittenAndInputIsNotMoved() throws Exception {
        File input = this.temporary.newFolder("input");
        File finished = this.temporary.newFolder("finished");
        File csv = this.temporary.newFolder("csv");
        ByteArrayOutputStream complete = new ByteArrayOutputStream();
        complete.write(sampleThroughMir());
        complete.write(new byte[] { 7, 0, 1, 20, 0, 0, 0, 0, 32, 0, 0 });
        Path source = Files.write(input.toPath().resolve("sample.std"), complete.toByteArray());
        Files.setLastModifiedTime(source, FileTime.fromMillis(System.currentTimeMillis() - 120_000L));

        FTMerger merger = new FTMerger(input.getAbsolutePath(), finished.getAbsolutePath(),
            csv.getAbsolutePath());
        merger.run();
        File[] csvFiles = csv.listFiles();
        assertNotNull(csvFiles);
        assertEquals(1, csvFiles.length);
        byte[] original = Files.readAllBytes(csvFiles[0].toPath());
        // Puts the input back where it was, so the second run builds the same lot and targets the
        // same CSV name.
        Files.move(finished.toPath().resolve("sample.std"), source);

        try {
            merger.run();
            fail("An existing CSV must not be overwritten");
        } catch (FileAlreadyExistsException expected) {
            // The exception must name the existing CSV's path.
            assertEquals(csvFiles[0].toPath().toString(), expected.getFile());
        }

        assertTrue(Files.exists(source));
        assertEquals(0, finished.list().length);
        // One file means the original CSV is still there and no temporary file was left beside it.
        assertEquals("No temporary CSV should remain", 1, csv.list().length);
        assertArrayEquals(original, Files.readAllBytes(csvFiles[0].toPath()));
    }
}
