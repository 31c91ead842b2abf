package IAO.com.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns command line pairs such as "-appid pi" into a map of name to value.
 */
public class ParseArgs {

   public static Map uparse(String[] args)
   {
      Map arg_map = new HashMap();
      for (int i = 0; i + 1 < args.length; i += 2) {
         arg_map.put(args[i].replaceFirst("^-",""),args[i+1]);
      }
      return arg_map;
   }
}
