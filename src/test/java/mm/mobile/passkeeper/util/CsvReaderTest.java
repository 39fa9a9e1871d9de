/*
 * Reads one CSV with a byte order mark through CsvReader three ways: as row maps keyed by header,
 * as the header alone, and as a count of records.
 */
package mm.mobile.passkeeper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CsvReaderTest {

    /**
     * The rows test a quoted comma, an empty first cell and a third cell that has no header.
     */
    private static final String CSV = "\uFEFFAccount,Password\n"
            + "mail,\"se,cret\"\n"
            + ",skipped\n"
            + "bank,1234,extra\n";

    /**
     * Each call builds a new reader because every read consumes it.
     */
    private static InputStreamReader reader() {
        return new InputStreamReader(new ByteArrayInputStream(CSV.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
    }

    @Test
    public void rowsBecomeMapsKeyedByHeaderAndEmptyFirstCellsAreSkipped() {
        List<Map<String, Object>> rows = CsvReader.readCsvAsMaps(reader());

        assertEquals(2, rows.size());
        assertEquals("mail", rows.get(0).get("\uFEFFAccount"));
        assertEquals("se,cret", rows.get(0).get("Password"));
        assertEquals(2, rows.get(1).size());
        assertFalse(rows.get(1).containsValue("extra"));
    }

    @Test
    public void headerKeepsByteOrderMarkAndCountIncludesEveryRecord() {
        assertEquals("\uFEFFAccount", CsvReader.readCsvHeader(reader())[0]);
        // The count of 4 includes the header and the skipped row, both of which readCsvAsMaps
        // leaves out.
        assertEquals(4, CsvReader.countCsvRows(reader()));
    }
}
