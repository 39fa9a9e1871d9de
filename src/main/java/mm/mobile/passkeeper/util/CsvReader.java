/*
 * Reads CSV text through opencsv. Each method wraps the given stream in its own CSVReader and
 * consumes it, so each call needs a fresh stream positioned at the start.
 */
package mm.mobile.passkeeper.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to read csv files.
 */

public class CsvReader {

    public static List<Map<String, Object>> readCsvAsMaps(InputStreamReader input) {
        List<Map<String, Object>> result = new ArrayList<>();
        com.opencsv.CSVReader reader = new com.opencsv.CSVReader(input);

        try {
            String[] header = reader.readNext();

            for (int i = 0; i < reader.getLinesRead(); i++) {
                String[] line = reader.readNext();

                // Rows whose first cell is empty are treated as blank and skipped.
                if (line == null || line.length == 0 || line[0].equals("")) {
                    continue;
                }

                Map<String, Object> map = new HashMap<>();

                // Cells beyond the header are dropped and short rows give fewer keys. For example,
                // header "a,b" with row "1,2,3" gives {a=1, b=2}.
                for (int j = 0; j < line.length && j < header.length; j++) {
                    String value = line[j];
                    map.put(header[j], value);
                }

                result.add(map);
            }
        } catch (IOException e) {
            // On a read error, the rows gathered so far are still returned.
            e.printStackTrace();
        }

        return result;
    }

    public static String[] readCsvHeader(InputStreamReader input) {
        com.opencsv.CSVReader reader = new com.opencsv.CSVReader(input);
        String[] cols = new String[0];

        try {
            // readNext gives null for empty input, so callers can receive null. On an error, the
            // empty array remains.
            cols = reader.readNext();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return cols;
    }

    public static long countCsvRows(InputStreamReader input) {
        com.opencsv.CSVReader reader = new com.opencsv.CSVReader(input);
        int rows = 0;

        try {
            // The count includes the header row; -1 signals a read error.
            rows = reader.readAll().size();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return rows;
    }
}
