/*
 * Parses one STDF V4 file, record by record, into parts, tests and results. The constructor reads
 * the whole file, sets the byte order from the FAR, then walks the records until the MRR. The MIR
 * gives the lot and start time, a PIR opens a part for its head and site, and each PTR registers
 * its test and adds a result to the open part. A PRR closes the part, fills in its bins,
 * coordinates and ID, and drops any earlier parts it supersedes. All loading happens in the
 * constructor, and the getters return what it gathered.
 */
package spry.util;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.model.test.SimpleTestResult;

/**
 * Reads the parts and parametric results of one STDF V4 file, a ".std" or the first ".std" entry
 * of a ".std.zip".
 */
public class StdfLoader {
    private final List<PartInsertion> parts = new ArrayList<>();
    private final Map<Long, ParametricTest> tests = new TreeMap<>();
    private String lot;
    private long startTime;

    public StdfLoader(File file) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(read(file));
        // FAR CPU_TYPE: 1 is big-endian, 2 little-endian.
        buffer.order(buffer.limit() > 4 && buffer.get(4) == 1
            ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // Open parts by HEAD_NUM and SITE_NUM, read together.
        Map<Short, SimplePartInsertion> open = new HashMap<>();
        NewOptionsManager options = NewOptionsManager.getInstance();
        // type starts at 0, so the loop runs until it has handled an MRR; records of any other
        // type are skipped whole.
        for (int type = 0; type != 0x0114;) {
            // Each record needs its four-byte header and then REC_LEN bytes; peeking at REC_LEN
            // does not move the position.
            if (buffer.remaining() < 4
                || buffer.remaining() < 4 + (buffer.getShort(buffer.position()) & 0xffff)) {
                throw new IOException(file + " ends before its MRR");
            }
            int length = buffer.getShort() & 0xffff;
            type = (buffer.get() & 0xff) << 8 | buffer.get() & 0xff;
            // The slice is bounded to this record, so reads stop at its end. slice() starts out
            // big-endian, so the file's byte order is set again.
            ByteBuffer record = buffer.slice().limit(length).order(buffer.order());
            // The outer buffer moves past the record now, whatever its type.
            buffer.position(buffer.position() + length);
            if (type == 0x010A) { // MIR
                // START_T is unsigned, so it is masked into a long.
                this.startTime = record.getInt(4) & 0xffffffffL;
                this.lot = string(record.position(15));
            } else if (type == 0x050A) { // PIR
                SimplePartInsertion part = new SimplePartInsertion();
                // The lot comes from the last MIR read, and stays null if no MIR came before this
                // PIR.
                part.lot = this.lot;
                part.head = record.get(0) & 0xff;
                part.site = record.get(1) & 0xff;
                open.put(record.getShort(0), part);
            } else if (type == 0x0F0A) { // PTR
                long number = record.getInt(0) & 0xffffffffL;
                // The result goes to the part open for the PTR's head and site.
                SimplePartInsertion part = open.get(record.getShort(4));
                int flags = record.get(6);
                String name = string(record.position(12));
                ParametricTest test = this.tests.computeIfAbsent(number,
                    key -> new ParametricTest(key, name));
                // A set 0x80 bit of TEST_FLG marks the result failed.
                SimpleTestResult result = new SimpleTestResult(test, part, record.getFloat(8),
                    (flags & 0x80) == 0);
                result.setTestFailedInvalid((flags & 0x40) != 0);
                // A later PTR with the same number for this part replaces the earlier result.
                part.results.put(number, result);
                // record now sits just after TEST_TXT, at ALARM_ID.
                limits(test, record);
            } else if (type == 0x0514) { // PRR
                // Closes the part open for this head and site.
                SimplePartInsertion part = open.remove(record.getShort(0));
                int flags = record.get(2);
                // A set 0x08 bit of PART_FLG marks the part failed.
                part.partFailed = (flags & 0x08) != 0;
                part.hardBin = record.getShort(5) & 0xffff;
                part.softBin = record.getShort(7) & 0xffff;
                part.x = record.getShort(9);
                part.y = record.getShort(11);
                part.partId = string(record.position(17));
                // Either the record's own flag bit or the forcing option turns superseding on.
                boolean xy = (flags & 0x02) != 0
                    || options.optionIsTrue("Force Superseding of Duplicate X/Y Parts");
                boolean id = (flags & 0x01) != 0
                    || options.optionIsTrue("Force Superseding of Duplicate Partids");
                // Reads as (xy and same X and Y) or (id and same part ID). With only xy set, an
                // earlier part at X 3, Y 5 is dropped when this part is also at 3, 5, whatever the
                // IDs.
                this.parts.removeIf(earlier -> xy && earlier.getX() == part.x
                    && earlier.getY() == part.y || id && part.partId.equals(earlier.getPartId()));
                // The closing part always joins the list, so the newest of any duplicates is the
                // one kept.
                this.parts.add(part);
            }
        }
    }

    /**
     * Takes the limits and units that the test has not yet from a PTR positioned at ALARM_ID.
     * Trailing fields may be left out of a PTR.
     */
    private static void limits(ParametricTest test, ByteBuffer record) {
        // Skips ALARM_ID.
        string(record);
        // OPT_FLAG, three scale bytes and two four-byte limits take twelve bytes; a shorter PTR
        // leaves the test unchanged.
        if (record.remaining() < 12) {
            return;
        }
        int optional = record.get();
        // Skips RES_SCAL, LLM_SCAL and HLM_SCAL.
        float low = record.position(record.position() + 3).getFloat();
        float high = record.getFloat();
        // Only the first PTR with a valid limit sets it. A set 0x40 bit of OPT_FLAG leaves the low
        // limit out, and a set 0x80 bit leaves out the high one.
        if (test.getLowLimit() == null && (optional & 0x40) == 0) {
            test.setLowLimit(low);
        }
        if (test.getHighLimit() == null && (optional & 0x80) == 0) {
            test.setHighLimit(high);
        }
        String units = string(record);
        // An empty UNITS field leaves the units null for a later PTR to fill.
        if (test.getUnits() == null && !units.isEmpty()) {
            test.setUnits(units);
        }
    }

    /**
     * A Cn field; empty where the record ends before it.
     */
    private static String string(ByteBuffer record) {
        // A field is one length byte and then that many bytes; clamping to what remains keeps a
        // cut-off field from reading past the record.
        int length = record.hasRemaining() ? record.get() & 0xff : 0;
        byte[] text = new byte[Math.min(length, record.remaining())];
        record.get(text);
        // ISO-8859-1 maps each byte to exactly one char.
        return new String(text, StandardCharsets.ISO_8859_1);
    }

    private static byte[] read(File file) throws IOException {
        // Any name not ending in .zip is read as raw STDF.
        if (!file.getName().endsWith(".zip")) {
            return Files.readAllBytes(file.toPath());
        }
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file.toPath()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                // Only the first entry whose name ends in .std is read.
                if (entry.getName().endsWith(".std")) {
                    return zip.readAllBytes();
                }
            }
        }
        throw new IOException(file + " holds no .std entry");
    }

    public String getLot() {
        return this.lot;
    }

    /**
     * START_T of the MIR, in seconds since 1970.
     */
    public long getStartTime() {
        return this.startTime;
    }

    public List<PartInsertion> getParts() {
        // Returns the list itself, not a copy.
        return this.parts;
    }

    /**
     * The tests in test number order.
     */
    public List<ParametricTest> getTests() {
        // Returns a fresh list on each call, in TreeMap key order.
        return new ArrayList<>(this.tests.values());
    }
}
