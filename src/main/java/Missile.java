/*
 * A projectile fired by a Worm, moved each update in fixed point with wind and gravity. It tests
 * each pixel between the previous and new positions against the terrain mask, then tests for
 * collisions with powerup effects and players. Any impact adds an explosion Effect to the owner's
 * pieces, moves camera focus to it if the missile held focus, and removes the missile through
 * removeFromWorld. The type selects the damage from damageByType and the crater size; type 1
 * splits into three shots as it starts to fall, and type 4 splits on terrain impact.
 */
import javax.microedition.lcdui.Graphics;

public class Missile extends Sprite {
	public Worm owner;
	public boolean hit = false;
	public int speed, heading, type, range, damage;
	/**
	 * Indexed by type and read in both constructors, so it must be filled before any Missile is
	 * created.
	 */
	public static int[] damageByType;
	
	/**
	 * Spawns at the owner's barrel point, built from its offsets and dx/dy, and launches at
	 * owner.angle with power as speed. The sine is negated because screen y grows downward.
	 */
	public Missile(BaseScreen ts, Sprite2[] images, int size, int type, Worm _owner, int power) {
		super(ts, images, size);
		owner = _owner;
		drawOffsetX = -width/2;
		drawOffsetY = -height/2;
		
		this.type = type;
		
		posX = owner.posX + owner.drawOffsetX + owner.halfWidth + owner.dx; // start position
		posY = owner.posY + owner.drawOffsetY + owner.offsetY  + owner.dy;
		// prevX and prevY hold the previous pixel position; sweepPath walks from there to the
		// new position, so both must start at the spawn point.
		prevX = posX;
		prevY = posY;
		fixedX = posX << Sprite.fixedShift;
		fixedY = posY << Sprite.fixedShift;
		
		speed = power; // initial velocity
		heading = owner.angle;
		velocityX = MainCanvas.scaledProduct(speed, MainCanvas.cos(heading));
		velocityY = MainCanvas.scaledProduct(speed, -MainCanvas.sin(heading));
		
		damage = damageByType[type];
		// Type 3 carves a crater twice as wide as the others.
		if (type == 3) range = 24; else range = 12;
		
		BaseScreen.game.keyState = 0;
	}

	/**
	 * Used for splinters: position and fixed-point velocity are given directly instead of being
	 * derived from the owner's angle.
	 */
	public Missile(BaseScreen ts, Sprite2[] images, int size, int type, Worm _owner, int _posX, int _posY, int _velX, int _velY) {
		super(ts, images, size);
		owner = _owner;
		drawOffsetX = -width/2;
		drawOffsetY = -height/2;

		this.type = type;
		
		posX = _posX; // start position
		posY = _posY;
		prevX = posX;
		prevY = posY;
		fixedX = posX << Sprite.fixedShift;
		fixedY = posY << Sprite.fixedShift;
		velocityX = _velX;
		velocityY = _velY;
		
		damage = damageByType[type];
		if (type == 3) range = 24; else range = 12;
		
		BaseScreen.game.keyState = 0;
	}
	
	public void explode(int ox, int oy) {
		// Set first so that hitTarget, which runs after sweepPath in the same update, cannot score
		// a second impact.
		hit = true;
		
		MusicPlayer.play(2, 1);
		MusicPlayer.onPause();
		
		posX = ox;
		posY = oy;
		
		TankBattleScreen.instance.terrain.carveCrater(posX, posY, range);
		Effect e = new Effect(canvas, TankBattleScreen.instance.explosionImages,20,posX, posY,7);
		e.container = owner.pieces;
		owner.pieces.addElement(e); // add to drawable stuff
		if (TankBattleScreen.instance.focusSprite == this) TankBattleScreen.instance.focusSprite = e;
		
		if (type == 4) {
			// splinter
			for (int i = -1; i < 2; i++) {
				// Splinters are type 0 and start at the impact point with horizontal speeds of -1,
				// 0 and +1 units and an upward speed of 5 units; the middle one takes camera
				// focus.
				Missile ms = new Missile(Sprite.canvas, TankBattleScreen.instance.shotImages, 12, 0, owner, posX, posY, (i  << Sprite.fixedShift), -(5 << Sprite.fixedShift));
				owner.pieces.addElement(ms);
				if (i == 0) TankBattleScreen.instance.focusSprite = ms;
			}
		}
		removeFromWorld();
	}
	
	public void update(int time) {
		// new velocity
		fixedX += velocityX + TankBattleScreen.instance.wind;
		fixedY += velocityY;
		velocityY += Sprite.halfUnit;
		
		posX = fixedX >> Sprite.fixedShift;
		posY = fixedY >> Sprite.fixedShift;
		
		// hit stuff at new position
		switch (type) {
			// In the update where it splits, type 1 skips the terrain and target checks; its
			// splinters also gain half its horizontal velocity.
			case 1:
			{
				// bursts into splinters once it starts falling
				if (velocityY > 0) {
					Effect e = new Effect(canvas, TankBattleScreen.instance.explosionImages,20,posX, posY,7);
					e.container = owner.pieces;
					
					MusicPlayer.play(3, 1);
					MusicPlayer.onPause();
					
					for (int i = -1; i < 2; i++) {
						Missile ms = new Missile(Sprite.canvas, TankBattleScreen.instance.shotImages, 12, 0, owner, posX, posY, (i  << Sprite.fixedShift), -(5 << Sprite.fixedShift));
						ms.velocityX += velocityX/2; // add on some of our own velocity
						owner.pieces.addElement(ms);
						if (i == 0) TankBattleScreen.instance.focusSprite = ms;
					}
					
					removeFromWorld();
					break;
				}
				sweepPath();
				hitTarget();
				break;
			}
			default:
			{
				sweepPath();
				hitTarget();
				break;
			}
		}
		
		// remove if off screen
		if (posX < 0 - width/2 || posY >= Terrain.height || posX > Terrain.width + width/2) {
			// Only the left, right and bottom edges remove the shot, so a shot above the top keeps
			// flying and can fall back.
			TankBattleScreen.instance.focusSprite = findNearestUnit();
			removeFromWorld();
		}
		// Saved after all checks so that the next sweepPath starts from this update's pixel.
		prevX = posX;
		prevY = posY;
	}
	
	public void paint(Graphics g, int offsetX, int offsetY) {
		g.setColor(0x000000);
		g.fillArc(posX + offsetX + drawOffsetX, posY + offsetY + drawOffsetY, 6, 6, 0, 360);
	}
	
	/**
	 * Removes the missile from both the canvas, through scheduleRemove, and the owner's pieces.
	 */
	public void removeFromWorld() {
		canvas.scheduleRemove(this);
		owner.pieces.removeElement(this);
	}

	/**
	 * Powerup effects are checked before players, so a shot overlapping both collects the powerup.
	 * Players who are not alive or who have no health left are passed over, and the first hit
	 * returns true.
	 */
	public boolean hitTarget() {
		if (TankBattleScreen.instance.effects.size() > 0) {
			for (int i = 0; i < TankBattleScreen.instance.effects.size(); i++) {
				Effect e = (Effect) TankBattleScreen.instance.effects.elementAt(i);
				if (!hit && this.collidesWith(e)) {
					hit = true;
					// Hitting a powerup gives the owner the powerup of its baseFrame and takes it
					// off the field.
					owner.takePowerup(e.baseFrame);
					e.remove();
					Effect e2 = new Effect(canvas, TankBattleScreen.instance.explosionImages,20,posX, posY,7);
					e2.container = owner.pieces;
					if (TankBattleScreen.instance.focusSprite == this) TankBattleScreen.instance.focusSprite = e2;
					owner.pieces.addElement(e2); // add to drawable stuff
					removeFromWorld();
					MusicPlayer.play(6, 1);
					MusicPlayer.onPause();
					return true;
				}
			}
		}
		
		for (int i = 0; i < TankBattleScreen.instance.players.size(); i++) {
			Worm p = (Worm) TankBattleScreen.instance.players.elementAt(i);
			if (!hit && this.collidesWith(p)) {
				if (!p.alive) {
					continue;
				}
				if (p.health <= 0) {
					continue;
				}
				
				hit = true;
				MusicPlayer.play(3, 1);
				MusicPlayer.onPause();
				
				if (p != owner) {
					// Self-hits earn no fuel; other hits pay damage times fuelRules[0].
					int g = damage * TankBattleScreen.fuelRules[0];
					owner.fuel += g;
					Effect e = new Effect(Sprite.canvas, TankBattleScreen.instance.powerupImages, 40, p.posX, p.posY, 3);
					e.damageValue = g;
				}
				p.takeDamage(damage);
				// Health is checked again after takeDamage to give the kill bonus, fuelRules[2],
				// or the self-kill value, fuelRules[3].
				if (p.health <= 0) {
					if (p != owner) {
						MusicPlayer.play(4, 1);
						MusicPlayer.onPause();
						int g = TankBattleScreen.fuelRules[2];
						owner.fuel += g;
						Effect e = new Effect(Sprite.canvas, TankBattleScreen.instance.powerupImages, 40, p.posX, p.posY, 3);
						e.damageValue = g;
					} else {
						MusicPlayer.play(8, 1);
						MusicPlayer.onPause();
						int g = TankBattleScreen.fuelRules[3];
						owner.fuel += g;
						Effect e = new Effect(Sprite.canvas, TankBattleScreen.instance.powerupImages, 40, p.posX, p.posY, 3);
						e.damageValue = g;
					}
				}
				Effect e = new Effect(Sprite.canvas, TankBattleScreen.instance.explosionImages,20,posX, posY,7);
				e.container = owner.pieces;
				if (TankBattleScreen.instance.focusSprite == this) TankBattleScreen.instance.focusSprite = e;
				owner.pieces.addElement(e); // add to drawable stuff
				removeFromWorld();
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns without checking when the shot is horizontally outside the terrain. Each pixel after
	 * the start is clamped into the terrain before testing, so points above or below it still
	 * index the mask.
	 */
	public void sweepPath() {
		if (posX >= Terrain.width || posX < 0) {
			return;
		}
		
		// walk a Bresenham line from the previous position to the current one
		int x = prevX;
		int y = prevY;
		int x2 = posX;
		int y2 = posY;
		int sx, sy;
		int dy = y2 - y;
		int dx = x2 - x;
		if (dy < 0) { dy = -dy; sy = -1; } else { sy = 1; }
		if (dx < 0) { dx = -dx; sx = -1; } else { sx = 1; }
		int dy2 = dy << 1;
		int dx2 = dx << 1;
		
		// Equal dx and dy take the vertical loop.
		if (dx2 > dy2) {
			// mostly horizontal: step along x
			int error = dy2 - (dx2 >> 1);
			while (x != x2) {
				if (error >= 0) {
					y += sy;
					error -= dx2;
				}
				x += sx;
				error += dy2;
				
				// did we hit terrain?
				if (TankBattleScreen.instance.terrain.isSolid(Math.min(Terrain.width-1, Math.max(0, x)), Math.min(Terrain.height-1, Math.max(0, y)))) {
					explode(x, y);
					return;
				}
			}
			return;
		}
		
		// mostly vertical: step along y
		int error = dx2 - (dy2 >> 1);
		while (y != y2) {
			if (error >= 0) {
				x += sx;
				error -= dy2;
			}
			y += sy;
			error += dx2;
			
			// did we hit terrain?
			if (TankBattleScreen.instance.terrain.isSolid(Math.min(Terrain.width-1, Math.max(0, x)), Math.min(Terrain.height-1, Math.max(0, y)))) {
				explode(x, y);
				break;
			}
		}
	}
}
