package IAO.SP.support;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the named queries of an app's settings (query.<name>) on its database (db.url, db.user,
 * db.password).
 */
public class Resources {

   // A :name in the SQL text, but not a ::type cast.
   private static final Pattern PARAM = Pattern.compile("(?<![:\\w]):([A-Za-z_]\\w*)");

   private Properties props = null;

   public Resources(Properties props) {
      this.props = props;
   }

   /**
    * Each :key in the query becomes a JDBC parameter bound to params.get(key); every row comes
    * back as a map of column label to value.
    */
   public List query(String name, Map params) throws Exception
   {
      List values = new ArrayList();
      StringBuffer sql = new StringBuffer();
      Matcher m = PARAM.matcher(props.getProperty("query."+name));
      while (m.find()) {
         values.add(params.get(m.group(1)));
         m.appendReplacement(sql,"?");
      }
      m.appendTail(sql);
      List rows = new ArrayList();
      Connection con = DriverManager.getConnection(props.getProperty("db.url"),
         props.getProperty("db.user"),props.getProperty("db.password"));
      try {
         PreparedStatement ps = con.prepareStatement(sql.toString());
         for (int i = 0; i < values.size(); i++) {
            ps.setObject(i+1,values.get(i));
         }
         ResultSet rs = ps.executeQuery();
         ResultSetMetaData md = rs.getMetaData();
         while (rs.next()) {
            Map row = new HashMap();
            for (int c = 1; c <= md.getColumnCount(); c++) {
               row.put(md.getColumnLabel(c),rs.getObject(c));
            }
            rows.add(row);
         }
      } finally {
         con.close();
      }
      return rows;
   }
}
