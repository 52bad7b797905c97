/*
 * Generates and holds a destructible landscape both as an Image for drawing and as a
 * one-bit-per-pixel solidity mask for collisions. generate picks random heights, refines them with
 * two midpointDisplace passes and draws textured columns along straight segments between them,
 * setting mask bits below the surface. It then drops players onto the surface and places trees
 * whose treeMask pixels also become solid. carveCrater edits the image and the mask together.
 * TankBattleScreen.instance must already hold random, players and the images.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Terrain {
	public Image image;
	public Graphics graphics;
	public int color = skyColor;
	public static int width = 180; // level dimensions
	public static int height = 104;
	
	/**
	 * Pixel (x, y) is bit (x + y*width) % 32 of word (x + y*width) / 32. At 180 by 104 there are
	 * 18720 pixels, exactly 585 words.
	 */
	public int[] bitmask;
	
	public static int peakCount = 6;
	public static int maxPeak = Terrain.height-24;
	public static int minPeak = 10; // spread of minimum & max peak gives variation
	public static int minStep = 2;
	public static int maxStep = 35;
	public static int minGap = 10; // minimum gap between trees
	public static int clearance = 15;
	public static byte[][] treeMask;
	
	public static int skyColor = 0xAEEF;
	public static int[] palette = {
		44783, 8107514, 44783, 44783, 6096899
	};
	
	public Terrain() {
		image = Image.createImage(width, height);
		graphics = image.getGraphics();
		bitmask = new int[(width*height)/32];
		
		this.generate();
	}
	
	public void generate() {
		// 1. make random levels
		Vector peaks = new Vector(peakCount);
		for (int i = 0; i < peakCount; i++) {
			// Heights are measured up from the bottom and range from minPeak to maxPeak-1 (10 to
			// 79 with the defaults). The two displacement passes then turn 6 heights into 11 and
			// then 21.
			peaks.addElement(new Integer((Math.abs(TankBattleScreen.random.nextInt()) % (maxPeak - minPeak)) + minPeak));
		}
		
		// 2. midpoint disperse it
		peaks = midpointDisplace(midpointDisplace(peaks, 5), 5);
		
		// 3. draw ground
		// loops through levels and draws between them
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(0x000000);
		
		// interpolate between "levels"
		int i = width / (peaks.size()-1);
		// Every segment is offset wide. With 21 heights, 180/20 is 9 with no remainder, so offset
		// is 9; a remainder would widen each segment, and the x != width test stops the last one
		// at the edge.
		int offset = i + (width - (i*(peaks.size()-1))) / 2;
		int startX = 0;
		int endX = offset;
		for (int level = 0; level < peaks.size()-1; level++) {
			int startY = ((Integer) peaks.elementAt(level)).intValue() << Sprite.fixedShift;
			int endY = ((Integer) peaks.elementAt(level+1)).intValue() << Sprite.fixedShift;
			int x = startX;
			int y = startY;
			
			// slope of the line
			int mLine;
			if (endY == startY) mLine = 0; else {
				// mLine is the per-column change in fixed-point height, negated when the next
				// height is lower.
				mLine = MainCanvas.divideScaled(Math.abs(startY-endY), offset << Sprite.fixedShift);
				if (endY < startY) mLine = -mLine;
			}
			
			for (; x < endX && x != width; x++) {
				int h = y >> Sprite.fixedShift;
				// Rows from height-h down to the bottom are set solid, so h is the column's height
				// above the bottom.
				for (int j = this.height-h; j < this.height; j++) {
					this.setPixel(Math.min(this.width-1,Math.max(0, x)),Math.min(this.height-1, Math.max(0,j)), true);
				}
				// The one-pixel clip keeps the tiled ground and top textures inside the filled
				// part of this column.
				graphics.setClip(x, this.height-h, 1, h);
				for (int j = 0; j < (h / TankBattleScreen.instance.groundImage.height) + 1; j++) {
					TankBattleScreen.instance.groundImage.draw(graphics, x - (x % TankBattleScreen.instance.groundImage.width), (height-h) + (j * TankBattleScreen.instance.groundImage.height));
				}
				TankBattleScreen.instance.topTexture.draw(graphics, x - (x % TankBattleScreen.instance.topTexture.width),(height-h));
				y += mLine; // apply slope
			}
			startX += offset;
			endX += offset;
		}
		graphics.setClip(0, 0, width, height);
		
		// place players on the surface
		for (int i2 = 0; i2 < TankBattleScreen.instance.players.size(); i2++) {
			Worm p = (Worm) TankBattleScreen.instance.players.elementAt(i2);
			// Each player must already have a posX; its posY becomes the first solid row at that
			// x.
			p.posY = surfaceAt(p.posX);
		}
		
		
		// create trees
		for (int treeX = 0; true; ) {
			// Each gap is between minGap and maxStep-1 pixels. A tree too close to a player is
			// skipped, but treeX keeps advancing.
			treeX +=  (Math.abs(TankBattleScreen.random.nextInt() % (maxStep - minGap))) + minGap;
			
			// check not too close to players
			boolean tooClose = false;
			for (int i3 = 0; i3 < TankBattleScreen.instance.players.size(); i3++) {
				Worm p = (Worm) TankBattleScreen.instance.players.elementAt(i3);
				if (Math.abs(treeX - (TankBattleScreen.instance.treeImage.width/2) - p.posX) <= clearance) {
					tooClose = true;
					break;
				}
			}
			if (tooClose) continue;
			
			if (treeX >= width) break;
			int h = surfaceAt(treeX);
			// Raises the tree so that its bottom 5 rows sit below the surface row.
			h -= TankBattleScreen.instance.treeImage.height - 5;
			TankBattleScreen.instance.treeImage.draw(graphics, treeX - (TankBattleScreen.instance.treeImage.width/2), h);
			
			// treeMask is indexed [row][column], and entries of 1 become solid at the tree's drawn
			// position.
			for (int x = 0; x < treeMask[0].length; x++) {
				for (int y = 0; y < treeMask.length; y++) {
					if (treeMask[y][x] == 1) this.setPixel(Math.min(this.width-1,Math.max(0, (x + treeX - (TankBattleScreen.instance.treeImage.width/2)))),Math.min(this.height-1, Math.max(0,y + h)), true);
				}
			}
		}
	}
	
	public void setPixel(int x, int y, boolean set) {
		// The bit is cleared and then OR-ed with the new value, so set and clear share one path.
		int index = (x + (y * width))/32;
		int bit = (x + (y * width))%32;
		bitmask[index] = (bitmask[index] & ~(1 << bit)) | ((set ? 1 <<bit : 0));
	}
	
	public boolean isSolid(int x, int y) {
		int index = (x + (y * width))/32;
		int bit = (x + (y * width))%32;
		if ((bitmask[index] & (1 << bit)) != 0) return true;
		return false;
	}
	
	/**
	 * Scans down from the top for the first solid row and returns height when the column has none.
	 */
	public int surfaceAt(int x) {
		for (int y = 0; y < height; y++) {
			if (isSolid(Math.min(width-1, Math.max(0, x)), y)) return y;
		}
		return height;
	}
	
	public void carveCrater(int x, int y, int range) {
		graphics.setColor(color);
		graphics.fillArc(x - (range/2), y - (range/2), range, range, 0, 360);
		// The mask square is smaller than the painted circle: range 12 paints a 12-pixel circle
		// but clears only an 8 by 8 square, and range 24 clears 18 by 18.
		range -= range/4; // we carve a smaller crater in the terrain 
		for (int dx = -(range/2); dx < range/2; dx++) {
			for (int dy = -(range/2); dy < range/2; dy++) {
				this.setPixel(Math.min(this.width-1,Math.max(0, x + dx)),Math.min(this.height-1, Math.max(0, y + dy)), false);
			}
		}
	}
	
	/**
	 * Keeps each input height and inserts after it a midpoint moved up or down by step at random,
	 * never below minPeak, so n heights give 2n-1. Heights 20 and 40 with step 5, for example,
	 * give a midpoint of 25 or 35.
	 */
	public Vector midpointDisplace(Vector line, int step) {
		Vector peaks = new Vector(line.size()*2);
		int min, max, mid, s;
		int prevMid = 0;
		int prevS = 0;
		int prevSlope = 0;
		
		for (int i = 0; i < line.size()-1; i++) {
			min = ((Integer) line.elementAt(i)).intValue();
			max = ((Integer) line.elementAt(i+1)).intValue();
			
			s = Math.abs(TankBattleScreen.random.nextInt()) % 2 == 0 ? 1 : 0;
			
			mid = (min+max)/2;
			mid = Math.max(minPeak, mid+(s != 0 ? step : -step));
			peaks.addElement(new Integer(min));
			peaks.addElement(new Integer(mid));
		}
		peaks.addElement(line.lastElement());
		return peaks;
	}
	
	public void paint(Graphics g, int offsetX, int offsetY) {
		g.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
	}
}
