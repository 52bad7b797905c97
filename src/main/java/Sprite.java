/*
 * Base for on-screen objects: each sprite registers itself with a scene when built, keeps its
 * position in whole pixels and in fixed point, and offers a frame draw, a nearest-live-player
 * search and a box overlap test.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
  public static BaseScreen canvas; //our scene
  
  public Sprite2[] frames;
  public long startTime, duration; //for use in logic routines
  public int velocityX, velocityY; // movement velocity for use in logic
  public int fixedX, fixedY;
  public int prevX;
  public int prevY;
  
  public int posX, posY;
  public int width, height;
  
  public int frameCount;
  public int frame;
  
  public int drawOffsetX, drawOffsetY;
  public int patternIndex;
  public int layer;
  
  public int cycle; 
  
  public int margin;
  
  /**
   * Fixed point uses 10 fraction bits: one pixel is 1024, so halfUnit is 512.
   */
  public static int fixedShift = 10;
  public static int halfUnit = (1 << fixedShift) / 2;
  
  public static final Random random = new Random(System.currentTimeMillis());
  
  public boolean visible;
  
  public Sprite(BaseScreen s, Sprite2[] fs, int layer)
  {
    margin = 0;
    visible = true;
    frames = fs;
    this.layer = layer;
    this.frame = 0;
    // canvas is static, so each new sprite replaces the scene seen by all sprites.
    canvas = s;
    canvas.scheduleAdd(this);
    // width and height stay 0 when frames or its first entry is null.
    if (frames != null && frames[0] != null)
    {
      frameCount = frames.length;
      width = frames[0].width;
      height = frames[0].height;
    }
  }
  
  public int getAction()
  {
    return 0;
  }
  
  public void update(int key)
  {
  }
  
  public void paint(Graphics g, int cameraX, int cameraY)
  {
    frames[frame].draw(g, posX + drawOffsetX + cameraX, posY + drawOffsetY + cameraY);
  }
  
  public Sprite findNearestUnit()
  {    
    // Only players within 1000 pixels horizontally can be found; with none alive or all farther,
    // null is returned. Ties go to the later player, e.g. distances 30, 12, 12 pick the third.
    int mindst = 1000;
    Worm nearest = null;
    for (int i = 0; i < TankBattleScreen.instance.players.size(); i++)
    {
      Worm w = (Worm)TankBattleScreen.instance.players.elementAt(i);
      if (w.alive)
      {
        int dst = Math.abs(w.posX - posX);
        mindst = Math.min(mindst, dst);
        if (dst <= mindst)
          nearest = w;
      }
    }
    return nearest;
  }
  
  public boolean collidesWith(Sprite other)
  {
    // bounding box edges, shrunk by the margin
    int t = posY + drawOffsetY + margin;
    int b = posY + height + drawOffsetY - margin;
    int l = posX + drawOffsetX + margin;
    int r = posX + width + drawOffsetX - margin;
    
    // Strict comparisons mean boxes that only touch do not collide; each margin shrinks its box on
    // every side.
    if (l < other.posX + other.width + other.drawOffsetX - other.margin &&
        r > other.posX + other.drawOffsetX + other.margin &&
        t < other.posY + other.height + other.drawOffsetY - other.margin &&
        b > other.posY + other.drawOffsetY + other.margin)
      return true;
    return false;
  }
}
