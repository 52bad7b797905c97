/*
 * Shows a "Loading" frame with a help image and a turning hourglass, then builds the next screen
 * on a worker thread and installs it as game.screen. update is called repeatedly: the first call
 * loads the help image and forces a paint, the second starts the thread, and every call advances
 * the hourglass. The constructor used decides whether run builds a new battle, a start screen or a
 * brand screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingScreen extends BaseScreen implements Runnable
{
  public int screenId, mapIndex, playerCount, gameType, activeIndex, humanIndex;
  public long seed;
  public int animFrame;
  public int loadCount; // for game to load data across a few frames
  public boolean returnToMenu;
  public boolean needsClear;
  public boolean needsRedraw;
  public boolean imageLoaded;
  public boolean active;
  public boolean startNewGame;
  public Image helpImage;
  
  // start new game
  public LoadingScreen(int mapIndex, int playerCount, long seed, int gameType, int activeIndex, int humanIndex)
  {
    this.needsClear = true;
    this.needsRedraw = true;
    this.screenId = 0;
    this.animFrame = 0;
    this.loadCount = 0;
    this.imageLoaded = false;
    this.active = true;
    this.startNewGame = true;
    resetLists();
    this.mapIndex = mapIndex;
    this.playerCount = playerCount;
    this.seed = seed;
    this.gameType = gameType;
    this.activeIndex = activeIndex;
    this.humanIndex = humanIndex;
  }
  
  // go back to menu, or load screen 10 / 11
  public LoadingScreen(int loadingId)
  {
    this.needsClear = true;
    this.needsRedraw = true;
    this.screenId = 0;
    this.animFrame = 0;
    this.loadCount = 0;
    this.imageLoaded = false;
    this.active = true;
    this.startNewGame = true;
    resetLists();
    // Only ids 10 and 11 become screenId; any other id sets returnToMenu, which run checks first,
    // so the startNewGame flag set above has no effect for this constructor.
    if (loadingId == 10 || loadingId == 11)
    {
      screenId = loadingId;
    }
    else
    {
      returnToMenu = true;
    }
  }
  
  public void update()
  {
    TankBattleScreen.paused = false;
    // loadCount rises on every call, so each equality check below fires on exactly one call.
    loadCount++;
    if (loadCount == 2)
    {
      // Starting the thread on the second call means the first call's forced repaint has already
      // put the loading frame on screen before the next screen is built.
      new Thread(this).start();
    }
    // If loading throws, imageLoaded stays false on this call and the else branch sets it on the
    // next one, so paint draws nothing until then.
    if (loadCount == 1 && screenId != 10 && screenId != 11)
    {
      // loadCount 0 and 1 are "divided", so that repaint is called, and THEN stuff is loaded
      // load stuff here
      try
      {
        GameMidlet.openResource("/resource1.pak");
        byte[] temp = GameMidlet.readResource("help.png");
        helpImage = Image.createImage(temp, 0, temp.length);
        imageLoaded = true;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else
      imageLoaded = true;
    animFrame = (animFrame + 1) % MainCanvas.hourglassFrames.length;
    game.repaint();
    game.serviceRepaints();
  }
  
  public void run()
  {
    MusicPlayer.stopPlayback();
    // Branch order matters: returnToMenu beats screenId, and startNewGame is reached only when
    // neither is set, as after the new-game constructor.
    if (returnToMenu)
    {
      try
      {
        game.screen = new StartScreen(1);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else if (screenId == 10)
    {
      try
      {
        NetworkWorker.instance.stopWorker();
      }
      catch (Exception e)
      {
      }
      game.screen = new BrandScreen(10);
    }
    else if (screenId == 11)
    {
      try
      {
        game.screen = new StartScreen(0);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else if (startNewGame)
    {
      try
      {
        NetworkWorker.instance.stopWorker();
        System.gc();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      startNewGame = false;
      game.screen = new TankBattleScreen(mapIndex, playerCount, seed, gameType, activeIndex, humanIndex);
    }
  }
  
  public void paint(Graphics g)
  {
    if (!imageLoaded)
    {
      return;
    }
    if (needsRedraw)
    {
      if (needsClear || returnToMenu)
      {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // draw stuff
        g.setFont(TankBattleScreen.font);
        g.setColor(0xFFFFFF);
        g.drawString("Loading", MainCanvas.screenWidth / 2, (MainCanvas.screenHeight - TankBattleScreen.font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
      }
      if (!returnToMenu && needsClear && screenId != 10 && screenId != 11)
      {
        // draw the help image once
        needsClear = false;
        try
        {
          if (helpImage != null)
            g.drawImage(helpImage, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
          // Dropping the image after its one draw lets it be collected; later paints skip this
          // block because needsClear is now false and only redraw the hourglass.
          helpImage = null;
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      // The clip keeps the hourglass redraw inside a 16x16 box at the top-right, leaving the rest
      // of the frame as drawn.
      g.setClip(MainCanvas.screenWidth - MainCanvas.hourglassFrames[animFrame].width, 0, 16, 16);
      MainCanvas.hourglassFrames[animFrame].draw(g, MainCanvas.screenWidth - MainCanvas.hourglassFrames[animFrame].width, 0);
    }
  }
}
