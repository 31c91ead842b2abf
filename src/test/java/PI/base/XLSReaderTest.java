/*
 * Checks XLSReader.read on the same cells written as .xls (HSSF) and as .xlsx (XSSF), and that a
 * file with another ending is refused with IllegalArgumentException. setUp loads the pi settings
 * before building XLSReader("pi"). The write helper is shared with MailManagerTest.
 */
package PI.base;

import static org.junit.Assert.assertEquals;

import IAO.SP.support.Context;
import IAO.SP.support.Where;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

public class XLSReaderTest {

   private XLSReader reader = null;

   @Before
   public void setUp() throws Exception {
      Context.getMinimumContext("pi", "core", Where.getConfPath("pi"));
      reader = new XLSReader("pi");
   }

   /**
    * Writes cells as the first sheet of target/filename; a null leaves the cell out and "" makes a
    * blank cell.
    */
   static String write(Workbook wb, String filename, Object[][] cells) throws Exception {
      Sheet sheet = wb.createSheet();
      for (int r = 0; r < cells.length; r++) {
         Row row = sheet.createRow(r);
         for (int c = 0; c < cells[r].length; c++) {
            // Doubles become numeric cells. Any value that is not a Double, not "" and not null is
            // cast to String, so another type here would throw ClassCastException.
            if (cells[r][c] instanceof Double) row.createCell(c).setCellValue((Double)cells[r][c]);
            else if ("".equals(cells[r][c])) row.createCell(c);
            else if (cells[r][c] != null) row.createCell(c).setCellValue((String)cells[r][c]);
         }
      }
      // The path is returned so that callers can hand it straight to the reader or build their own
      // relative path to it.
      String path = "target/" + filename;
      FileOutputStream out = new FileOutputStream(path);
      wb.write(out);
      out.close();
      return path;
   }

   @Test
   public void readsOneMapPerRowFromXlsAndXlsx() throws Exception {
      // The header row ends in a blank cell. Bob's age is null, so that cell is never created, yet
      // it is expected to read back as "".
      Object[][] cells = {{"name", "age", "town", ""}, {"Ann", 42.0, "Leeds"}, {"Bob", null, "York"}};
      String[] paths = {write(new HSSFWorkbook(), "people.xls", cells), write(new XSSFWorkbook(), "people.xlsx", cells)};
      for (String path : paths) {
         List<Map> rows = reader.read(path);
         // The header row supplies the map keys, so only the two rows below it come back.
         assertEquals(2, rows.size());
         assertEquals("Ann", rows.get(0).get("name"));
         // The numeric cell 42.0 is expected to come back as the string "42.0", not as a number.
         assertEquals("42.0", rows.get(0).get("age"));
         assertEquals("Leeds", rows.get(0).get("town"));
         assertEquals("", rows.get(1).get("age"));
         assertEquals("York", rows.get(1).get("town"));
      }
   }

   @Test(expected = IllegalArgumentException.class)
   public void refusesAFileWithAnotherEnding() throws Exception {
      // An empty file is enough here: the test only expects read to reject the .csv ending.
      new FileOutputStream("target/people.csv").close();
      reader.read("target/people.csv");
   }
}
