import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Short-lived sprite whose behaviour is chosen by kind (listed in update()).
 */
public class Effect extends Sprite
{
  public Worm owner;
  
  public int kind; // see update()
  public boolean landed; // used for projectiles. flag that specifies whether it has already landed
  public int baseFrame; //frame shown while a projectile is in flight
  public int damageValue; //how much damage did this hit cause (for display as a label)
  public int originX; //used for swaying falling motion
  public int swingSpeed; //used for swaying falling motion
  
  public Vector container;
  /**
   * Frame cycles chosen by patternIndex: flames use pattern 1, explosions pattern 2.
   */
  public static int[][] frameSequences =
    {
      { 0 },
      {0, 1, 2, 3},
      { 0, 1}
    };
  
  public String text;

  public Effect(BaseScreen s, Sprite2[] fs, int layer, int x, int y, int kind)
  {
    super(s, fs, layer);
    //by default, we are aligned in the middle - they can be changed outside this prototype
    this.drawOffsetX = -(width / 2);
    this.drawOffsetY = -(height / 2);
    this.owner = null;
    this.posX = x;
    this.posY = y;
    fixedX = x << fixedShift;
    fixedY = y << fixedShift;
    this.kind = kind;
    duration = 200L;
    startTime = System.currentTimeMillis();
    if (kind == 2)
    {
      patternIndex = 1;
    }
    else if (kind == 3)
    {
      velocityY = -(3 << fixedShift);
    }
    else if (kind == 1)
    {
      margin = 2;
    }
    else if (kind == 6)
    {
      originX = x;
      swingSpeed = random.nextInt() % 100;
      // Falls 500..1499 fixed-point units per frame, about 0.5 to 1.5 pixels.
      velocityY = Math.abs(random.nextInt() % 1000) + 500;
    }
    else if (kind == 7)
    {
      duration = 300L;
      patternIndex = 2;
    }
  }
  
  /**
   * Removing an element that isn't in a Vector has no effect, so repeating removals is harmless.
   */
  public void remove()
  {
    if (kind == 7)
    {
      // If the camera follows this explosion, it moves to the nearest alive worm.
      if (TankBattleScreen.instance.focusSprite == this)
        TankBattleScreen.instance.focusSprite = findNearestUnit();
      BaseScreen.activeSprites.removeElement(this);
      MainCanvas.sprites.removeElement(this);
      if (container != null)
        container.removeElement(this);
    }
    if (kind == 1)
    {
      TankBattleScreen.instance.effects.removeElement(this);
    }
    //try to remove us from various locations we might be - if we're not there it won't crash / do anything,
    //so might as well put both statements here
    BaseScreen.activeSprites.removeElement(this);
    MainCanvas.sprites.removeElement(this);
  }
  
  public void update(int input)
  {
    // 0 = shrapnel
    // 1 = projectile
    // 2 = flame
    // 3 = damage number
    // 4 = drifting with the wind
    // 5 = powerup text
    // 6 = falling particle
    // 7 = explosion
    switch (kind)
    {
      case 0:
      {
                // stuff flies around
                fixedX += velocityX;
                fixedY += velocityY;
                velocityY += halfUnit; //gravity!
                break;
      }
      case 1:
      {
                // this is a projectile, not the explosion. it should only be removed once it lands
                frame = baseFrame;
                if (!landed)
                {
                  // have we landed?
                  if (posY > 0 && TankBattleScreen.instance.terrain.isSolid(posX, posY))
                  {
                    // yes...
                    TankBattleScreen.instance.effects.addElement(this);
                    TankBattleScreen.instance.projectiles.removeElement(this);
                    velocityY = 0;
                    TankBattleScreen.instance.focusSprite = TankBattleScreen.instance.currentPlayer;
                    landed = true;
                  }
                  fixedX += velocityX;
                  fixedY += velocityY;
                }
                break;
      }
      case 2:
      {
                // burning flame: shown only while another player than the human one is idle and nothing is in flight
                if (TankBattleScreen.instance.currentPlayer != TankBattleScreen.instance.humanPlayer && TankBattleScreen.instance.currentPlayer.state == 0 && TankBattleScreen.instance.projectiles.size() == 0)
                {
                  visible = true;
                }
                else
                  visible = false;
                break;
      }
      case 3:
      {
                // floating number
                fixedY += velocityY;
                break;
      }
      case 4:
      {
                // drift with the wind, wrapping around the terrain edges
                velocityX = TankBattleScreen.instance.wind;
                fixedX += velocityX;
                // The position is rounded to whole pixels each frame, so sub-pixel drift is lost.
                posX = fixedX >> fixedShift;
                posY = fixedY >> fixedShift;
                if (posX - width > Terrain.width)
                  posX = 3 - width;
                else if (posX < 0 - width)
                  posX = Terrain.width + width - 3;
                fixedX = posX << fixedShift;
                fixedY = posY << fixedShift;
                break;
      }
      case 5:
      {
                // powerup text
                if (System.currentTimeMillis() - startTime >= 1500L)
                {
                  // disappear after a specified time
                  remove();
                  owner.effects.removeElement(this);
                }
                break;
      }
      case 6:
      {
                // falling particle
                if (TankBattleScreen.instance.terrain.isSolid(Math.min(Terrain.width - 1, Math.max(0, posX)), Math.min(Terrain.height - 1, Math.max(0, posY))))
                {
                  // hit the ground: start again above the screen
                  fixedY = -(MainCanvas.screenHeight << fixedShift) ;
                }
                // sway while falling
                velocityX += swingSpeed;
                fixedX += velocityX;
                fixedY += velocityY;
                posX = fixedX >> fixedShift;
                posY = fixedY >> fixedShift;
                // do we need to reverse swinging direction?
                if (posX > originX + 10 && swingSpeed > 0)
                  swingSpeed = -swingSpeed;
                // Both checks use originX + 10, so the sway turns back at one point rather than
                // between two bounds.
                if (posX < originX + 10 && swingSpeed < 0)
                  swingSpeed = -swingSpeed;
                break;
      }
      case 7:
      {
                //explosion stuff
                duration = 300L;

                if (System.currentTimeMillis() - startTime >= duration)
                {
                  startTime = System.currentTimeMillis();
                  frame++;
                }

                // Explosion removes itself after its last frame.
                if (frame == frames.length)
                {
                  remove();
                }

                break;
      }
    }
    // Kinds 4 and 6 already set these; for the others this is where the fixed position becomes
    // pixels.
    posX = fixedX >> fixedShift;
    posY = fixedY >> fixedShift;
    // check bounds
    if (posX < 0 || posY >= Terrain.height || posX > Terrain.width)
    {
      switch (kind)
      {
        case 0:
        case 3:
        {
                  // remove if out of bounds
                  remove();
                  break;
        }
        case 1: //projectile
        {
                  TankBattleScreen.instance.projectiles.removeElement(this);
                  TankBattleScreen.instance.focusSprite = TankBattleScreen.instance.currentPlayer;

                  remove();
                  break;
        }
      }
    }
    if (kind == 2 && System.currentTimeMillis() - startTime >= duration)
    {
      // the cycle counter wraps as an unsigned short
      cycle = (cycle + 1) & 0xFFFF;
      frame = frameSequences[patternIndex][cycle % frameSequences[patternIndex].length];
      startTime = System.currentTimeMillis();
    }
  }
  
  public void paint(Graphics g, int cameraX, int cameraY)
  {
    //vary the drawing routine depending on what we are
    if (this.kind == 2 && visible)
    {
      // Flames ignore the camera and are drawn in screen space.
      frames[frame].draw(g, posX + drawOffsetX, posY + drawOffsetY);
    }
    else if (this.kind == 5)
    {
      g.setColor(0x000000);
      g.drawString(text, (MainCanvas.screenWidth / 2) + 1, (MainCanvas.screenHeight / 2) + 1  + posY, Graphics.HCENTER | Graphics.BOTTOM);

      g.setColor(0xFFFFFF);
      g.drawString(text, (MainCanvas.screenWidth / 2), (MainCanvas.screenHeight / 2) + posY, Graphics.HCENTER | Graphics.BOTTOM);

    }
    else if (this.kind == 3)
    {
      g.setColor(0xFFFFFF);
      g.drawString("" + damageValue, posX + cameraX, posY + cameraY, Graphics.HCENTER | Graphics.BOTTOM);
    }
    else if (this.kind == 6)
    {
      g.setColor(0xFFFFFF);
      g.fillRect(posX + cameraX, posY + cameraY, 2, 2);
    }
    else if (frame >= 0 && frame < frames.length)
    {
      frames[frame].draw(g, posX + drawOffsetX + cameraX, posY + drawOffsetY + cameraY);
    }
  }
  public static int healAmount = 50;
  public static int fuelAmount = 100;
}
