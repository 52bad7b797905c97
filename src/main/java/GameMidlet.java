/*
 * Starts the game once per MIDlet instance, optionally enforcing a launch cap read from an
 * application property, and provides a static reader for packed resource files. startApp loads the
 * text bundle, then either shows a blocking form with an exit command when no launches remain, or
 * creates the main canvas. openResource reads a packed file's index into the parallel name, offset
 * and size arrays. readResource then moves forward through one shared stream, reopening it only
 * when the requested entry lies behind the current position, so reading entries in offset order
 * avoids reopening.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet implements CommandListener {
	
	/**
	 * Stays true unless the launch-cap property parses as an integer.
	 */
	public static boolean limited = true;
	public static GameMidlet instance = null;
	
	public static DataInputStream resourceStream = null;
	public static String resourcePath = ""; // path in resource folder of open file
	public static String[] resourceNames;
	public static int[] resourceOffsets;
	public static int[] resourceSizes;
	/**
	 * Byte offset of resourceStream within the packed file; readResource skips forward from here.
	 */
	public static int resourcePos = 0;
	public static int launchCount = 0;
	public static int maxLaunches = 10;
	
	public Command exitCommand;
	
	public void startApp() {
		// startApp can run again after a pause, and the instance check limits setup to the first
		// call.
		if (instance == null) {
			try {
				instance = this;
				
				TextBundle.loadBundle("/lang.dat");
				
				String ml = getAppProperty("Macrospace-Max-Launches");

				if (ml != null) {
					try {
						maxLaunches = Integer.parseInt(ml.trim());
						limited = false;
					} catch (Exception e) { } // ignored
				}
				// A property that fails to parse leaves maxLaunches at 10 but still applies the
				// check. checkLaunches returns the launches remaining, and zero or less shows the
				// blocking form.
				if (ml != null && checkLaunches(maxLaunches) <= 0) {
					exitCommand = new Command(TextBundle.getString(3), Command.BACK, 0);
					Form f = new Form(TextBundle.getString(143));
					f.append(TextBundle.getString(144));
					f.addCommand(exitCommand);
					f.setCommandListener(this);
					Display.getDisplay(this).setCurrent(f);
				} else {
					// create the main canvas
					new MainCanvas(this);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * The form's only command is exitCommand, so every action quits.
	 */
	public void commandAction(Command c, Displayable s) {
		quit();
	}
	
	/**
	 * Keeps a one-byte launch counter in the "launches" record store. The first run stores a zero
	 * byte and returns max without counting. Later runs read the byte and return -1 once it has
	 * reached max; otherwise they rewrite the count plus one and return max minus the new count.
	 * For example, max 10 and stored 9 gives a count of 10 and returns 0. Any store error returns
	 * max.
	 */
	public int checkLaunches(int max) {
		try {
			RecordStore rs = RecordStore.openRecordStore("launches", true);
			if (rs.getNumRecords() == 0) {
				byte[] idbuffer = new byte[1];
				rs.addRecord(idbuffer, 0, idbuffer.length);
				rs.closeRecordStore();
			} else {
				byte[] buff = rs.getRecord(1);
				launchCount = buff[0];
				if (launchCount >= max) return -1;
				rs.closeRecordStore();
				// The store is deleted and recreated so that the new count again sits in record 1,
				// the record read above.
				RecordStore.deleteRecordStore("launches");
				
				// increment launch count
				rs = RecordStore.openRecordStore("launches", true);
				launchCount++;
				byte[] idbuffer = new byte[1];
				idbuffer[0] = (byte) launchCount;
				rs.addRecord(idbuffer, 0, idbuffer.length);
				rs.closeRecordStore();
				
				System.out.println("launches: "+String.valueOf(launchCount));
				return (max - launchCount);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return max;
	}
	
	public void destroyApp(boolean x) {
	}

	public void pauseApp() {
	}
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
	/* -------------------------------------------- RESOURCE HANDLER */
	public static void openResource(String file) throws Exception {
		// Closing first drops the stream on the previous file. When the same file is requested
		// again, the index is kept and the next readResource reopens it.
		closeResource();
		if (file.equals(resourcePath)) return;
		// Set before loading so that the catch can reset it to empty on failure.
		resourcePath = file;
		try {
			InputStream is = instance.getClass().getResourceAsStream(resourcePath);
			DataInputStream f = new DataInputStream(is);
			// Header is an int ident, then the index size in bytes. Each entry is 32 bytes: a
			// 24-byte padded name, an int offset from the file start and an int size. An index
			// size of 96, for example, gives three entries.
			f.readInt(); // skip ident
			int i = f.readInt();
			resourceNames = new String[i/32];
			resourceOffsets = new int[i/32];
			resourceSizes = new int[i/32];
			byte[] buff = new byte[24];
			int j = 0;
			int k = 0;
			while (j < i) {
				j += 32;
				f.readFully(buff);
				resourceNames[k] = new String(buff).trim();
				resourceOffsets[k] = f.readInt();
				resourceSizes[k] = f.readInt();
				k++;
			}
			is.close();
		} catch (Exception e) { resourcePath = ""; throw new Exception("failed to initialise resource handler"); }
	}
	
	public static byte[] readResource(String resource) throws Exception {
		// find index of resource
		for (int i = 0 ; i < resourceNames.length; i++) {
			if (resource.equals(resourceNames[i])) {
				// The stream only moves forward, so an entry at an earlier offset needs the file
				// reopened at byte 0.
				if ( resourceOffsets[i] < resourcePos || resourceStream == null ) { // resource lies behind the current position || file not open
					// open resource
					if (resourceStream != null) resourceStream.close();
					resourceStream = new DataInputStream(instance.getClass().getResourceAsStream(resourcePath));
					resourcePos = 0;
				}
				resourceStream.skipBytes(resourceOffsets[i] - resourcePos);
				byte[] buff = new byte[resourceSizes[i]];
				// Position is set past the entry before reading; the next call skips from here.
				resourcePos = resourceOffsets[i] + resourceSizes[i];
				resourceStream.readFully(buff);
				return buff;
			}
		}
		System.out.println("couldnt find: "+resource+", "+resourcePath);
		// An unknown name yields null rather than an exception.
		return null;
	}
	
	public static void closeResource() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
				resourceStream = null;
				resourcePos = 0;
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	/* -------------------------------------------- END OF RESOURCE HANDLER */
}
