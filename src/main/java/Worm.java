import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Player unit: reads input (human keys, random aiming, or a network plan), moves along the terrain
 * surface, charges power and fires missiles, and reports fuel and shots over the network.
 */
public class Worm extends Sprite
{
  /**
   * Barrel length in fixed point; with fixedShift 10 this is 8192, i.e. 8 pixels.
   */
  public static final int BARREL_LENGTH = 8 << fixedShift;
  public static final int MAX_POWER = 12 << fixedShift; // maximum amount of shot power
  /**
   * With fixedShift 10 this is 256 per frame, so reaching MAX_POWER (12288) from zero takes 48
   * frames.
   */
  public static final int POWER_STEP = (1 << fixedShift) / 4; //increment for how much to increase shot power per frame
  public static int maxHealth = 100; //max amount of health a worm has
  
  public String label;
  public String title;
  public int slotValue;
  
  public int angle; //in degrees
  public int defaultAngle;
  
  public int halfWidth;
  public int offsetY;
  public int dx, dy; // length of artillery barrel components
  public int power; // power used when firing at current target
  public int walkDir;
  public int altitude;
  
  public int playerId;
  
  public int weaponType;
  public int health; //worm's health
  public int state; // worm's action
  
  public int fuel, carriedScore, prevFuel;
  
  public boolean needsSetup;
  public boolean alive;
  
  public int direction; //direction in which artillery barrel is facing
  
  public int aimX; //coordinate where AI worm wants to move to, when targeting a certain area
  
  public int targetAngle; //angle where AI worm wants to aim
  public boolean aiming; //for when AI worm is aiming
  public int powerTarget; //target shot power for AI worm
  public int ammo; //shots left; moving also needs at least one
  
  public Vector pieces;
  public Vector effects;
  public Packet plan;
  
  public boolean moved;
  public int animFrame;
  
  public Worm(BaseScreen screen, Sprite2[] frames, int frameWidth, int x)
  {
    super(screen, frames, frameWidth);
    
    needsSetup = false;
    alive = true;
    
    pieces = new Vector();
    effects = new Vector();
    plan = null;
    moved = false;
    aiming = false;
    
    label = "";
    title = "";
    angle = 45;
    defaultAngle = 45;
    walkDir = 1;
    direction = 1;
    altitude = 0;
    health = maxHealth;
    weaponType = 0;
    posX = x;
    
    drawOffsetX = -(width / 2);
    drawOffsetY = -(height / 2 + 2);
    halfWidth = width / 2;
    offsetY = 0;
    fuel = 0;
    
    // Barrel end offset in whole pixels; screen y grows downward, so sin is negated. At 45 degrees
    // both components are about 5 pixels.
    dx = MainCanvas.scaledProduct(BARREL_LENGTH, MainCanvas.cos(angle)) >> fixedShift;
    dy =  MainCanvas.scaledProduct(BARREL_LENGTH, -MainCanvas.sin(angle)) >> fixedShift;
  }
  
  /**
   * Returns a key bitmask for this frame: 2 and 4 turn the barrel, 8 and 16 walk left and right,
   * 32 charges power. Zero means no action, and is always returned while any projectile is in
   * flight or the worm is dead.
   */
  public int getAction()
  {
    if (health <= 0 || !alive || TankBattleScreen.instance.projectiles.size() > 0) //if no actions are allowed, don't continue
    {
      return 0;
    }
    
    if (this == TankBattleScreen.instance.humanPlayer) //human input is given to human player, not AI worms
      return BaseScreen.game.keyState;
    else if (TankBattleScreen.humanMode == 1)
    {
      //how this works:
      //move, aim and set power, then fire
      //states: 2 = set power, 3 = projectile flying, 4 = move, 5 = aim
      
      if (needsSetup && BaseScreen.game.isShown()) //on the first run, pick a random target angle and power
      {
        aiming = true;
        needsSetup = false;
        try
        {
          state = 4;
          aimX = posX;
          // Angle lands within 14 degrees either side of defaultAngle; nextInt() % 2 is -1, 0 or
          // 1, so a third of the time the default angle is kept.
          targetAngle = defaultAngle + Math.abs(random.nextInt()) % 15 * ((random.nextInt() % 2));
          System.out.println("target: " + targetAngle);
          // Shift binds looser than +, so this is (7..9) << fixedShift, i.e. power 7 to 9 in fixed
          // point, below MAX_POWER.
          powerTarget = Math.abs(random.nextInt() % 3) + 7 << fixedShift;
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      } 
      else
      {      
        //if any of states match these conditions, skip/end the state 
        if (state == 4 && posX == aimX) 
        {
          state = 5;
        }
        else if (state == 5 && angle == targetAngle) 
        {
          // Power is cleared here because the charge step below only presses 32 while power is
          // below powerTarget; the press itself is what resets power in update().
          power = 0;
          ammo--;
          state = 2;
        }
        else if (state == 2 && powerTarget == power)
        {
          // Clearing the plan stops further input; with key 0 in state 2, update() fires.
          plan = null;
        }
        
        switch (state)
        {
          case 2: 
          {
                    // set power for this shot
                    if (power < powerTarget)
                      return 32; 
                    break;
          }
          case 4:
          {
                    // move to location
                    if (aimX < posX)
                      return 8; 
                    else if (aimX > posX)
                      return 16;
                    break;
          }
          case 5:
          {
                    //aiming - tries to be smart and automatically choose best way to get to target
                    if (angle < targetAngle) //turning right
                    {
                      // Which key raises the angle depends on direction, since update() adds
                      // direction on key 2 and subtracts it on key 4.
                      if (direction == 1)
                      {
                        return 2;
                      }
                      else if (direction == -1) 
                      {
                        return 4;
                      }
                    }
                    if (angle > targetAngle) //turning left
                    {
                      if (direction == 1)
                      {
                        return 4;
                      }
                      else if (direction == -1) 
                      {
                        return 2;
                      }
                    }
                    break;
          }
          default:
          {
            return 0;
          }
        }
        return 0;
      }
    }
    else if (this == TankBattleScreen.instance.currentPlayer && plan != null) // if it's time for this worm to play and it has a plan...
    {
      //worm controlled from outside: the packet (stored in plan) tells where to go, which weapon to use,
      //where to aim and how much power to use; the moves to get there are generated here
      if (needsSetup && BaseScreen.game.isShown())
      {
        needsSetup = false;
        try //set things up
        {
          state = 4;
          aimX = plan.readShort();
          plan.readShort(); // y position, unused
          weaponType = plan.readByte();
          targetAngle = plan.readShort();
          powerTarget = plan.readInt();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        if (state == 4 && posX == aimX)
        {
          state = 5;
        }
        else if (state == 5 && angle == targetAngle) 
        {
          power = 0;
          ammo--;
          state = 2;
        }
        else if (state == 2 && powerTarget == power)
        {
          plan = null;
        }
        
        switch (state)
        {
          case 2: 
          {
                    // set power for this shot
                    if (power < powerTarget)
                      return 32; 
                    break;
          }
          case 4:
          {
                    // move to location
                    if (aimX < posX)
                      return 8; 
                    else if (aimX > posX)
                      return 16;
                    break;
          }
          case 5:
          {
                    // aim in correct direction
                    if (angle < targetAngle) //turning right
                    {
                      if (direction == 1)
                      {
                        return 2;
                      }
                      else if (direction == -1) 
                      {
                        return 4;
                      }
                    }
                    if (angle > targetAngle)
                    {
                      if (direction == 1)
                      {
                        return 4;
                      }
                      else if (direction == -1) 
                      {
                        return 2;
                      }
                    }
                    break;
          }
          default:
          {
            return 0;
          }
        }
        return 0;
      }
    }
    return 0;
  }
  
  public void takePowerup(int id)
  {
    // Powerup texts stack vertically 15 pixels apart by how many effects are already showing.
    Effect item = new Effect(canvas, TankBattleScreen.instance.tankImages, 80, posX, effects.size() * 15, 5);
    item.owner = this;
    switch (id)
    {
      case 0:
      {
                item.text = TextBundle.getString(107);
                weaponType = 1;
                break;
      }
      case 1:
      {
                item.text = TextBundle.getString(106);
                weaponType = 2;
                break;
      }
      case 2:
      {
                item.text = TextBundle.getString(108);
                weaponType = 3;
                break;
      }
      case 3:
      {
                item.text = TextBundle.getString(105);
                weaponType = 4;
                break;
      }
      case 4: //Add HP
      {
                item.text = TextBundle.replacePlaceholder(TextBundle.getString(104), "%U", "" + Effect.healAmount);
                // Healing is capped at maxHealth; fuel below has no cap.
                health = Math.min(maxHealth, health + Effect.healAmount);
                break;
      }
      case 5: //Add Fuel
      {
                item.text = TextBundle.replacePlaceholder(TextBundle.getString(112), "%U", "" + Effect.fuelAmount);
                fuel += Effect.fuelAmount;
                break;
      }
    }
    effects.addElement(item);
  }
  
  /**
   * Applies this frame's keys for the current player, advances the charge or flight state,
   * refreshes the barrel, and sends any fuel change.
   */
  public void update(int key)
  {
    moved = false;
    if (this == TankBattleScreen.instance.currentPlayer) //if it's time for this worm to play...
    {
      //handle input
      if (ammo > 0 && (key & 16) != 0)
      {
        int nx = posX + 1;
        int cy = TankBattleScreen.instance.terrain.surfaceAt(posX);
        int ny = TankBattleScreen.instance.terrain.surfaceAt(nx);
        //move if we're still not inside the X bounds of the terrain, and if slope of hill is within limits
        if (nx < Terrain.width + drawOffsetX && ny - cy > -2)
        {
          posX = nx;
          posY = TankBattleScreen.instance.terrain.surfaceAt(nx);
          moved = true;
        }
      }
      if (ammo > 0 && (key & 8) != 0)
      {
        int nx = posX - 1;
        int cy = TankBattleScreen.instance.terrain.surfaceAt(posX);
        int ny = TankBattleScreen.instance.terrain.surfaceAt(nx);
        // drawOffsetX is negative, so this keeps half the body width away from the left edge.
        if (nx >= 0 - drawOffsetX && ny - cy > -2)
        {
          posX = nx;
          posY = TankBattleScreen.instance.terrain.surfaceAt(nx);
          moved = true;
        }
      }
      if ((key & 2) != 0)
      {
        // Barrel angle stays within 20 to 160 degrees.
        angle = Math.max(20, Math.min(160, angle + direction));
      }
      if ((key & 4) != 0)
      {
        angle = Math.max(20, Math.min(160, angle - direction));
      }
      if ((key & 32) != 0 && state != 2 && ammo > 0) // if we are not already firing, and if ammo > 0
      {
        // Ammo is taken when charging starts, not when the shot leaves.
        ammo--;
        power = 0;
        state = 2;
      }
      // Fires once all keys are released while charging; the power reached so far is used.
      if (state == 2 && key == 0) //fire
      {
        fire(weaponType, power, angle);
      }
    }
    switch (state)
    {
      case 2:
      {
                // increment power
                power = Math.min(MAX_POWER, power + POWER_STEP);
                break;
      }
      case 3:
      {
                // flying projectile
                if (pieces.size() < 1) // if the projectile has landed
                {
                  if (TankBattleScreen.instance.currentPlayer == this) //and if it's our turn, end it here
                  {
                    TankBattleScreen.instance.advanceTurn();
                  }
                  state = 0;
                }
                break;
      }
    }
    dx = MainCanvas.scaledProduct(BARREL_LENGTH, MainCanvas.cos(angle)) >> fixedShift;
    dy =  MainCanvas.scaledProduct(BARREL_LENGTH, -MainCanvas.sin(angle)) >> fixedShift;
    
    //if we are the human player and the amount of fuel changed, send the difference to the server
    if (fuel != prevFuel && this == TankBattleScreen.instance.humanPlayer) 
    {
      try
      {
        Packet pkt = new Packet(2, playerId, 1);
        pkt.writeByte(57);
        pkt.writeInt(fuel - prevFuel);
        NetworkWorker.instance.enqueue(pkt);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    prevFuel = fuel;
  }
  
  public void takeDamage(int dmg)
  {
    // Fuel gain scales with damage times fuelRules[1].
    fuel += dmg * TankBattleScreen.fuelRules[1];
    health -= dmg;
    if (health <=0)
    {
      explode();
    }
  }
  
  public void explode()
  {
    //draw explosion and debris
    for (int i = -2; i <3; i++)
    {
      Sprite item = new Effect(canvas, TankBattleScreen.instance.shrapnelImages, 20, posX, posY, 0);
      item.velocityY = (TankBattleScreen.random.nextInt() % 7) << fixedShift;
      item.velocityX = (i * 2) << fixedShift;
    }
    
    Random rg = new Random();
    Effect ex = new Effect(canvas, TankBattleScreen.instance.explosionImages, 20, posX, posY, 7);
    ex.container = pieces;
    // Explosions go into pieces so the turn in state 3 waits for them too.
    pieces.addElement(ex);
    for (int i = 0; i < 3; i++)
    {
      ex = new Effect(canvas, TankBattleScreen.instance.explosionImages, 20, posX + (rg.nextInt() % 10), posY - Math.abs((rg.nextInt() % 5)), 7);
      // Negative start frames hold back the three extra blasts.
      ex.frame = -i;
      ex.container = pieces;
      pieces.addElement(ex);
    }
  }
  
  /**
   * Starts the flight state, spawns missiles, points the camera at the first one, and sends the
   * shot to the server only when this is the human player.
   */
  public void fire(int weapon, int power, int angle)
  {
    MusicPlayer.play(1, 1);
    this.power = power;
    this.angle = angle;
    // Setting state 3 before spawning makes update() wait for pieces to empty.
    state = 3; //projectile is in flight
    
    try 
    {
      Packet pkt = new Packet(2, playerId, 1);
      pkt.writeByte(51);
      pkt.writeShort(posX);
      pkt.writeShort(posY);
      pkt.writeByte(weapon);
      
      switch (weapon)
      {
        case 0: //single
        {
                  pkt.writeShort(this.angle);
                  pkt.writeInt(this.power);
                  
                  Missile shot = new Missile(canvas, TankBattleScreen.instance.shotImages, 12, 0, this, power);
          
                  pieces.addElement(shot);
                  TankBattleScreen.instance.focusSprite = shot;
                  break;
        }
        case 1: //triple
        {
                  pkt.writeShort(this.angle);
                  pkt.writeInt(this.power);
                  
                  //the camera follows the first missile; two more are fired with a bit less and a bit more power
                  Missile shot = new Missile(canvas, TankBattleScreen.instance.shotImages, 12, 2, this, power);
    
                  pieces.addElement(shot);
                  TankBattleScreen.instance.focusSprite = shot;
    
                  // Side missiles differ by 3 charge steps (768 in fixed point) from the main
                  // shot.
                  shot = new Missile(canvas, TankBattleScreen.instance.shotImages, 12, 2, this, power - (POWER_STEP * 3));
                  pieces.addElement(shot);      
                  shot = new Missile(canvas, TankBattleScreen.instance.shotImages, 12, 2, this, power + (POWER_STEP * 3));
                  pieces.addElement(shot);
                  break;
        }
        case 2:
        {
                  pkt.writeShort(this.angle);
                  pkt.writeInt(this.power);
                  
                  Missile shot = new Missile(canvas, TankBattleScreen.instance.shotImages, 12, 1, this, power);
          
                  pieces.addElement(shot);
                  TankBattleScreen.instance.focusSprite = shot;
                  break;
        }
        case 3:
        {
                  pkt.writeShort(this.angle);
                  pkt.writeInt(this.power);
                  
                  Missile shot = new Missile(canvas, TankBattleScreen.instance.shotImages, 12, 3, this, power);
          
                  pieces.addElement(shot);
                  TankBattleScreen.instance.focusSprite = shot;
                  break;
        }
        case 4:
        {
                  pkt.writeShort(this.angle);
                  pkt.writeInt(this.power);
                  
                  Missile shot = new Missile(canvas, TankBattleScreen.instance.shotImages, 12, 4, this, power);
          
                  pieces.addElement(shot);
                  TankBattleScreen.instance.focusSprite = shot;
                  break;
        }
      }
      if (this == TankBattleScreen.instance.humanPlayer)
        NetworkWorker.instance.enqueue(pkt);
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }
  }
  
  public void paint(Graphics g, int cameraX, int cameraY)
  {
    //If we are alive and have HP, draw ourselves
    if (alive && health > 0)
    {
      int offset = 0;
      // Leg frames sit 4 after the standing frame, so they are only used when more than five
      // frames exist.
      if (moved && frames.length > 5) //if we moved, animate some legs!
      {
        animFrame++;
        offset = (animFrame % 2) * 4;
      }
      frames[frame + offset].draw(g, posX + drawOffsetX + cameraX, posY + drawOffsetY + cameraY);
      // draw barrel
      g.setColor(0x000000);
      g.drawLine(posX + cameraX + drawOffsetX + halfWidth, posY + cameraY + drawOffsetY + offsetY, 
                  posX + cameraX + drawOffsetX + dx + halfWidth, posY + cameraY + drawOffsetY + dy + offsetY);
      
      //health bar
      int barX = posX + cameraX - 10;
      int barY = posY + cameraY + drawOffsetY + 14;
      g.setColor(0);
      g.fillRect(barX, barY, 20, 6);
      g.setColor(0x00CC00);
      // Bar width 0..18 pixels in proportion to health; at 100 max, 50 health gives 9 and turns
      // red.
      int bx = MainCanvas.scaledProduct(18 << fixedShift, MainCanvas.divideScaled(health << fixedShift, maxHealth << fixedShift)) >> fixedShift;
      // Red once the bar is 10 pixels or less, which is about 55% health or below.
      if (bx <= 10)
        g.setColor(0xFF0000);
      g.fillRect(barX + 1, barY + 1, bx, 4);
    }
  }
}
