package sse.ngts.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * CSV导出工具
 */
public class CsvToolUtil {

    /**
     * Asks the user for a file to save to. A name without extension gets ".csv". Returns null when
     * the user cancels.
     */
    public static String getFileName() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("CSV (*.csv)", "csv"));
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        if (!file.getName().contains(".")) {
            file = new File(file.getPath() + ".csv");
        }
        return file.getPath();
    }

    /**
     * Writes one CSV line per row through FileUtil.write. Null rows are skipped, null cells are
     * written empty, and cells holding a comma, a quote or a line break are quoted.
     */
    public static void print(List<List<? extends Object>> data, String file, boolean append) throws Exception {
        List<List<?>> lines = new ArrayList<List<?>>();
        for (List<? extends Object> row : data) {
            if (row == null || row.size() == 0) {
                continue;
            }
            List<String> line = new ArrayList<String>(row.size());
            for (Object cell : row) {
                line.add(quote(cell == null ? "" : cell.toString()));
            }
            lines.add(line);
        }
        FileUtil.write(lines, file, append);
    }

    /**
     * Example: a,b gives "a,b"; say "hi" gives "say ""hi""".
     */
    private static String quote(String s) {
        if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) {
            return s;
        }
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /**
     * Static members only; no instances.
     */
    private CsvToolUtil() {
    }
}
