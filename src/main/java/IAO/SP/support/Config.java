package IAO.SP.support;

import java.util.Properties;

/**
 * An app's settings; a path is the setting path.<name>, ending with "/".
 */
public class Config {

   private Properties props = null;

   public Config(Properties props) {
      this.props = props;
   }

   public String getPathDefinition(String name)
   {
      return props.getProperty("path."+name);
   }
}
