package IAO.SP.support;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Holds the settings loaded for each app; a program extends it to reach its settings (cfg) and
 * its database queries (res).
 */
public class Context {

   private static Map settings = new HashMap();

   protected Config cfg = null;
   protected Resources res = null;

   public Context(String appid) throws Exception {
      Properties props = (Properties)settings.get(appid);
      if (props == null) {
         throw new IllegalStateException("No settings loaded for app "+appid);
      }
      cfg = new Config(props);
      res = new Resources(props);
   }

   /**
    * Loads confPath + module + ".properties" as the settings of appid.
    */
   public static Context getMinimumContext(String appid, String module, String confPath) throws Exception
   {
      Properties props = new Properties();
      FileInputStream in = new FileInputStream(confPath+module+".properties");
      props.load(in);
      in.close();
      settings.put(appid,props);
      return new Context(appid);
   }
}
