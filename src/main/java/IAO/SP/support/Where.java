package IAO.SP.support;

/**
 * Knows where an app's settings live: conf/<appid>/ below the working directory.
 */
public class Where {

   public static String getConfPath(String appid)
   {
      return "conf/"+appid+"/";
   }
}
