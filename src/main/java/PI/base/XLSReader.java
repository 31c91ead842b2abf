/*
 * Reads the first sheet of an .xls or .xlsx file into a list of maps, one per data row, keyed by
 * the header row's titles with every value turned into a string. getWorkbook picks the workbook
 * format from the file name's ending, and getCellValue turns each cell into a Boolean, Double or
 * String, or null. MailManager uses it to load address lists.
 */
package PI.base;

import IAO.SP.support.Context;
import IAO.SP.support.Where;
import IAO.com.utils.ParseArgs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XLSReader extends Context {

   private String appid = null;
   private String emaildir = null;

   public XLSReader(String appid) throws Exception {
      super(appid);
      this.appid = appid;
      emaildir = cfg.getPathDefinition("emails");
   }

    public List<Map> read(String filename) throws Exception
    {
         List<Map> rows = new ArrayList();
         List titles = new ArrayList();
         FileInputStream excelFile = new FileInputStream(new File(filename));
         Workbook workbook = getWorkbook(excelFile,filename);
         Sheet datatypeSheet = workbook.getSheetAt(0);
         Iterator<Row> iterator = datatypeSheet.iterator();
         // The first row supplies the column titles; a numeric header cell becomes text such as
         // "1.0", and a blank or formula cell an empty title.
         if (iterator.hasNext()) {
            Row currentRow = iterator.next();
            Iterator<Cell> cellIterator = currentRow.cellIterator();
            while (cellIterator.hasNext()) {
               Cell currentCell = cellIterator.next();
               Object cellValue = getCellValue(currentCell);
               titles.add(cellValue == null ? "" : cellValue.toString());
            }
         }
         // Titles are matched to cells by position from column 0 while the header is read with
         // cellIterator, so header cells must start in the first column without gaps; a missing or
         // blank data cell becomes "" and a number like 42 becomes "42.0".
         while (iterator.hasNext()) {
            Row currentRow = iterator.next();
            Map row = new HashMap();
            int col = 0;
            for (Iterator i=titles.iterator();i.hasNext();) {
               String title = (String)i.next();
               Cell currentCell = currentRow.getCell(col);
               Object cellValue = getCellValue(currentCell);
               if (cellValue == null) {
                  cellValue = "";
               }
               row.put(title,cellValue.toString());
               col++;
            }
            // A row is kept whenever there is at least one title, so blank rows still give maps of
            // empty strings; two equal titles keep the later column's value.
            if (row.size() > 0) {
               rows.add(row);
            }
         }
         workbook.close();
         excelFile.close();
         return rows;
   }

   /**
    * Boolean, numeric and text cells give their value, with dates arriving as numbers; blank,
    * formula and error cells give null, as does a missing cell.
    */
   private Object getCellValue(Cell cell)
   {
      Object cellValue = null;
      if (cell != null) {
         switch (cell.getCellType())
            {
               case Cell.CELL_TYPE_BOOLEAN:
                  cellValue = cell.getBooleanCellValue();
                  break;

               case Cell.CELL_TYPE_NUMERIC:
                  cellValue = cell.getNumericCellValue();
                  break;

               case Cell.CELL_TYPE_STRING:
                  cellValue = cell.getStringCellValue();
                  break;
            }
      }
      return cellValue;
   }

    /**
     * Only the file name's ending is checked, without the dot; any other ending closes the stream
     * and throws IllegalArgumentException.
     */
    private Workbook getWorkbook(FileInputStream inputStream, String filename)
         throws IOException {
        Workbook workbook = null;

        if (filename.endsWith("xlsx")) {
            workbook = new XSSFWorkbook(inputStream);
        } else if (filename.endsWith("xls")) {
            workbook = new HSSFWorkbook(inputStream);
        } else {
            inputStream.close();
            throw new IllegalArgumentException("The specified file is not an Excel file");
        }

        return workbook;
    }

   public static void main(String[] args) throws Exception
   {
      Map arg_map = ParseArgs.uparse(args);
      String appid = (String)arg_map.get("appid");
      Context.getMinimumContext(appid, "core", Where.getConfPath(appid));
      XLSReader edp = new XLSReader(appid);
      arg_map.put("subject","its another test");
      arg_map.put("text","Dear {name},\\n ello sam gotta nu mota then");
      arg_map.put("template","testtemp");
      arg_map.put("list","testlist");
      arg_map.put("each","y");
      // Reads contacts.xls from the working directory rather than the emails path, and keeps no
      // result.
      edp.read("contacts.xls");
      System.exit(0);
   }
}
