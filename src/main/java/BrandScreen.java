/*
 * Shows each brand image for 1.5 seconds, then a black logo screen with a blinking any-key prompt
 * and, unless the launch count is limited, a line with the number of remaining launches. The
 * constructor stops the network worker, empties its queues and loads images from resource1.pak.
 * Mode 10 skips the brand images and goes straight to the logo with music. Each update advances
 * the timer and switches the display to the lobby list on any key once the logo is up.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BrandScreen extends BaseScreen {
	public Vector brandImages = new Vector();

	public long startTime = 0;
	public int brandCount;
	public int initialCount = 0;
	public int brandPhase = 0;
	public Sprite2 logo;
	public Sprite2 anyKeyPrompt;
	public boolean promptVisible=true;
	public int tickCount;

	public BrandScreen(int mode) {
		try {
			game.clearForms();
			// Exceptions are swallowed so a missing canvas or worker does not stop the splash;
			// replacing both queues drops any packets left from earlier.
			NetworkWorker.running = false; // halt thread
			NetworkWorker.instance.pending = new Vector();
			NetworkWorker.instance.received = new Vector();
		} catch (Exception x) {
		}

		brandImages = new Vector();
		try {
			GameMidlet.openResource("/resource1.pak");
			anyKeyPrompt=new Sprite2("anykey.png");
			logo=new Sprite2("splash1.png");
			if (mode != 10) {
				// runs until createImage throws on the first missing image
				Image img;
				for (int n = 0; true; n++) {
					img = Image.createImage("/brand" + n + ".png");
					brandImages.addElement(img);
					brandCount++;
				}
			} else {
				MusicPlayer.play(0, 1);
				brandPhase = 1;
			}
		} catch (Exception x) {
		}

		// Recounted from the vector once the image loop has ended by exception; initialCount keeps
		// the starting total so paint can tell when the last image is showing.
		brandCount = brandImages.size();
		initialCount = brandCount;
		startTime = System.currentTimeMillis();
	}

	public void paint(Graphics g) {
		switch (brandPhase) {
		case 0:
			Image img = (Image) brandImages.elementAt(0);
			// Only the final image of a sequence of two or more gets a black background; with
			// three images the first two sit on white and the third on black, and a lone image
			// stays on white.
			if (brandCount == 1 && initialCount > 1) {
				g.setColor(0x000000);
			} else {
				g.setColor(0xFFFFFF);
			}
			g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.drawImage(img, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2,
					Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 1:
			g.setColor(0);
			g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			logo.draw(g,(MainCanvas.screenWidth>>1)-(logo.width>>1),(MainCanvas.screenHeight>>1)-(logo.height>>1));
			if(!GameMidlet.limited)
			{
				int infoY=65;
				g.setColor(0xFFFFFF);
				Font font=Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_PLAIN, Font.SIZE_SMALL);
				g.setFont(font);
				g.drawString(TextBundle.getString(145), MainCanvas.screenWidth>>1,
						infoY, 
						Graphics.TOP
								| Graphics.HCENTER);
				// The remaining-launches figure excludes the current run: with maxLaunches 10 and
				// launchCount 3 the text shows 6.
				g.drawString(TextBundle.formatString(147,new String[]{""+(GameMidlet.maxLaunches-GameMidlet.launchCount-1)}), 
						MainCanvas.screenWidth>>1, 
						infoY+font.getHeight()+2, 
						Graphics.TOP
								| Graphics.HCENTER);
			}
			// The prompt flips visibility on paints that fall on tick counts divisible by three,
			// which makes it blink.
			if(tickCount%3==0)
			{
				promptVisible=!promptVisible;
			}
			if(promptVisible)
			{
				// Minus binds tighter than the shift, so this is (screenWidth - prompt width) / 2:
				// a 128-pixel screen and a 60-pixel prompt give x = 34.
				anyKeyPrompt.draw(g,MainCanvas.screenWidth-anyKeyPrompt.width>>1,46);
			}
			break;
		}
	}

	public void update() {
		tickCount++;
		if (brandPhase == 0) {
			// Each image stays for at least 1500 ms; when the last one is removed, music starts
			// and the logo phase begins.
			if (System.currentTimeMillis() - startTime >= 1500) {
				brandImages.removeElementAt(0);
				startTime = System.currentTimeMillis();
				brandCount--;
				if (brandCount == 0) {
					MusicPlayer.play(0, 1);
					brandPhase = 1;
				}
			}
		}
		if (brandPhase == 1) {
			// Any nonzero key state counts as a press; clearing it keeps the same press from being
			// handled again.
			if (game.keyState != 0) {
				game.keyState = 0;
				game.display
						.setCurrent(MainCanvas.lobbyList);
			}
		}
		if (game.isShown()) {
			game.repaint();
			game.serviceRepaints();
		}
	}
}
