/*
 * Colours a 50 by 50 grid over the bounding box of queried party locations by the party band that
 * dominates each cell, and saves it as a PNG. `create` takes rows holding "lat", "lon" and "party"
 * and makes two passes over them: one finds the minimum and maximum of each coordinate, the next
 * counts every point into a cell and one of five party bands. Each cell's winning band becomes an
 * RGB value, and `plot` scales the grid up to an 800 by 800 image. `getColour` is a standalone
 * mapper from a value in a range to a colour.
 */
package PI.base;

import IAO.SP.support.Context;
import IAO.SP.support.Where;
import IAO.com.utils.ParseArgs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class HeatMap extends Context
{
   private String appid = null;

   public HeatMap(String appid) throws Exception {
      super(appid);
      this.appid = appid;
   }

   /**
    * The `params` map is not read here. The query gets an empty parameter map, and its rows must
    * carry Double "lat"/"lon" and Integer "party" or the casts below throw.
    */
   public void create(Map params) throws Exception
   {
      int scale = 50;
      HashMap allData = new HashMap();
      List partyData = res.query("getPartyData",allData);

      double maxx = -Integer.MAX_VALUE;
      double maxy = -Integer.MAX_VALUE;
      double minx = Integer.MAX_VALUE;
      double miny = Integer.MAX_VALUE;

      for (Iterator p = partyData.iterator(); p.hasNext();) {
         Map pd = (Map)p.next();
         double lat = (Double)pd.get("lat");
         double lon = (Double)pd.get("lon");
         if (lat < minx) {
            minx = lat;
         }
         if (lon < miny) {
            miny = lon;
         }
         if (lat > maxx) {
            maxx = lat;
         }
         if (lon > maxy) {
            maxy = lon;
         }
      }

      // Cell width per axis, with latitude as the first grid index and longitude as the second. If
      // every point shares a latitude, scalex is 0 and all points fall in the last row of cells
      // through the i == scale - 1 clause below.
      double scalex = (maxx - minx)/ scale;
      double scaley = (maxy - miny)/scale;
      double counts[][][] = new double[scale][scale][5];

      for (int i = 0; i < scale; i++) {
         for (int j = 0; j < scale; j++) {
            double sx = minx + (scalex * i);
            double sy = miny + (scaley * j);
            double ex = minx + (scalex * (i+1));
            double ey = miny + (scaley * (j+1));

            for (Iterator p = partyData.iterator(); p.hasNext();) {
               Map pd = (Map)p.next();
               double lat = (Double)pd.get("lat");
               double lon = (Double)pd.get("lon");
               // Cells are half-open, [sx, ex), so that a point on a shared border is counted
               // once. The last row and column also accept the maximum, which would otherwise fall
               // outside every cell.
               if (lat >= sx && (lat < ex || i == scale - 1)) {
                  if (lon >= sy && (lon < ey || j == scale - 1)) {
                     int part = (Integer)pd.get("party");
                     // Band 0 collects any party code outside 1000 to 4999. For example, 2345 goes
                     // to band 2 and 999 or 5000 go to band 0.
                     int p2 = 0;
                     if (part >= 1000 && part < 2000) p2 = 1;
                     if (part >= 2000 && part < 3000) p2 = 2;
                     if (part >= 3000 && part < 4000) p2 = 3;
                     if (part >= 4000 && part < 5000) p2 = 4;
                     counts[i][j][p2]++;
                  }
               }
            }
         }
      }

      int image[][] = new int[scale][scale];

      for (int i = 0; i < scale; i++) {
         for (int j = 0; j < scale; j++) {
            int sum = 0;
            for (int k = 0; k < 5; k++) {
               sum = (int)(sum + counts[i][j][k]);
            }
            double max = -Integer.MAX_VALUE;
            int best = 0;
            for (int k = 0; k < 5; k++) {
               // Dividing by sum twice scales every band in the cell equally, so the winner is
               // simply the largest count. Ties go to the lowest k because the comparison is
               // strict. An empty cell gives 0/0 = NaN for every band, no comparison succeeds, and
               // best stays 0, which is white.
               double value = counts[i][j][k]/sum/sum;
               if (max < value) {
                  max = value;
                  best = k;
               }
            }
            System.out.print("i="+i+" j="+j+" sum="+sum+" ");
            for (int k = 0; k < 5; k++) {
                System.out.print(counts[i][j][k]+",");
            }
            System.out.println(" ");
            // Band 0 maps to white, 1 to yellow, 2 to red, 3 to blue and 4 to green.
            if (best == 0) image[i][j] = 0xffffff;
            if (best == 1) image[i][j] = 0xffff00;
            if (best == 2) image[i][j] = 0xff0000;
            if (best == 3) image[i][j] = 0x0000ff;
            if (best == 4) image[i][j] = 0x00ff00;
        }
      }

      plot(image,scale,scale,"heatmap1");
   }

   /**
    * Draws data[x][y] as a solid block at column x and row y. With width and height of 50, each
    * block is 800/50 = 16 pixels square. The file is written as title + ".png" relative to the
    * working directory, and any failure is printed rather than thrown.
    */
   public void plot(int data[][],int width,int height,String title)
   {
   try
   {
      //create a new bufferedimage object
      BufferedImage img_out = new BufferedImage(800, 800,BufferedImage.TYPE_INT_BGR);

      //calling createGraphics() to get the Graphics2D
      Graphics2D grap = img_out.createGraphics();

      //set anti-alias!
      grap.setRenderingHint(
         RenderingHints.KEY_ANTIALIASING,
         RenderingHints.VALUE_ANTIALIAS_ON);

      //draw image
      int w1 = 800/width;
      int h1 = 800/height;
      for (int x = 0; x < width; x++) {
         for (int y = 0; y < height; y++) {
            int clr = data[x][y];
            grap.setColor( new Color(clr));
            grap.fillRect(x*w1,y*h1,w1,h1);
         }
      }

      //clean up!
      grap.dispose();

      //write to png and save
      ImageIO.write(img_out,"png", new File(title+".png"));

   }catch(Exception e)
   {
      e.printStackTrace();
   }
}

    public Color getColour(double value, double min, double max)
    {
        int R = 0, G = 0, B = 0; // color components

        // Maps value linearly onto 0 to 255 between min and max. From 1.0 upward the scale is
        // inverted, so larger values give smaller codes.
        double range = 255.0 * (value - min)/(max - min);

        if (value >= 1.0) range = 255.0 - range;

        int code = (int)Math.round(range);

        if (code == 0) R = G = B = 0;
        else if (code == 255) R = G = B = 255;
        else if ((code > 0) && (code <= 63))   {R = 0 ; G = 4 * code; B = 255;}
        else if ((code > 63) && (code <= 127)) {R = 0 ; G = 255 ; B = 255 - 4 * (code - 64);}
        else if ((code > 127) && (code <= 191)){R = 4 * (code - 128); G = 255; B = 0;}
        else if ((code > 191) && (code <= 254)){R = 255; G = 255 - 4 * (code - 192); B = 0;}

        // The returned colour depends only on code and on which side of 1.0 the value lies. For
        // example, value 0.5 with min 0 and max 1 gives range 127.5, code 128, and the colour (64,
        // 240, 64). A value below 1.0 that equals min is black.
        if (value < 1.0 && value == min) return new Color(0, 0, 0);
        else if (value >= 1.0) return new Color(240, (code / 2), (code / 2));
        else return new Color((code / 2), 240, (code / 2));
    }

   public static void main(String[] args) throws Exception
   {
      Map arg_map = ParseArgs.uparse(args);
      String appid = (String)arg_map.get("appid");
      // The minimum context must be set up before the constructor runs, since the superclass is
      // built from the same appid.
      Context.getMinimumContext(appid, "core", Where.getConfPath(appid));
      HeatMap hm = new HeatMap(appid);
      hm.create(arg_map);
      System.exit(0);
   }
}
