/*
 * Runs HeatMap against a local PostgreSQL test database. The first test seeds party_data, calls
 * create and checks pixels of the heatmap1.png it writes. The second checks getColour directly.
 */
package PI.base;

import static org.junit.Assert.assertEquals;

import IAO.SP.support.Context;
import IAO.SP.support.Where;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

public class HeatMapTest {

   private HeatMap heatMap = null;

   @Before
   public void setUp() throws Exception {
      // This has to come before new HeatMap("pi"): the Context constructor throws when no settings
      // are loaded for the app id.
      Context.getMinimumContext("pi", "core", Where.getConfPath("pi"));
      heatMap = new HeatMap("pi");
   }

   @Test
   public void coloursEachCellByItsLeadingPartyGroup() throws Exception {
      Connection con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/test", "postgres", "postgres");
      Statement st = con.createStatement();
      ResultSet rs = st.executeQuery("SELECT to_regclass('party_data') IS NULL");
      rs.next();
      // to_regclass yields null for a missing table, so the schema script runs only when
      // party_data does not exist yet.
      if (rs.getBoolean(1)) {
         st.execute(new String(Files.readAllBytes(Paths.get("conf/pi/schema.sql"))));
      }
      // Rows left by earlier runs would change the cell counts, so only the seven rows below may
      // be present.
      st.execute("DELETE FROM party_data");
      // Lat 50..55 and lon 0..5 give cells of 0.1: the first three points fall in cell (0, 0), the
      // next three in cell (49, 49).
      double[][] rows = {{50.0, 0.0, 1001}, {50.01, 0.01, 1500}, {50.02, 0.02, 3001},
         {54.95, 4.95, 3002}, {54.96, 4.96, 3999}, {54.97, 4.97, 1200}, {55.0, 5.0, 3000}};
      // The insert names no columns, so it relies on party_data's column order being lat, lon,
      // value, as in each row.
      PreparedStatement ins = con.prepareStatement("INSERT INTO party_data VALUES (?, ?, ?)");
      for (double[] row : rows) {
         ins.setDouble(1, row[0]);
         ins.setDouble(2, row[1]);
         // The third value is stored as an int; the double array holds it as a double, so it is
         // cast.
         ins.setInt(3, (int)row[2]);
         ins.executeUpdate();
      }
      con.close();

      // The map is empty; create is expected to write heatmap1.png in the working directory, which
      // is read back next.
      heatMap.create(new HashMap());

      BufferedImage img = ImageIO.read(new File("heatmap1.png"));
      // getRGB returns the alpha byte in the top eight bits, so masking with 0xffffff compares
      // only the RGB part.
      assertEquals(0xffff00, img.getRGB(8, 8) & 0xffffff);
      assertEquals(0x0000ff, img.getRGB(792, 792) & 0xffffff);
      assertEquals(0xffffff, img.getRGB(400, 400) & 0xffffff);
   }

   @Test
   public void getColourTintsGreenBelowOneRedFromOneAndBlackAtMin() {
      assertEquals(new Color(64, 240, 64), heatMap.getColour(0.5, 0, 1));
      assertEquals(new Color(240, 64, 64), heatMap.getColour(1.0, 0, 2));
      // The value 0.2 equals the min argument 0.2, which is the case the test name calls black at
      // min.
      assertEquals(new Color(0, 0, 0), heatMap.getColour(0.2, 0.2, 1));
   }
}
