/*
 * Checks that Resources.query sends a :name value as a bound JDBC parameter, not as part of the
 * SQL text, and leaves a PostgreSQL ::int cast untouched. It runs against the database named by
 * the db.* settings in conf/pi/core.properties.
 */
package IAO.SP.support;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class ResourcesTest {

   @Test
   public void bindsAValueFromParamsAsAParameterAndKeepsCasts() throws Exception {
      Properties props = new Properties();
      FileInputStream in = new FileInputStream("conf/pi/core.properties");
      props.load(in);
      in.close();
      // The query is added after loading the file, so the file's db.* settings stay in place.
      // PARAM matches :word, but the colon before "int" follows another colon, so the lookbehind
      // skips it.
      props.setProperty("query.echo", "SELECT CAST(:word AS text) AS word, '1'::int AS one");
      Map params = new HashMap();
      // Pasted into the SQL text, this quote and semicolon would break the statement; bound as a
      // parameter, the value comes back unchanged.
      params.put("word", "it's; DROP TABLE x");

      List rows = new Resources(props).query("echo", params);

      assertEquals(1, rows.size());
      assertEquals("it's; DROP TABLE x", ((Map)rows.get(0)).get("word"));
      // Row maps are keyed by column label, so the AS aliases name the keys. The int column must
      // come back as an Integer to equal the boxed 1.
      assertEquals(1, ((Map)rows.get(0)).get("one"));
   }
}
