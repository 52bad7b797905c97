/*
 * Base for game screens: subclasses override update and paint, while sprites are queued with
 * scheduleAdd and scheduleRemove and only move into the shared active list and the canvas sprite
 * list when applyPending runs. All sprite lists and the canvas reference are static, so every
 * screen shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BaseScreen {
	public int stage = 0;
	public static MainCanvas game;
	public static Vector activeSprites = new Vector();
	public static Vector pendingAdds = new Vector();
	public static Vector pendingRemoves = new Vector();

	public void update() {
	}

	public void paint(Graphics g) {
	}

	/**
	 * Removals are applied before additions.
	 */
	public void applyPending() {
		for (int x = 0; x < pendingRemoves.size(); x++) {
			Sprite s = (Sprite) pendingRemoves.elementAt(x);
			activeSprites.removeElement(s);
			MainCanvas.sprites.removeElement(s);
			pendingRemoves.removeElement(s);
		}
		for (int i = 0; i < pendingAdds.size(); i++) {
			Sprite s = (Sprite) pendingAdds.elementAt(i);
			activeSprites.addElement(s);
			game.addSprite(s);
			pendingAdds.removeElement(s);
		}
	}

	public void scheduleAdd(Sprite s) {
		pendingAdds.addElement(s);
	}

	public void scheduleRemove(Sprite s) {
		pendingRemoves.addElement(s);
	}

	/**
	 * Only the active and canvas lists are replaced here; queued adds and removes are left as they
	 * are.
	 */
	public void resetLists() {
		activeSprites = null;
		activeSprites = new Vector();
		MainCanvas.sprites = null;
		MainCanvas.sprites = new Vector();
	}
}
