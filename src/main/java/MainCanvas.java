/*
 * Runs the game's main canvas: it owns the frame loop, the key bitmask, the sprite list and every
 * menu, form and text box the player moves through. The constructor reads settings and the account
 * from record stores and builds the menus, then starts a thread on run unless the stored expiry
 * flag is set. Each frame, run passes at most one received packet to handleMessage, calls update
 * on the current BaseScreen, and sleeps out the rest of a 50 ms frame. Menu choices reach
 * commandAction, which switches displays and queues Packets on NetworkWorker.instance; the
 * server's replies come back through handleMessage, which builds lists and forms or sets the
 * battle rules and replaces the current screen. Static helpers give integer trigonometry scaled by
 * 1024, fixed-point arithmetic and width-based word wrapping.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The constructor starts a thread on run, which drives the current screen. Every List, Form and
 * TextBox built here names this object as its listener, so all menu input ends in commandAction.
 */
public class MainCanvas extends FullCanvas implements CommandListener, Runnable
{
	/**
	 * Read from an application property. 0 puts the entry for string 5 before the entry for string
	 * 136 in lobbyList, and 1 puts it after; with any other value, or when singlePlayer is false,
	 * lobbyList has no entry for string 5.
	 */
	public static int menuOrder = 0;

	/**
	 * Defaults to 20 and is replaced by an application property when one is present. It is written
	 * as a short into the account creation, confirmation and login packets.
	 */
	public static int gamePid = 20;
	public static Alert alert;

	/**
	 * Written as a byte into the packet for the name change and the packet for main menu string
	 * 34.
	 */
	public static int slotLimit = 8;
	/**
	 * Replaced by lobby message 24. playerCountList then gets one row for each count from 2 to
	 * playerLimit, so a value of 4 gives three rows.
	 */
	public static int playerLimit = 8;

	public static int pollIntervalMs = 20000;
	public static Command
			backCommand = new Command(TextBundle.getString(13), Command.BACK, 1);
	public static ChoiceGroup newSlotChoice, slotChoice, newAutoLoginChoice, autoLoginChoice, extraChoice;
	/**
	 * storeName names the record store that loadOptions and saveOptions use. selectedName is the
	 * recipient of a reply; it is set when a row of onlineList is picked and when message 29
	 * arrives.
	 */
	public static String
			storeName = "a1",
			altStoreName = "b1",
			thirdStoreName = "c1",
			selectedName = "";
	/**
	 * One entry per player slot, filled by resetGame for a local game or by message 11 for a
	 * server game. It runs parallel to slotValues and playerIds.
	 */
	public static String[] playerNames;

	public static String clientInfo = "";

	/**
	 * openGameIds[i] is the server id of row i of openGamesList, so a pick in that list sends
	 * openGameIds[selected index].
	 */
	public static int openGameIds[], playerIds[];

	public static Form
		aboutForm,
		infoForm,
		versionForm,
		newAccountForm,
		accountForm,
		inviteForm,
		messageForm,
		nameForm,
		welcomeForm,
		statsForm,
		newPlayerForm,
		expiryForm,
		detailForm,
		introForm;

	public static TextBox chatBox, replyBox;

	/**
	 * Cleared only when the property value, trimmed, is exactly "0". While false, lobbyList has no
	 * entry for string 5.
	 */
	public static boolean singlePlayer = true;

	public Command

			createAccountCommand = new Command(TextBundle.getString(21), Command.OK, 1),
			toGamesCommand = new Command(TextBundle.getString(51), Command.OK, 1),
			cancelCommand = new Command(TextBundle.getString(52), Command.BACK, 0),
			saveAccountCommand = new Command(TextBundle.getString(29), Command.SCREEN, 2),
			acceptInviteCommand = new Command(TextBundle.getString(42), Command.OK, 1),
			declineInviteCommand = new Command(TextBundle.getString(43), Command.BACK, 2),
			sendChatCommand = new Command(TextBundle.getString(73), Command.OK, 1),
			submitNameCommand = new Command(TextBundle.getString(77), Command.OK, 1),
			exitCommand =new Command(TextBundle.getString(3), Command.OK, 1),
			confirmAccountCommand = new Command(TextBundle.getString(21), Command.OK, 1),
			statsCommand = new Command(TextBundle.getString(111), Command.OK, 1),
			sendReplyCommand = new Command(TextBundle.getString(73), Command.OK, 1),
			replyCommand = new Command(TextBundle.getString(127), Command.OK, 1),
			yesCommand = new Command(TextBundle.getString(51), Command.OK, 1),
			noCommand = new Command(TextBundle.getString(52), Command.BACK, 1)
			;

	public static List

		confirmList,
		optionsList,
		mainMenu,
		openGamesList,
		playerCountList,
		gameList,
		gameTypeList,
		lobbyList,
		playersList,
		onlineList,
		startMenu,
		settingsList,
		quitList
		;

	public static TextField
		newNameField,
		newPasswordField,
		nameField,
		passwordField,
		playerNameField,
		emailField
		;

	/**
	 * joinCount counts the players in a hosted game, the host included, so it starts at 1. Each
	 * accepted invitation adds one, and when it reaches requiredPlayers the start packet goes out.
	 * choiceCount is the number of tank rows in the account forms; the form builders raise it to
	 * 4, and this class never sets it back to 3.
	 */
	public static int
		maxDifficulty = 5,
		joinRequestId = 0,
		requiredPlayers = 3,
		joinCount = 1,
		selectedSlot = 0,
		choiceCount = 3;
	public static String[]
		startMenuItems = {TextBundle.getString(21), TextBundle.getString(29), TextBundle.getString(3)},
		teamItems = {TextBundle.getString(10), TextBundle.getString(11)},
		singleItem = {TextBundle.getString(21)},
		lobbyItems = {
			TextBundle.getString(71),
			TextBundle.getString(48),
			TextBundle.getString(6),
			TextBundle.getString(94),
			TextBundle.getString(100),
			TextBundle.getString(3)
		},
		mainMenuItems = {

						TextBundle.getString(33),
						TextBundle.getString(34),

						TextBundle.getString(76),//change name

						TextBundle.getString(116),
						TextBundle.getString(134),//show players
						TextBundle.getString(100),//stats

						TextBundle.getString(6),//settings

						TextBundle.getString(92), //log
						TextBundle.getString(94),	//about
						TextBundle.getString(36),	//logout

						TextBundle.getString(3) //quit

		};

	public static int
		screenWidth, screenHeight;

	/**
	 * Holds the sprite drawSprites painted last.
	 */
	public Sprite currentSprite;
	/**
	 * Kept sorted by layer, lowest first, by addSprite, so drawSprites paints lower layers first
	 * and higher layers end up on top.
	 */
	public static Vector sprites = new Vector();
	/**
	 * Collects the key codes pressed while the current screen's stage is 1, for the sixteen-key
	 * sequences checked in keyPressed.
	 */
	public static Vector keyBuffer = new Vector();
	public Display display;
	public BaseScreen screen;
	/**
	 * The tank slot of each player, index for index with playerNames. Its length must cover every
	 * index written to it: playerCountList resizes it to requiredPlayers, and message 4 writes at
	 * index joinCount.
	 */
	public static int slotValues[] = new int[3];

	/**
	 * keyState holds one bit for each key that is down. prevKeyState is a copy taken at the last
	 * press, and run clears it once idleFrames reaches 2, so each press stays visible in it for
	 * two calls to update.
	 */
	public int	keyState=0,
	prevKeyState, idleFrames;

	public String
		playerName = "",
		playerPassword = "";

	/**
	 * The tank row chosen in an account form, saved in the account record. It must be below
	 * choiceCount for setSelectedIndex in the form builders; a saved value of 3 raises choiceCount
	 * to 4 for that reason.
	 */
	public int savedSlot = 0;

	/**
	 * The settingsList row being edited. It is set when a row of settingsList is chosen and read
	 * when optionsList returns the new value.
	 */
	public int optionIndex = 0;

	public boolean
		cheatEnabled = false;

	/**
	 * optionFlags[i] mirrors bit i of the option byte. autoLogin is set twice at start-up: first
	 * from optionFlags[3] in loadOptions, then from the account record in loadOrSaveData(0), so a
	 * stored account record decides the final value.
	 */
	public static boolean
		autoLogin = true,
		noRecords = false,
		tutorialDone = false,
		firstRun = true,
		optionFlags[] = { true, true, true, true, true },
		emailEnabled = true;

	/**
	 * Four frames. Frame 0 is loaded from an image, and frames 1 to 3 are built from frame 0 with
	 * the values 360 - i*90, which are 270, 180 and 90.
	 */
	public static Sprite2 hourglassFrames[];
	public static long startTime = 0;

	public MainCanvas( MIDlet midlet ) throws Exception
	{
		// Runs first so that the music flags and autoLogin exist before anything reads them. The
		// account record read below can replace autoLogin.
		loadOptions();

		// Each property read sits in one try. If Integer.parseInt throws on a bad number, the
		// properties after it are not read and keep their defaults.
		try {
			String trial = GameMidlet.instance.getAppProperty("Macrospace-singlePlayer");

			if ( trial != null && trial.trim().equals("0") ) {
				singlePlayer = false;
			}

			String pidProp = GameMidlet.instance.getAppProperty("Macrospace-MGS-Pid");

			if ( pidProp != null ) {
				gamePid = Integer.parseInt( pidProp.trim() );
			}

			String emailProp = GameMidlet.instance.getAppProperty("Macrospace-MGS-EmailEnabled");

			if ( emailProp != null ) emailProp = emailProp.trim();

			if ( emailProp != null && emailProp.equals("no") ) {
				emailEnabled = false;
			}

			String order = GameMidlet.instance.getAppProperty("Macrospace-menuOrder");

			if ( order != null ) menuOrder = Integer.parseInt( order.trim() );

		} catch( Exception e ) { e.printStackTrace(); }

		try {

			try {
				// When the class can't be loaded, Class.forName throws, the catch prints the
				// error, and setLights is skipped without stopping the constructor.
				Class.forName("com.nokia.mid.ui.DeviceControl");

				DeviceControl.setLights(0, 100);

			} catch (Exception e) { e.printStackTrace(); }

			NetworkWorker.instance.baseUrl = TextBundle.getString(0);

			// Loads name, password, slot and flags. If the store is empty, this call writes the
			// current defaults as record 1.
			loadOrSaveData(0);

		} catch (Exception e) { e.printStackTrace(); }

		// The menus below are built once and reused. Entries are later told apart by their text,
		// not by their index.
		mainMenu = new List("", Choice.IMPLICIT, mainMenuItems, null);

		mainMenu.addCommand(backCommand);
		mainMenu.setCommandListener(this);

		optionsList = new List(TextBundle.getString(6), Choice.IMPLICIT);
		optionsList.append(TextBundle.getString(10), null);
		optionsList.append(TextBundle.getString(11), null);

		optionsList.addCommand(backCommand);
		optionsList.setCommandListener(this);

		settingsList = new List(TextBundle.getString(6), Choice.IMPLICIT);
		settingsList.append(TextBundle.getString(7), null);
		settingsList.append(TextBundle.getString(8), null);
		settingsList.append(TextBundle.getString(9), null);
		settingsList.append(TextBundle.getString(53), null);

		settingsList.addCommand(backCommand);
		settingsList.setCommandListener(this);

		startMenu = new List("", Choice.IMPLICIT, startMenuItems, null);

		startMenu.addCommand(backCommand);
		startMenu.setCommandListener(this);

		newPlayerForm = new Form(TextBundle.getString(109));
		newPlayerForm.append(TextBundle.getString(110));
		newPlayerForm.addCommand(backCommand);
		newPlayerForm.addCommand(confirmAccountCommand);

		newPlayerForm.setCommandListener(this);

		confirmList = new List(TextBundle.getString(1), Choice.IMPLICIT, singleItem, null);

		confirmList.setCommandListener(this);

		gameTypeList = new List(TextBundle.getString(1), Choice.IMPLICIT);
		gameTypeList.append(TextBundle.getString(139), null);
		gameTypeList.append(TextBundle.getString(138), null);
		gameTypeList.addCommand(backCommand);
		gameTypeList.setCommandListener(this);

		gameList = new List(TextBundle.getString(1), Choice.IMPLICIT, lobbyItems, null);

		gameList.addCommand(backCommand);
		gameList.setCommandListener(this);

		lobbyList = new List(TextBundle.getString(1), Choice.IMPLICIT);

		// The two checks around entry 136 set where the entry for string 5 goes, and menuOrder
		// chooses which of them applies.
		if ( menuOrder == 0 && singlePlayer ) lobbyList.append(TextBundle.getString(5), null);

		lobbyList.append(TextBundle.getString(136), null);

		if ( menuOrder == 1 && singlePlayer ) lobbyList.append(TextBundle.getString(5), null);

		lobbyList.append(TextBundle.getString(6), null);
		lobbyList.append(TextBundle.getString(94), null);
		lobbyList.append(TextBundle.getString(14), null);
		lobbyList.append(TextBundle.getString(3), null);

		lobbyList.addCommand(backCommand);
		lobbyList.setCommandListener(this);

		// A chat message is limited to 255 characters of any kind.
		chatBox = new TextBox(TextBundle.getString(72), "", 255, TextField.ANY);
		chatBox.addCommand(backCommand);
		chatBox.addCommand(sendChatCommand);
		chatBox.setCommandListener(this);

		replyBox = new TextBox(TextBundle.getString(124), "", 255, TextField.ANY);

		replyBox.addCommand(backCommand);
		replyBox.addCommand(sendReplyCommand);
		replyBox.setCommandListener(this);

		nameForm = new Form(TextBundle.getString(77));
		// A new player name is limited to 12 characters.
		playerNameField = new TextField(TextBundle.getString(78), "", 12, TextField.ANY);
		nameForm.append(playerNameField);

		nameForm.addCommand(backCommand);
		nameForm.addCommand(submitNameCommand);
		nameForm.setCommandListener(this);

		quitList = new List(TextBundle.getString(1), Choice.IMPLICIT);
		quitList.append(TextBundle.getString(36), null);
		quitList.append(TextBundle.getString(3), null);

		quitList.addCommand(backCommand);
		quitList.setCommandListener(this);

		welcomeForm = new Form(TextBundle.getString(98));
		welcomeForm.append(TextBundle.getString(99));

		welcomeForm.addCommand(exitCommand);
		welcomeForm.setCommandListener(this);

		expiryForm = new Form(TextBundle.getString(113));
		expiryForm.append(TextBundle.getString(114));

		expiryForm.addCommand(exitCommand);
		expiryForm.setCommandListener(this);

		try {

			// The hourglass image and tree.map are read from this resource file, which
			// closeResource shuts further down after the rest of the setup.
			GameMidlet.openResource("/resource1.pak");

			// hourglassFrames is static, so a second canvas reuses the frames and doesn't load
			// them again.
			if ( hourglassFrames == null ) {

				hourglassFrames = new Sprite2[4];
				hourglassFrames[0] = new Sprite2("hourglass.png");

				for ( int i = 1; i < hourglassFrames.length; i++ )
					hourglassFrames[i] = new Sprite2( hourglassFrames[0], 360 - (i*90));
			}

			// The loops run the first index from 0 to 26 fastest and the second from 0 to 17
			// slowest, so the file must hold 18 groups of 27 bytes, 486 in all, in that order.
			DataInputStream f = new DataInputStream( new ByteArrayInputStream( GameMidlet.readResource("tree.map") ) );
			Terrain.treeMask = new byte[27][18];
			for (int j=0; j<Terrain.treeMask[0].length; j++) {
				for (int i=0; i<Terrain.treeMask.length; i++) {
					Terrain.treeMask[i][j] = f.readByte();
				}
			}
			f.close();

		} catch( Exception e ) { e.printStackTrace(); }

		introForm = new Form(TextBundle.getString(128));
		introForm.append(TextBundle.getString(129));
		introForm.addCommand(yesCommand);
		introForm.addCommand(noCommand);
		introForm.setCommandListener(this);

		screenWidth = getWidth();
		screenHeight = getHeight();

		display = Display.getDisplay( midlet );

		// Set before any screen is created, so screens can reach this canvas through
		// BaseScreen.game.
		BaseScreen.game = this;

		GameMidlet.closeResource();

		// Once the stored expiry flag is true, only expiryForm is shown, the thread never starts
		// and no screen is created.
		if ( isExpired() ) {

			display.setCurrent(expiryForm);

		} else {

			display.setCurrent( this );
			// The screen is set before the thread starts, so the first call to update finds it.
			// The thread runs for the life of the MIDlet.
			screen = new BrandScreen(0);

			(new Thread( this )).start();
		}
	}

	/**
	 * Loads the account record when save is 0, and writes it otherwise. The first write, made when
	 * the store has no records, adds a record, and each later write replaces record 1. The read
	 * order must match the write order: name, password, slot, auto-login flag, tutorial flag,
	 * cheat flag.
	 */
	public void loadOrSaveData( int save ) {

		try {
			// Opening the store with true creates it when it is missing.
			RecordStore saveData = RecordStore.openRecordStore("u1", true);
			// The test is made once and used both to choose read or write and to choose addRecord
			// or setRecord, so the first record written to a new store becomes record 1.
			noRecords = saveData.getNumRecords() == 0;

			// A read request on an empty store falls into the write branch, which seeds the store
			// with the current values of the fields.
			if ( save == 0 && !noRecords ) {

				byte[] record = saveData.getRecord(1);

				ByteArrayInputStream in = new ByteArrayInputStream(record);
				DataInputStream din = new DataInputStream(in);

				playerName = din.readUTF();
				playerPassword = din.readUTF();
				savedSlot = din.readInt();
				autoLogin = din.readBoolean();
				tutorialDone = din.readBoolean();
				cheatEnabled = din.readBoolean();

				din.close();

			} else {

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream dout  = new DataOutputStream(out);

				dout.writeUTF( playerName );
				dout.writeUTF( playerPassword );
				dout.writeInt( savedSlot );
				dout.writeBoolean( autoLogin );
				dout.writeBoolean( tutorialDone );
				dout.writeBoolean( cheatEnabled );

				byte[] byteRecord = out.toByteArray();

				if ( noRecords ) {

					saveData.addRecord( byteRecord, 0, byteRecord.length);

				} else {

					saveData.setRecord(1, byteRecord, 0, byteRecord.length);
				}
			}
			// On any exception the error is printed, and fields read before the failure keep their
			// new values while the rest keep their old ones.
			saveData.closeRecordStore();
		} catch (Exception e) { e.printStackTrace(); }
	}

	static
	public String replaceFirst(String target, String lookfor, String replaceWith) {
		// Only the first match is replaced. For example, replaceFirst("a%Ub%U", "%U", "x") gives
		// "axb%U", and a target without the text comes back unchanged.
		int offset = target.indexOf(lookfor);

		if (offset>=0) {
			target = target.substring(0, offset) + replaceWith + target.substring(offset+lookfor.length());
		}

		return target;
	}



	/**
	 * The alert is kept in a static field so hideNotify can tell this alert apart from other
	 * screens. After 1000 ms the display moves to nextScreen.
	 */
	public void showAlert(String title, String message, Displayable nextScreen, AlertType type) {
		alert = new Alert(title, message, null, type);
		alert.setTimeout(1000);
		display.setCurrent(alert, nextScreen);
	}

	/**
	 * Reads the option byte from the store and unpacks bits 0 to 4 into optionFlags, then pushes
	 * them into the music player and autoLogin. A new store is seeded with 0x3F, which turns all
	 * five flags on.
	 */
	public static void loadOptions()
	{
		// If the store can't be opened or read, the loop below never runs and optionFlags keep
		// their values, which start as all true.
		try {
			RecordStore settings = RecordStore.openRecordStore(storeName, true);
			byte[] byteRecord = new byte[1];

			if ( settings.getNumRecords() == 0 ) {
				byteRecord[0] = (byte)0x3F;
				settings.addRecord(byteRecord, 0, byteRecord.length);
				settings.closeRecordStore();

			} else {

				byteRecord = settings.getRecord(1);
				settings.closeRecordStore();
			}

			for ( int i = 0; i < optionFlags.length; i++ ) {
				optionFlags[i] = false;

				// Bit i of the stored byte maps to optionFlags[i]: 0 is loop playback, 1 is track
				// playback, 2 is the muted field, and 3 is auto login. Bit 4 has no consumer here.
				if ( (byteRecord[0] & ( 1 << i )) != 0 ) optionFlags[i] = true;
			}
		} catch (Exception e) { e.printStackTrace(); }

		MusicPlayer.allowLoopPlayback = optionFlags[0];
		MusicPlayer.allowTrackPlayback = optionFlags[1];
		MusicPlayer.muted = optionFlags[2];
		autoLogin = optionFlags[3];
	}

	/**
	 * Packs flag i into bit i. For example, flags {true, false, true, true, true} give 1 + 4 + 8 +
	 * 16 = 29.
	 */
	public static void saveOptions()
	{
		byte byteVal = 0;

		for ( int i = 0; i < optionFlags.length; i++ )
			if ( optionFlags[i] ) byteVal |= (1 << i );

		try {
			byte[] byteRecord = new byte[1];
			byteRecord[0] = byteVal;

			RecordStore settings = RecordStore.openRecordStore(storeName, true);
			// setRecord needs record 1 to exist already; loadOptions, called by the constructor,
			// adds it to a new store.
			settings.setRecord(1, byteRecord, 0, byteRecord.length);
			settings.closeRecordStore();

		} catch (Exception e) { e.printStackTrace(); }

		// Applied after the write, and also when the write fails, so the running game follows the
		// flags either way.
		MusicPlayer.allowLoopPlayback = optionFlags[0];
		MusicPlayer.allowTrackPlayback = optionFlags[1];
		MusicPlayer.muted = optionFlags[2];
		autoLogin = optionFlags[3];
	}

	/**
	 * True for one or more characters. A null string throws NullPointerException, which the try in
	 * commandAction catches.
	 */
	public boolean hasText( String s ) {

		if ( s.length() > 0 ) return true;

		return false;
	}

	/**
	 * The same test as hasText. It is used for the password fields.
	 */
	public boolean isNonEmpty( String s ) {

		if ( s.length() > 0 ) return true;

		return false;
	}

	/**
	 * Builds a new form each time; the back command then nulls aboutForm so the next call builds
	 * it again.
	 */
	public void showAbout() {
		aboutForm = new Form( TextBundle.getString(94) );

		// The platform property selects string 96 when it contains the substring checked here, and
		// string 95 otherwise. String 97 is added in both cases.
		if (System.getProperty("microedition.platform").indexOf("3650")!=-1) {
			aboutForm.append(TextBundle.getString(96));
		} else {
			aboutForm.append(TextBundle.getString(95));
		}

		aboutForm.append(TextBundle.getString(97));
		aboutForm.addCommand( backCommand );
		aboutForm.setCommandListener( this );
		display.setCurrent( aboutForm );
	}


	/**
	 * The MIDlet-Version property is inserted into string 15.
	 */
	public void showVersion() {
		versionForm = new Form( TextBundle.getString(14) );
		versionForm.append( TextBundle.formatString(15, new String[] {
			GameMidlet.instance.getAppProperty("MIDlet-Version")
		}) );
		versionForm.addCommand( backCommand );
		versionForm.setCommandListener( this );
		display.setCurrent( versionForm );
	}

	/**
	 * Prints n divided by 1000 with two decimals, cut off rather than rounded. n is padded to four
	 * digits, the last digit is dropped, and a point goes before the final two. For example, 12345
	 * gives "12.34" and 56 gives "0056", then "005", then "0.05".
	 */
	public String formatKilobytes( int n ) {
		String result = ""+n;

		while ( result.length() < 4 ) result = "0"+result;

		result = result.substring(0, result.length() - 1);
		return result.substring(0, result.length() - 2) + "." +
			result.substring(result.length() - 2, result.length());
	}

	/**
	 * statsCommand stays on the form and calls this method again, which rebuilds the form with the
	 * current counters.
	 */
	public void showStats() {
		statsForm = new Form( TextBundle.getString(100));
		statsForm.append( TextBundle.getString(148) + "\n" );

		statsForm.append( TextBundle.replacePlaceholder(TextBundle.getString(102), "%U",
			"" + formatKilobytes(  NetworkWorker.bytesSent ) ) + "\n" );

		statsForm.append( TextBundle.replacePlaceholder(TextBundle.getString(101), "%U",
			"" + formatKilobytes(  NetworkWorker.bytesReceived ) ) + "\n" );


		statsForm.append( TextBundle.getString(103) + NetworkWorker.instance.lastCycleMs + "ms" );
		statsForm.addCommand( backCommand );
		statsForm.addCommand( statsCommand );
		statsForm.setCommandListener( this );
		display.setCurrent( statsForm );
	}

	public void sendAction( int actionId ) {

		try {

			StartScreen.addLogLines( TextBundle.getString(135) );
			// The packet carries the action byte and the constant 102. nextAction 4 is set after
			// queueing, and the canvas is shown while the reply is awaited.
			Packet p = new Packet( 1, NetworkWorker.instance.userId, 8 );

			p.writeByte(actionId);
			p.writeInt(102);

			NetworkWorker.instance.enqueue(p);
			StartScreen.instance.nextAction = 4;

			display.setCurrent(this);

		} catch ( Exception e ) { e.printStackTrace();}
	}


	/**
	 * Sets up a local two-player game with the rules written out here instead of the values
	 * message 11 reads from the server. Player 0 uses selectedSlot and player 1 uses slot 0.
	 */
	public void resetGame() {

		clearForms();

		// Called on the current screen before it is replaced, so screen must not be null here.
		screen.resetLists();

		int count = 2;

		playerNames = new String[count];
		slotValues = new int[count];
		playerIds = new int[count];

		playerNames[0] =TextBundle.getString(140);
		slotValues[0] = selectedSlot;
		playerIds[0] = 0;
		// TankBattleScreen.level is set from gameTypeList before this runs, and it chooses the
		// name of the second player.
		playerNames[1] = (TankBattleScreen.level == 2) ? TextBundle.getString(141) : TextBundle.getString(142);
		slotValues[1] = 0;
		playerIds[1] = 1;

		TankBattleScreen.fuelRules = new int[] {
			2,
			-1,
			500,
			-400,
		};

		TankBattleScreen.initialSpawns = 4;
		TankBattleScreen.startHealth = 50;

		Missile.damageByType = new int[] {
			25,
			25,
			20,
			50,
			25
		};

		TankBattleScreen.maxEffects = 7;
		Effect.fuelAmount = -1;
		Effect.healAmount = -1;

		TankBattleScreen.tankScores = new int[count];

		for ( int i = 0; i < count; i++ ) TankBattleScreen.tankScores[i] = 0;

		// The limit is 1,000,000 ms.
		TankBattleScreen.turnLimitMs = 1000 * 1000;
		// Keeps run from taking packets during the local game.
		NetworkWorker.running = false;

		// humanMode 1 makes the back and no commands return to lobbyList instead of the results.
		TankBattleScreen.humanMode = 1;
		// The arguments follow the order of message 11: map 0, 2 slots, the current time as seed,
		// game type 3, first turn 0, human index 0.
		screen = new LoadingScreen(0, 2, System.currentTimeMillis(), 3, 0, 0 );
	}

	public void commandAction(Command c, Displayable s) {

		// hideNotify pauses the battle when another screen covers the canvas, so any command
		// clears the pause first.
		TankBattleScreen.paused = false;

		try {

			// Checked on its own, outside the chains below, but statsCommand matches nothing else,
			// so only this call runs.
			if ( c == statsCommand ) showStats();

			// Same packet layout as the one sent for createAccountCommand, but the name comes from
			// sessionToken and the final boolean is true. newPlayerForm, which carries this
			// command, is shown when message 14 has result type 1.
			if ( c == confirmAccountCommand ) {
				display.setCurrent(this);
				StartScreen.addLogLines( TextBundle.getString(58) );
				// Both account packets use -2 where the others use userId; userId is only assigned
				// when message 1 arrives.
				Packet p = new Packet( 1, -2, 1 );

				p.writeString( NetworkWorker.instance.sessionToken );
				p.writeString( playerPassword );
				p.writeShort( MainCanvas.gamePid );
				p.writeString( clientInfo );
				p.writeBoolean( true );
				NetworkWorker.instance.enqueue( p );
				StartScreen.instance.nextAction = 4;

			} else if ( c == toGamesCommand ) {
				display.setCurrent(playerCountList);

			} else if ( c == cancelCommand ) {
				display.setCurrent(mainMenu);

			} else if ( c == exitCommand ) {
				GameMidlet.quit();

			} else if ( c == noCommand ) {

				if ( TankBattleScreen.humanMode == 1 )
					display.setCurrent( lobbyList );
				else
					TankBattleScreen.instance.showResults();

			} else if ( c == yesCommand ) {
				// Once state is 1, message 12 no longer passes in-game actions to the battle.
				TankBattleScreen.instance.state = 1;

				Packet p = new Packet( 2, NetworkWorker.instance.userId, 1 );
				p.writeByte(60);

				NetworkWorker.instance.enqueue( p );

				display.setCurrent(this);
			}

			// The back target depends on which screen sent the command. Any screen not listed,
			// such as the log list built on the fly, falls through to mainMenu.
			if (c == backCommand)
			{
				if ( s == newAccountForm || s == accountForm ) {
					display.setCurrent(startMenu);

				} else if ( s == playersList ) {
					display.setCurrent(mainMenu);

				} else if ( s == gameTypeList || s == infoForm ) {
					display.setCurrent(lobbyList);

				} else if ( s == optionsList ) {
					display.setCurrent(settingsList);

				} else if ( s == quitList ) {
					display.setCurrent(this);

				} else if ( s == startMenu ) {
					display.setCurrent(this);

				} else if ( s == aboutForm || s == statsForm || s == versionForm || s == settingsList) {

					// Nulling both forms makes showAbout and showVersion build fresh ones next
					// time.
					if ( s == aboutForm || s == versionForm ) aboutForm = versionForm = null;

					if ( s == settingsList )
					{
						// The check must come before saveOptions, because saveOptions copies
						// optionFlags[0] into allowLoopPlayback and a later check would find no
						// change. A change here starts or stops the music at once.
						if ( MusicPlayer.allowLoopPlayback != optionFlags[0] ) {

							if ( optionFlags[0] ) {
								MusicPlayer.allowLoopPlayback = true;
								MusicPlayer.play(0, 0);
							} else {
								MusicPlayer.stopPlayback();
							}
						}

						saveOptions();
					}

					// From stage 1 back goes to mainMenu. From stage 2 it goes to lobbyList in a
					// local game (humanMode 1) and to gameList otherwise. Any other stage goes to
					// lobbyList.
					if ( screen.stage == 1)
						display.setCurrent(mainMenu);
					else if ( screen.stage == 2 )
					{
						if ( TankBattleScreen.humanMode == 1 )
							display.setCurrent( lobbyList );
						else
							display.setCurrent( gameList );

					} else
						display.setCurrent(lobbyList);

				} else if ( s == newPlayerForm ) {

					// The rebuilt form is filled from playerName and playerPassword.
					display.setCurrent( buildNewAccountForm() );

				} else if ( s == mainMenu ) {
					display.setCurrent(this);

				} else if ( s == openGamesList ) {
					display.setCurrent(mainMenu);

				} else if ( s == gameList || s == lobbyList ) {
					display.setCurrent(this);

				} else if ( s == playerCountList ) {
					display.setCurrent(mainMenu);

				} else if ( s == chatBox ) {
					display.setCurrent(gameList);

				} else if ( s == messageForm) {
					display.setCurrent(this);

				} else if ( s == nameForm) {
					display.setCurrent(mainMenu);
				} else if ( s == onlineList) {
					display.setCurrent(this);
				} else if ( s == replyBox ) {
					display.setCurrent(mainMenu);
				} else if ( s == detailForm ) {
					display.setCurrent(this);
				} else {
					display.setCurrent(mainMenu);
				}

			} else if ( c == submitNameCommand ) {

				StartScreen.addLogLines( TextBundle.getString(79) );
				// The packet carries slotLimit as a byte, the constant 102 as a short, then the
				// new name.
				Packet p = new Packet( 3, NetworkWorker.instance.userId, 9 );
				p.writeByte(slotLimit);
				p.writeShort(102);
				p.writeString( playerNameField.getString() );
				NetworkWorker.instance.enqueue( p );
				StartScreen.instance.nextAction = 4;

				display.setCurrent(this);

			} else if ( c == replyCommand ) {

				replyBox.setTitle( TextBundle.getString(125) + selectedName );
				replyBox.setString("");

				display.setCurrent(replyBox);

			} else if ( c == sendReplyCommand ) {

				// Recipient first, then the text. The log line names the recipient.
				Packet p = new Packet( 1, NetworkWorker.instance.userId, 7 );
				String reply = replyBox.getString();
				p.writeString(selectedName);
				p.writeString(reply);
				NetworkWorker.instance.enqueue( p );

				StartScreen.addLogLines( TextBundle.replacePlaceholder(TextBundle.getString(126), "%U", selectedName) );
				display.setCurrent(this);

			} else if ( c == sendChatCommand ) {

				// Sent with action code 52, the same code message 12 treats as an incoming chat
				// message.
				Packet p = new Packet( 2, NetworkWorker.instance.userId, 1 );
				p.writeByte( 52 );
				p.writeString( chatBox.getString() );
				NetworkWorker.instance.enqueue( p );

				display.setCurrent(this);

			} else if ( c == acceptInviteCommand ) {

				// Replies to invitation joinRequestId with code 6 and the last acknowledged value.
				Packet p = new Packet( 3, NetworkWorker.instance.userId, 1 );
				p.writeInt( NetworkWorker.instance.lastAck );
				p.writeByte( 6 );
				p.writeInt( joinRequestId );
				NetworkWorker.instance.enqueue( p );

				// Message 4 has already stored the joining player's slot at slotValues[joinCount],
				// so the count goes up only after that. For example, with requiredPlayers 3, the
				// host starts at 1, the first accept makes it 2 and the second makes it 3, which
				// sends the start packet with all three slots.
				joinCount++;

				if ( joinCount == requiredPlayers) {

					Packet q = new Packet( 2, NetworkWorker.instance.userId, 2 );
					q.writeInt( NetworkWorker.instance.lastAck );
					q.writeByte( 0 );
					q.writeByte( 3 );

					for ( int i = 0; i < requiredPlayers ; i++ )
						q.writeByte( slotValues[i] );

					NetworkWorker.instance.enqueue( q );
				}

				display.setCurrent(this);

			} else if ( c == declineInviteCommand ) {

				// Same layout as the accept reply but with code 7, and joinCount stays the same.
				Packet p = new Packet( 3, NetworkWorker.instance.userId, 1 );
				p.writeInt( NetworkWorker.instance.lastAck );
				p.writeByte( 7 );
				p.writeInt( joinRequestId );
				NetworkWorker.instance.enqueue( p );

				display.setCurrent(this);

			} else if ( c == saveAccountCommand ) {

				selectedSlot = slotChoice.getSelectedIndex();

				// Needs a name and a password, and an email too when emailEnabled is true. The
				// fields are saved only on success. After an error alert the rebuilt form shows
				// the previous saved values again, with an empty email field.
				if ( hasText( nameField.getString() ) && isNonEmpty( passwordField.getString() ) && (!emailEnabled || hasText( emailField.getString() )) )
				{
					try {
						playerName = nameField.getString();
						playerPassword = passwordField.getString();
						savedSlot = selectedSlot;
						autoLogin = autoLoginChoice.getSelectedIndex() == 0;
						optionFlags[3] = autoLogin;
						StartScreen.addLogLines( TextBundle.getString(59) );
						Packet p = new Packet(1, -2, 3);
						p.writeString(playerName);
						p.writeString(playerPassword);
						p.writeShort( MainCanvas.gamePid );
						p.writeString(clientInfo);
						p.writeBoolean(false);

						// With email turned off, the fixed text "nomail" is sent in its place so
						// the packet keeps the same layout.
						String userEmail = "nomail";

						if ( emailEnabled ) userEmail = emailField.getString();

						p.writeString( userEmail );
						p.writeLong( 0 );

						// The name is kept as sessionToken for later packets, such as the
						// confirmation and the player count request.
						NetworkWorker.instance.sessionToken = nameField.getString();
						NetworkWorker.instance.enqueue( p );

						StartScreen.instance.nextAction = 4;
						loadOrSaveData(1);

						display.setCurrent(this);

					} catch (Exception e) { e.printStackTrace(); }

				} else {
					if ( emailEnabled && !hasText( emailField.getString() ) )
						 showAlert(TextBundle.getString(28), TextBundle.getString(131), buildAccountForm(), AlertType.ERROR);
					else
						showAlert(TextBundle.getString(28), TextBundle.getString(32), buildAccountForm(), AlertType.ERROR);
				}

			} else if ( c == createAccountCommand ) {

				selectedSlot = newSlotChoice.getSelectedIndex();

				// Same checks as the save command but with no email. The credentials are written
				// to the record store after the packet is queued.
				if ( hasText( newNameField.getString() ) && isNonEmpty( newPasswordField.getString() )  )
				{

					try {
						playerName = newNameField.getString();
						playerPassword = newPasswordField.getString();
						savedSlot = selectedSlot;
						autoLogin = newAutoLoginChoice.getSelectedIndex() == 0;
						optionFlags[3] = autoLogin;

						display.setCurrent(this);

						StartScreen.addLogLines( TextBundle.getString(58) );
						Packet p = new Packet(1, -2, 1);
						p.writeString(newNameField.getString());
						p.writeString(newPasswordField.getString());
						p.writeShort( MainCanvas.gamePid );
						p.writeString(clientInfo);
						p.writeBoolean(false);
						NetworkWorker.instance.sessionToken = newNameField.getString();
						NetworkWorker.instance.enqueue( p );

						StartScreen.instance.nextAction = 4;
						loadOrSaveData(1);

					} catch (Exception e) { e.printStackTrace(); }

				} else {
					showAlert(TextBundle.getString(28), TextBundle.getString(32), buildNewAccountForm(), AlertType.ERROR);
				}

			} else if (c == List.SELECT_COMMAND )
			{
				// Each branch matches the chosen row by its text against TextBundle strings, so if
				// two entries of a list had the same text, the first matching branch would win.
				String menuItem = "";

				if ( s == quitList) {

					menuItem = quitList.getString(quitList.getSelectedIndex());

					// A failed logout request is ignored; restartRequested is set and the canvas
					// is shown either way.
					if (menuItem.equals(TextBundle.getString(36))) {
						try {
							NetworkWorker.instance.requestLogout();
						} catch ( Exception logoutError ) { }

						StartScreen.restartRequested = true;
						display.setCurrent(this);

					} else if (menuItem.equals(TextBundle.getString(3))) GameMidlet.quit();

				} else if ( s == startMenu ) {

					menuItem = startMenu.getString(startMenu.getSelectedIndex());

					if ( menuItem.equals(TextBundle.getString(21)) ) {

						display.setCurrent(buildNewAccountForm());

					} else if ( menuItem.equals(TextBundle.getString(29)) ) {

						clearForms();
						display.setCurrent(buildAccountForm());

					} else if ( menuItem.equals(TextBundle.getString(3)) ) GameMidlet.quit();

				} else if ( s == optionsList ) {
					// optionIndex was set when the row was chosen in settingsList. Index 0 in
					// optionsList means on. A change to auto login (index 3) is also saved
					// into the account record.
					boolean oldFlag = optionFlags[optionIndex];
					optionFlags[optionIndex] = (optionsList.getSelectedIndex() == 0);

					if ( optionIndex == 3 && oldFlag != optionFlags[optionIndex] ) {
						autoLogin = optionFlags[3];
						loadOrSaveData(1);
					}
					display.setCurrent( settingsList );

				} else if ( s == settingsList ) {
					// The four rows of settingsList map to optionFlags 0 to 3, and flag 4 has no
					// row. The choice list opens with row 0, which means on, selected when the
					// flag is true.
					optionIndex = settingsList.getSelectedIndex();
					optionsList.setSelectedIndex( (optionFlags[optionIndex]) ? 0 : 1, true );
					display.setCurrent( optionsList );

				} else if ( s == gameTypeList ) {

					menuItem = gameTypeList.getString(gameTypeList.getSelectedIndex());

					// Only these two strings set the level; any other text leaves the previous
					// level in place for resetGame.
					if ( menuItem.equals(TextBundle.getString(139)) ) TankBattleScreen.level = 1;
					else if ( menuItem.equals(TextBundle.getString(138)) ) TankBattleScreen.level = 2;

					NetworkWorker.running = false;
					resetGame();

					display.setCurrent(this);

				} else if ( s == onlineList ) {

					selectedName = onlineList.getString( onlineList.getSelectedIndex());

					replyBox.setTitle( TextBundle.getString(125) + selectedName );
					replyBox.setString("");

					display.setCurrent(replyBox);

				} else if ( s == confirmList ) {

					String s1 = confirmList.getString(confirmList.getSelectedIndex());

					if ( s1.equals(TextBundle.getString(21))) display.setCurrent(buildNewAccountForm());

				} else if ( s == gameList || s == lobbyList ) {
					List l = (List)s;
					menuItem = l.getString(l.getSelectedIndex());

					if ( menuItem.equals( TextBundle.getString(94) ) ) {
						showAbout();

					} else if ( menuItem.equals( TextBundle.getString(14) ) ) {
						showVersion();

					} else if ( menuItem.equals( TextBundle.getString(6) ) ) {
						// Copies the account's autoLogin into flag 3 first, so the settings show
						// the value loadOrSaveData last read or wrote rather than the option byte.
						optionFlags[3] = autoLogin;
						display.setCurrent( settingsList );

					} else if ( menuItem.equals( TextBundle.getString(5) ) ) {

						display.setCurrent( gameTypeList );

					} else if ( menuItem.equals( TextBundle.getString(136) ) ) {
						try {
							if ( GameMidlet.limited ) {
								display.setCurrent(this);

								screen.resetLists();
								screen = new LoadingScreen(11);

							} else {
								infoForm = new Form(TextBundle.getString(145));
								infoForm.append( TextBundle.getString(146) );
								infoForm.addCommand( backCommand );
								infoForm.setCommandListener( this );
								display.setCurrent( infoForm );
							}
						} catch ( Exception leave ) { leave.printStackTrace(); }

					} else if ( menuItem.equals( TextBundle.getString(100) ) ) {
						showStats();

					} else if ( menuItem.equals( TextBundle.getString(3) ) ) {

						GameMidlet.quit();

					} else if ( menuItem.equals( TextBundle.getString(48) ) ) {

						TankBattleScreen.instance.showResults();

					} else if ( menuItem.equals( TextBundle.getString(71) ) ) {

						chatBox.setString("");
						display.setCurrent(chatBox);
					}
				} else if ( s == openGamesList ) {
					// The slot goes out as decimal text; the host turns the same kind of text back
					// into a number with Integer.parseInt in message 4.
					StartScreen.instance.nextAction = 1;
					Packet p = new Packet( 3, NetworkWorker.instance.userId, 1 );
					p.writeInt( openGameIds[openGamesList.getSelectedIndex()] );
					p.writeByte( 3 );
					p.writeString( "" + selectedSlot );
					NetworkWorker.instance.enqueue( p );

					StartScreen.addLogLines( TextBundle.getString(60) );

					display.setCurrent( this) ;

				} else if ( s == playerCountList ) {
					StartScreen.instance.nextAction = 2;
					// Row i asks for i + 2 players, because playerCountList starts at 2. For
					// example, row 2 gives 4 players. slotValues is resized to match, with the
					// host's slot at index 0.
					requiredPlayers = playerCountList.getSelectedIndex() + 2;
					slotValues = new int[requiredPlayers];
					slotValues[0] = selectedSlot;
					joinCount = 1;
					Packet p = new Packet( 3, NetworkWorker.instance.userId, 2 );
					p.writeString( NetworkWorker.instance.sessionToken );
					p.writeShort(102);
					p.writeByte( requiredPlayers );
					NetworkWorker.instance.enqueue( p );

					StartScreen.addLogLines( TextBundle.getString(63) );

					display.setCurrent(this);

				} else if ( s == mainMenu ) {

					menuItem = mainMenu.getString(mainMenu.getSelectedIndex());

					if ( menuItem.equals( TextBundle.getString(94) ) ) {
						showAbout();

					} else if ( menuItem.equals( TextBundle.getString(6) ) ) {

						display.setCurrent(settingsList);

					}
					else if (menuItem.equals(TextBundle.getString(134))) {
						sendAction(0);

					} else if (menuItem.equals(TextBundle.getString(100))) {
						showStats();

					} else if (menuItem.equals(TextBundle.getString(3))) {
						GameMidlet.quit();

					} else if (menuItem.equals(TextBundle.getString(116))) {

						Packet p = new Packet( 1, NetworkWorker.instance.userId, 4 );
						NetworkWorker.instance.enqueue( p );

						StartScreen.addLogLines( TextBundle.getString(117) );

						display.setCurrent(this);

						StartScreen.instance.nextAction = 4;

					} else if ( menuItem.equals( TextBundle.getString(92) ) ) {

						// Walks logLines from the end, so the newest line is shown at the top.
						List logList = new List(TextBundle.getString(93), Choice.IMPLICIT );

						for ( int i = StartScreen.logLines.size() - 1; i > -1  ; i-- ) {
							logList.append((String)StartScreen.logLines.elementAt(i), null);
						}

						logList.addCommand(backCommand);
						logList.setCommandListener(this);

						display.setCurrent( logList );

					} else if ( menuItem.equals(TextBundle.getString(35)) ) {

						Packet p = new Packet( 3, NetworkWorker.instance.userId, 10 );
						p.writeString(TextBundle.getString(37));
						NetworkWorker.instance.enqueue( p );
						display.setCurrent(this);

						StartScreen.addLogLines( TextBundle.getString(64) );

					} else if ( menuItem.equals( TextBundle.getString(33) ) ) {

						display.setCurrent(playerCountList);

					} else if ( menuItem.equals( TextBundle.getString(36) ) ) {

						NetworkWorker.instance.requestLogout();

						StartScreen.addLogLines( TextBundle.getString(75) );

						StartScreen.restartRequested = true;
						display.setCurrent(this);

					} else if ( menuItem.equals( TextBundle.getString(76) ) ) {
						display.setCurrent(nameForm);

					} else if ( menuItem.equals( TextBundle.getString(34) ) ) {
						StartScreen.instance.nextAction = 4;

						Packet p = new Packet( 3, NetworkWorker.instance.userId, 5 );

						p.writeByte(slotLimit);
						p.writeShort(102);

						NetworkWorker.instance.enqueue( p );
						display.setCurrent( this );
						StartScreen.addLogLines( TextBundle.getString(65) );
					}
				}
			}

		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Builds a new form on each call. The name and password fields hold at most 12 characters and
	 * the email field at most 100. Row 0 of the auto login choice means on, which matches how
	 * saveAccountCommand reads it.
	 */
	public Displayable buildAccountForm() {
		accountForm = new Form( TextBundle.getString(29) );

		nameField = new TextField( TextBundle.getString(23), playerName, 12, TextField.ANY);
		passwordField = new TextField( TextBundle.getString(24), playerPassword, 12, TextField.ANY);
		emailField = new TextField( TextBundle.getString(123), "", 100, TextField.EMAILADDR );
		accountForm.append(nameField);
		accountForm.append(passwordField);
		if ( emailEnabled ) accountForm.append(emailField);
		if ( savedSlot == 3 || cheatEnabled ) choiceCount = 4;
		String[] slots = new String[choiceCount];
		Image[] tanks = new Image[choiceCount];

		for ( int i = 0; i < slots.length ; i++ ) {
			slots[i] = " ";
			// tankImages must hold at least choiceCount images, 4 once choiceCount has been
			// raised.
			tanks[i] = StartScreen.instance.tankImages[i];
		}

		slotChoice = new ChoiceGroup( TextBundle.getString(54), ChoiceGroup.EXCLUSIVE, slots, tanks);
		slotChoice.setSelectedIndex(savedSlot, true);

		accountForm.append(slotChoice);

		String[] answers = new String[2];
		answers[0] = TextBundle.getString(51);
		answers[1] = TextBundle.getString(52);

		autoLoginChoice = new ChoiceGroup( TextBundle.getString(53), ChoiceGroup.EXCLUSIVE, answers, null);
		autoLoginChoice.setSelectedIndex((autoLogin) ? 0 : 1, true);
		accountForm.append(autoLoginChoice);
		if ( emailEnabled ) accountForm.append( TextBundle.getString(131) );
		accountForm.addCommand(saveAccountCommand);
		accountForm.addCommand(backCommand);
		accountForm.setCommandListener(this);

		return accountForm;
	}

	/**
	 * Drops every account form and field so commandAction can't read values from an old form. Both
	 * form builders and every game start call it.
	 */
	public void clearForms() {
		accountForm = newAccountForm = null;
		newSlotChoice = slotChoice = null;
		emailField = null;
		newAutoLoginChoice = autoLoginChoice = extraChoice = null;
		newNameField = newPasswordField = nameField = passwordField = null;
	}

	/**
	 * The same layout as buildAccountForm without the email field. It clears the old forms first,
	 * so nameField and the other account-form fields are null afterwards.
	 */
	public Displayable buildNewAccountForm() {

		clearForms();
		newAccountForm = new Form( TextBundle.getString(21) );
		newNameField = new TextField( TextBundle.getString(23), playerName, 12, TextField.ANY);
		newPasswordField = new TextField( TextBundle.getString(24), playerPassword, 12, TextField.ANY);
		if ( savedSlot == 3 || cheatEnabled ) choiceCount = 4;
		newAccountForm.append(newNameField);
		newAccountForm.append(newPasswordField);
		String[] slots = new String[choiceCount];
		Image[] tanks = new Image[choiceCount];

		for ( int i = 0; i < slots.length ; i++ ) {
			slots[i] = " ";
			tanks[i] = StartScreen.instance.tankImages[i];
		}

		newSlotChoice = new ChoiceGroup( TextBundle.getString(54), ChoiceGroup.EXCLUSIVE, slots, tanks);
		newSlotChoice.setSelectedIndex(savedSlot, true);

		newAccountForm.append(newSlotChoice);

		String[] answers = new String[2];
		answers[0] = TextBundle.getString(51);
		answers[1] = TextBundle.getString(52);

		newAutoLoginChoice = new ChoiceGroup( TextBundle.getString(53), ChoiceGroup.EXCLUSIVE, answers, null);
		newAutoLoginChoice.setSelectedIndex((autoLogin) ? 0 : 1, true);
		newAccountForm.append(newAutoLoginChoice);
		newAccountForm.append( TextBundle.getString(22) + "\n" );
		newAccountForm.setCommandListener(this);
		newAccountForm.addCommand(backCommand);
		newAccountForm.addCommand(createAccountCommand);

		return newAccountForm;
	}


	/**
	 * items[i] and ids[i] describe the same game; openGamesList pick handling relies on that
	 * order.
	 */
	public void showOpenGames( String[] items, int[] ids ) {
		openGameIds = ids;
		openGamesList = new List(TextBundle.getString(41), Choice.IMPLICIT, items, null);
		openGamesList.setCommandListener(this);
		openGamesList.addCommand(backCommand );
		display.setCurrent( openGamesList );

	}

	/**
	 * Inserts before the first sprite with an equal or higher layer. For example, layers [1, 3, 3,
	 * 5] with a new layer 3 become [1, 3(new), 3, 3, 5], so among equal layers the newest is
	 * painted first and ends up under the older ones.
	 */
	public void addSprite(Sprite newSprite) {
		for (int i=0; i<sprites.size(); i++) {
			if (newSprite.layer<= ((Sprite)sprites.elementAt(i)).layer) {
				sprites.insertElementAt(newSprite, i);
				return;
			}
		}

		sprites.addElement(newSprite);
	}

	/**
	 * Paints in list order, so higher layers cover lower ones. Invisible sprites are skipped but
	 * stay in the list.
	 */
	public void drawSprites( Graphics g, int offsetX, int offsetY )
	{
		for ( int i=0; i<sprites.size(); i++) {
			currentSprite = (Sprite)sprites.elementAt(i);
			if (currentSprite.visible) currentSprite.paint(g, offsetX, offsetY);
		}
	}

	public void paint(Graphics g) {

		if ( screen != null) screen.paint(g);

		g.setColor(0xFFFFFF);
	}

	public void keyPressed( int keyCode )
	{
		// Every key pressed at stage 1 is buffered. The loop clears the buffer at the first key
		// that is not 1 or 3, so only an unbroken run of those keys can reach position 15, the
		// sixteenth press.
		if ( screen.stage == 1 ) {

			keyBuffer.addElement(new Integer(keyCode));

			for ( int i = 0; i < keyBuffer.size(); i++ ) {

				int key = ((Integer)keyBuffer.elementAt(i)).intValue();

				if ( key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM3 ) {

					// A 1 at position 15 turns on the cheat flag once and saves it with the
					// account, which also makes the account forms offer four tanks. A 3 at
					// position 15 clears firstRun, so showWelcome never shows, and pauses the
					// network worker.
					if ( i == 15 && key == Canvas.KEY_NUM1 && !cheatEnabled ) {

						StartScreen.addLogLines("enabling cheat!!");
						cheatEnabled = true;
						loadOrSaveData(1);
						keyBuffer = new Vector();

					} else if ( i == 15 && key == Canvas.KEY_NUM3 ) {
						firstRun = false;
						StartScreen.addLogLines("macroids!!");
						keyBuffer = new Vector();
						NetworkWorker.instance.pauseWorker();
						display.setCurrent(this);
					}
				} else {
					keyBuffer = new Vector();
					break;
				}

			}
		}

		// Number keys and soft keys have fixed bits from 0x40 to 0x2000. Keys 2, 4, 5, 6 and 8
		// have no case, so they reach getGameAction and set a direction or fire bit only if the
		// device maps them to that action.
		switch( keyCode ) {

			case Canvas.KEY_NUM1:
				keyState|=0x100;
				break;

			case Canvas.KEY_NUM3:
				keyState|=0x200;
				break;

			case Canvas.KEY_NUM7:
				keyState|=0x400;
				break;

			case Canvas.KEY_NUM9:
				keyState|=0x800;
				break;

			case Canvas.KEY_STAR:
				keyState|=0x1000;
				break;

			case Canvas.KEY_NUM0:
				keyState|=0x2000;
				break;

			case KEY_SOFTKEY1:
				keyState|=0x40;
				break;

			case KEY_SOFTKEY2:
				keyState|=0x80;
				break;

			default:
				switch ( getGameAction(keyCode) ) {
					case UP:
						keyState|=0x2;
						break;

					case DOWN:
						keyState|=0x4;
						break;

					case LEFT:
						keyState|=0x8;
						break;

					case RIGHT:
						keyState|=0x10;
						break;

					case FIRE:
						keyState|=0x20;
						break;
				}
				break;
		}

		// Resetting idleFrames restarts the two-frame window in which run keeps prevKeyState.
		prevKeyState = keyState;
		idleFrames = 0;
	}

	/**
	 * Clears the same bit keyPressed set for each key.
	 */
	public void keyReleased( int keyCode ) {

		switch ( keyCode ) {

			case Canvas.KEY_NUM1:
				releaseKey(0x100);
				break;

			case Canvas.KEY_NUM3:
				releaseKey(0x200);
				break;

			case Canvas.KEY_NUM7:
				releaseKey(0x400);
				break;

			case Canvas.KEY_NUM9:
				releaseKey(0x800);
				break;

			case Canvas.KEY_STAR:
				releaseKey(0x1000);
				break;

			case Canvas.KEY_NUM0:
				releaseKey(0x2000);
				break;

			case KEY_SOFTKEY1:
				releaseKey(0x40);
				break;

			case KEY_SOFTKEY2:
				releaseKey(0x80);
				break;

			default:
				switch ( getGameAction(keyCode) ) {
					case UP:
						releaseKey(0x2);
						break;

					case DOWN:
						releaseKey(0x4);
						break;

					case LEFT:
						releaseKey(0x8);
						break;

					case RIGHT:
						releaseKey(0x10);
						break;

					case FIRE:
						releaseKey(0x20);
						break;
				}
				break;
		}
	}

	public void releaseKey( int keyVal) {
		keyState&=~keyVal;
	}

	/**
	 * The expiry store holds a single boolean. On first use it is seeded with false. When the
	 * store can't be read the game is treated as not expired.
	 */
	public boolean isExpired() {

		try {
			RecordStore rsFlag = RecordStore.openRecordStore("expiry", true);

			if ( rsFlag.getNumRecords() > 0 ) {

				byte[] b = rsFlag.getRecord(1);
	       		ByteArrayInputStream in = new ByteArrayInputStream(b);

				DataInputStream din = new DataInputStream(in);

				boolean expired = din.readBoolean();
				rsFlag.closeRecordStore();

				return expired;

			} else {
				writeExpiry(rsFlag, false);
				rsFlag.closeRecordStore();
			}

		} catch (Exception e) { e.printStackTrace(); }

		return false;
	}

	/**
	 * Writes the flag as a one-byte DataOutputStream boolean, adding record 1 to an empty store or
	 * replacing it otherwise. Message 28 calls it with true, so the flag holds across restarts.
	 */
	public boolean writeExpiry( RecordStore rsFlag, boolean expired ) {

		try {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dout  = new DataOutputStream( out );
			dout.writeBoolean( expired );

			byte[] byteRecord = out.toByteArray();

			if ( rsFlag.getNumRecords() == 0 ) {
				rsFlag.addRecord( byteRecord, 0, byteRecord.length);

			} else
				rsFlag.setRecord(1, byteRecord, 0, byteRecord.length);


		} catch ( Exception e ) { e.printStackTrace(); }

		return true;
	}

	/**
	 * Shows welcomeForm at most once per run, since the flag is cleared before the form is shown.
	 */
	public void showWelcome() {

		if ( firstRun ) {
			firstRun = false;

			display.setCurrent(welcomeForm);
		}
	}

	public void run() {
		while (true) {

			// A packet is taken only while the canvas is shown, no key is down and the network is
			// running, so messages wait behind open forms and held keys. At most one is handled
			// per frame.
			if ( isShown() && keyState == 0 && NetworkWorker.running ) {
				Packet network = NetworkWorker.instance.takeReceived();
				if ( network != null ) handleMessage( network );
			}

			// Captured after packet handling, so time spent in handleMessage is not counted in the
			// 50 ms frame.
			long startTime = System.currentTimeMillis();

			// Shows the welcome form after 120000 ms without a new worker cycle while the worker
			// is running and not paused.
			if ( NetworkWorker.running && !NetworkWorker.instance.paused && System.currentTimeMillis() - NetworkWorker.instance.lastCycleStart >= 120000 ) {
				showWelcome();
			}

			// Keys released while another screen covers the canvas never reach keyReleased, so the
			// bits are cleared here to keep any key from staying down.
			if ( !isShown() ) {
				keyState = 0;
				prevKeyState = 0;
			}

			if ( screen != null ) screen.update();

			idleFrames++;

			if ( idleFrames == 2 ) {
				prevKeyState = 0;
			}

			// Sleeps whatever is left of 50 ms. For example, an update that took 30 ms leaves a 20
			// ms sleep, and one that took 60 ms leaves no sleep at all.
			long msSleep = 50 - (System.currentTimeMillis() - startTime);

			if ( msSleep > 0 ) {
		  		try { Thread.sleep(msSleep); } catch (Exception e) { e.printStackTrace(); }
		  	}
		}
	}

	/**
	 * Shown when the server lists no open games. toGamesCommand leads to playerCountList and
	 * cancelCommand to mainMenu.
	 */
	public void showHelp() {
		Form help = new Form(TextBundle.getString(33));
		help.append( TextBundle.getString(40) );
		help.addCommand( toGamesCommand );
		help.addCommand( cancelCommand );
		help.setCommandListener( this );

		display.setCurrent( help );
	}

	public void handleMessage( Packet result )
	{
		try {

			// Every case reads fields in the exact order the server wrote them. An exception while
			// reading stops the message part way, prints the error, and keeps whatever was already
			// applied.
			switch ( result.readFlags() ) {
				case 1: {
					StartScreen.addLogLines( replaceFirst( TextBundle.getString(30), "%U", playerName ) );
					// Every packet sent after login carries this user id.
					NetworkWorker.instance.userId = result.readSerial();

					Packet p = new Packet(2, NetworkWorker.instance.userId, 3);
					p.writeInt(102);
					NetworkWorker.instance.enqueue( p );

				}
				break;

				case 2: {
					// A count followed by that many names. Picking a name opens replyBox addressed
					// to it.
					int count = result.readInt();

					onlineList = new List(TextBundle.getString(115), Choice.IMPLICIT);

					for ( int i = 0; i < count ; i++ ) {
						onlineList.append(result.readString(), null);
					}

					onlineList.setCommandListener(this);
					onlineList.addCommand( backCommand );
					display.setCurrent( onlineList );
					StartScreen.instance.nextAction =  0;

				}
				break;

				case 4: {	//invitation

					MusicPlayer.play(9, 1);

					joinRequestId = result.readInt();

					String opponent = result.readString();
					StartScreen.addLogLines(opponent + " " + TextBundle.getString(57));
					// The slot arrives as decimal text and is stored at index joinCount, the next
					// free player index, which acceptInviteCommand then moves past. For example,
					// with joinCount 1 it goes into slotValues[1].
					slotValues[joinCount] = Integer.parseInt(result.readString());

					inviteForm = new Form( TextBundle.getString(45) );

					inviteForm.append(replaceFirst(TextBundle.getString(44), "%U", opponent));

					inviteForm.addCommand( acceptInviteCommand );
					inviteForm.addCommand( declineInviteCommand );

					inviteForm.setCommandListener(this);

					display.setCurrent(inviteForm);

				}
				break;

				case 6: { //error
					String errMsg = result.readString();
					StartScreen.addLogLines( errMsg );
					StartScreen.instance.nextAction = 0;

					showAlert(TextBundle.getString(28), errMsg, mainMenu, AlertType.ERROR);
				}
				break;

				case 7:
					// lastAck is sent back in the accept, decline and start packets.
					NetworkWorker.instance.lastAck = result.readInt();

					showAlert(TextBundle.getString(31), TextBundle.getString(38), this, AlertType.CONFIRMATION);
					StartScreen.addLogLines( TextBundle.getString(38) );


					StartScreen.addLogLines("\n\n");
					StartScreen.addLogLines( TextBundle.getString(84) );
					StartScreen.addLogLines( TextBundle.getString(39) );
				break;

				case 8: {
					StartScreen.addLogLines( TextBundle.getString(56) );
					// A short count of games, then a name and an id for each. With none, the help
					// form is shown instead.
					int games = result.readShort();
					if ( games >= 1 ) {
						String[] listItems = new String[games];
						int[] ids = new int[games];

						for ( int i = 0; i < games; i++ ) {
							listItems[i] = result.readString();
							ids[i] = result.readInt();
						}
						showOpenGames( listItems, ids );
					} else {
						showHelp();
					}

					StartScreen.instance.nextAction = 0;
				}
				break;

				case 9: {
					StartScreen.instance.nextAction = 1;

					StartScreen.addLogLines( TextBundle.getString(62) );
					StartScreen.addLogLines( TextBundle.getString(61) );

				}
				break;

				case 11: {

					clearForms();
					StartScreen.instance.nextAction = 3;
					NetworkWorker.instance.pauseWorker();
					StartScreen.addLogLines( TextBundle.getString(55) );

					// The order is fixed: seed, five bytes, numSlots player entries, the fuel
					// rules, spawns, health, damage list, effects, crate amounts, scores, and turn
					// limit in seconds.
					long seed = result.readLong();

					// humanIndex, firstTurn, mapIndex, gameType and numSlots are read in this
					// order and passed to LoadingScreen in a different order, shown below.
					int
						humanIndex = result.readByte(),
						firstTurn = result.readByte(),
						mapIndex = result.readByte(),
						gameType = result.readByte(),
						numSlots = result.readByte();

					playerNames = new String[numSlots];
					slotValues = new int[numSlots];
					playerIds = new int[numSlots];

					for ( int i = 0; i < numSlots; i++ ) {
						playerNames[i] = result.readString();
						slotValues[i] = result.readByte();
						playerIds[i] = result.readInt();
					}

					// Each list starts with a byte length followed by that many shorts, so the
					// server sets the sizes of fuelRules and damageByType.
					TankBattleScreen.fuelRules = new int[result.readByte()];
					for ( int i = 0; i < TankBattleScreen.fuelRules.length; i++ ) TankBattleScreen.fuelRules[i] = result.readShort();

					TankBattleScreen.initialSpawns = result.readByte();
					TankBattleScreen.startHealth = result.readShort();

					Missile.damageByType = new int[result.readByte()];
					for ( int i = 0; i < Missile.damageByType.length; i++ ) Missile.damageByType[i] = result.readShort();

					TankBattleScreen.maxEffects = result.readByte();
					Effect.fuelAmount = result.readShort();
					Effect.healAmount = result.readShort();
					TankBattleScreen.tankScores = new int[numSlots];

					for ( int i = 0; i < numSlots; i++ ) TankBattleScreen.tankScores[i] = result.readInt();

					// Sent in seconds and kept in milliseconds, so 60 becomes 60000.
					TankBattleScreen.turnLimitMs = result.readShort() * 1000;

					screen.resetLists();
					screen = new LoadingScreen(mapIndex, numSlots, seed, gameType, firstTurn, humanIndex );

				}
				break;

				case 12: {
					int actionType = result.readByte();

					// Actions are dropped when no battle exists or its state is 1, which
					// yesCommand sets.
					if ( TankBattleScreen.instance!= null && TankBattleScreen.instance.state != 1) {
						switch ( actionType ) {

							case 51:
							{
								int worm = TankBattleScreen.instance.indexOfPlayer( result.readInt() );
								Worm player = (Worm)TankBattleScreen.instance.players.elementAt( worm );
								player.needsSetup = true;
								// The packet itself is handed to the player with the rest of its
								// fields unread, so the worm reads them later. This case must not
								// read any further from result.
								player.plan = result;
							}
							break;

							case 52:
							{
								int worm = TankBattleScreen.instance.indexOfPlayer( result.readInt() );
								Worm tank = (Worm)TankBattleScreen.instance.players.elementAt( worm );
								messageForm = new Form( replaceFirst(TextBundle.getString(74), "%U", tank.label) );
								String message = result.readString();
								messageForm.append(message);
								messageForm.addCommand(backCommand);
								messageForm.setCommandListener(this);
								display.setCurrent(messageForm);
							}
							break;

							case 56:
							{
								int worm = TankBattleScreen.instance.indexOfPlayer( result.readInt() );

								Worm player = (Worm)TankBattleScreen.instance.players.elementAt( worm );
								// The player is marked dead and the battle is unpaused with
								// submitReady set, so play goes on after the alert.
								player.alive = false;

								showAlert(TextBundle.getString(82), TextBundle.replacePlaceholder(TextBundle.getString(81), "%U", player.label), this, AlertType.INFO);
								TankBattleScreen.paused = false;
								TankBattleScreen.instance.submitReady = true;
							}
							break;

							case 59:
								TankBattleScreen.instance.startRound();
								break;

							case 61:
								TankBattleScreen.instance.startRound();
								break;

							case 62:
								TankBattleScreen.instance.showResults();
								break;
						}
					}
				}
				break;

				case 14: {

					String errMsg = result.readString();


					int resultType = 0;

					// The trailing short may be missing. A failed read leaves resultType at 0,
					// which shows the error and a rebuilt new-account form; 1 opens newPlayerForm
					// to confirm the account.
					try {
						resultType = result.readShort();
					} catch (Exception e) {}

					if ( resultType == 1 )
						display.setCurrent( newPlayerForm );
					else
						showAlert(TextBundle.getString(28), errMsg, buildNewAccountForm(), AlertType.ERROR);

					StartScreen.addLogLines( errMsg );
					StartScreen.instance.nextAction = 0;
				}
				break;

				case 17:
					// After this message, packets that carry lastAck send -2.
					NetworkWorker.instance.lastAck = -2;
					showAlert(TextBundle.getString(86), TextBundle.getString(85), this, AlertType.CONFIRMATION);
					StartScreen.addLogLines( TextBundle.getString(85) );
					StartScreen.instance.nextAction = 0;
				break;

				case 20: {
					NetworkWorker.instance.lastAck = result.readInt();
					// The short is read and thrown away so the fields are consumed in order.
					result.readShort();
				}
				break;

				case 23: {
					String errMsg = result.readString();
					showAlert(TextBundle.getString(28), errMsg, buildAccountForm(), AlertType.ERROR);
					StartScreen.addLogLines( errMsg );
					StartScreen.instance.nextAction = 0;
				}
				break;

				case 24: {

					StartScreen.instance.nextAction = 0;

					// Sets the range of playerCountList, the spawn chance, a list of log messages
					// and then an open-games list in the same layout as message 8.
					playerLimit  = result.readByte();
					TankBattleScreen.spawnChance = result.readByte();

					int messages = result.readByte();

					for ( int i = 0; i < messages; i++ )
						StartScreen.addLogLines( result.readString());

					playerCountList = new List( TextBundle.getString(46), Choice.IMPLICIT );

					for ( int i = 2 ; i < playerLimit + 1; i++ )
						playerCountList.append( i + " " + TextBundle.getString(50), null );

					playerCountList.addCommand(backCommand);
					playerCountList.setCommandListener(this);

					int games = result.readShort();

					if ( games >= 1 ) {
						String[] listItems = new String[games];
						int[] ids = new int[games];

						for ( int i = 0; i < games; i++ ) {
							listItems[i] = result.readString();
							ids[i] = result.readInt();
						}
						showOpenGames( listItems, ids );
					} else {
						showHelp();
					}

					StartScreen.instance.nextAction = 0;
				}
				break;

				case 25: {
					StartScreen.instance.nextAction = 0;
					StartScreen.addLogLines("Game was busy");
					showAlert(TextBundle.getString(28), "Game owner busy, try again soon.", mainMenu, AlertType.ERROR);

					StartScreen.instance.nextAction = 0;
				}
				break;

				case 26: {
						// Replaces the worker's own poll interval, not the static pollIntervalMs
						// of this class.
						NetworkWorker.instance.pollIntervalMs = result.readInt();

						StartScreen.addLogLines("New polltime: " + NetworkWorker.instance.pollIntervalMs);
					}
					break;

				case 27: {
						StartScreen.instance.nextAction = 0;
						messageForm = new Form(result.readString());

						String message = result.readString();
						messageForm.append(message);
						messageForm.addCommand(backCommand);
						messageForm.setCommandListener(this);
						display.setCurrent(messageForm);
					}
					break;

				case 28: { //expiry

					// Makes isExpired return true on every later start, so the game opens on
					// expiryForm from then on.
					writeExpiry( RecordStore.openRecordStore("expiry", true), true );
					display.setCurrent(expiryForm);

				}
				break;

				case 29: { //message with sender
					// The sender becomes selectedName, so replyCommand on this form answers that
					// player.
					selectedName = result.readString();
					detailForm = new Form(replaceFirst(TextBundle.getString(74), "%U", selectedName));
					String message = result.readString();
					detailForm.append(message);
					detailForm.addCommand(backCommand);
					detailForm.addCommand(replyCommand);
					detailForm.setCommandListener(this);
					display.setCurrent(detailForm);
				}
				break;

				case 31: {
					int numPlayers = result.readByte();
					System.out.println("numPlayers: " + numPlayers);


					playersList = new List( TextBundle.getString(134), Choice.IMPLICIT );

					for ( int i = 0; i < numPlayers; i++ ) {
						// Java evaluates the concatenation from left to right, so the name is read
						// before the number. The rows read "1. name (number)".
						playersList.append( (i+1) + ". " + result.readString() + " (" + result.readInt() + ")", null);
					}

					playersList.setCommandListener(this);
					playersList.addCommand( backCommand );
					display.setCurrent( playersList );

					StartScreen.instance.nextAction = 0;
				}
				break;

			} //end switch

		} catch ( Exception e ) { e.printStackTrace(); }
	}

	/**
	 * Splits text into rows no wider than maxWidth in chatFont. A newline ends a row and is
	 * dropped. For example, "ab cd" with room only for "ab" gives "ab" and then "cd": the row "ab
	 * cd" is too wide, so pos goes back to the earlier break at 3. The text must not be empty,
	 * because findBreak reads charAt at the start position.
	 */
	static
	public String[] wrapText( String text, int maxWidth, Font chatFont ) {
		Vector rows = new Vector();
		int lineStart = 0, len = text.length();
		String row = null;

		do {
			int pos = lineStart;
			int paraIndex = text.indexOf('\n', pos);

			do {
				int prev = pos;
				String prevRow = row;
				pos = findBreak(text, pos);

				// A newline before the next break ends the row at the newline.
				if ( paraIndex > -1 && paraIndex < pos ) pos = paraIndex;

				row = text.substring(lineStart, pos).trim();

				if (chatFont.stringWidth(row) > maxWidth) {
					// a single word wider than the line is cut at the widest prefix that fits
					if (prev == lineStart) {
						for (int i=row.length()-1; i>0; i--) {
							String test = row.substring(0, i);

							if (chatFont.stringWidth(test)<=maxWidth) {
								pos = prev + i;
								row = test;
								break;
							}
						}

						break;
					}

					// The new word made the row too wide, so the row goes back to the last break
					// that fitted and the word starts the next row.
					pos = prev;
					row = prevRow;
					break;
				}

				// Steps past the newline so the next row doesn't begin with it.
				if ( pos == paraIndex ) {
					pos++;
					break;
				}

			} while ( pos < len );

			rows.addElement( row );
			lineStart = pos;

		} while ( lineStart < len );

		String[] wrappedLines = new String[rows.size()];
		rows.copyInto(wrappedLines);

		return wrappedLines;
	}

	/**
	 * Returns the next place a row may end. After a wide character the break comes right after it.
	 * Otherwise it is just past the next space, or the end of the text when there is none, but
	 * never after a wide character that comes before that point.
	 */
	static
	private int findBreak(String str, int startFrom) {
		char cp = str.charAt(startFrom);
		int len = str.length(), foundAt = 0;

		if ( isWideChar(cp) ) {
			return startFrom + 1;
		}

		// A space at index 0, which can only be found when startFrom is 0, is passed over by
		// moving startFrom forward.
		while(true) {
			foundAt = str.indexOf(' ', startFrom);
			if (foundAt!= 0) break;
			startFrom++;
		}

		if (foundAt==-1) foundAt = len;
		else foundAt++;

		for ( int prev = startFrom + 1; prev < foundAt; prev++ ) {
			cp = str.charAt(prev);

			if ( isWideChar(cp) ) {
				return prev;
			}
		}

		return foundAt;
	}

	/**
	 * Called when the canvas is hidden. Covering it with the alert from showAlert doesn't pause
	 * the battle; any other screen does, until commandAction clears the pause.
	 */
	public void hideNotify() {

		if ( display.getCurrent() != alert ) {
			TankBattleScreen.paused = true;
		}
	}

	/**
	 * True for about the Unicode ranges of CJK ideographs, kana and Hangul letters below the
	 * Hangul syllables, CJK compatibility ideographs, and fullwidth forms. Text in these ranges
	 * may break between any two characters.
	 */
	static
	private boolean isWideChar(int c) {

		if((c>=0x2e80 && c<0xac00)
				|| (c>=0xf900 && c<0xfb00)
				|| (c>=0xff00 && c<0xffe0)) {
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Multiplies two values scaled by 1024 and keeps the result scaled by 1024. Each value loses
	 * its low 5 bits first. For example, 512 * 512 (0.5 * 0.5) gives 16 * 16 = 256, which is 0.25.
	 */
	static
	public int scaledProduct( int a, int b ) {
			return  ( a >> 5 ) * (b >> 5);
	}

	/**
	 * Divides a by the whole part of b when b is scaled by 1024. For example, a = 5000 and b =
	 * 2048 give 5000 / 2 = 2500. When b >> 10 is 0, as for any b from 0 to 1023, a comes back
	 * unchanged.
	 */
	static
	public int divideScaled( int a, int b ) {

		if ( ( b >> 10 ) == 0) return a;

		return a / ( b >> 10 );
	}

	// cosine of 0..90 degrees, scaled by 1024
	public static final int cosTable[] = {

		1024,// 0 degrees
		1024,// 1 degrees
		1023,// 2 degrees
		1023,// 3 degrees
		1022,// 4 degrees
		1020,// 5 degrees
		1018,// 6 degrees
		1016,// 7 degrees
		1014,// 8 degrees
		1011,// 9 degrees

		1008,// 10 degrees
		1005,// 11 degrees
		1002,// 12 degrees
		998,// 13 degrees
		994,// 14 degrees
		989,// 15 degrees
		984,// 16 degrees
		979,// 17 degrees
		974,// 18 degrees
		968,// 19 degrees

		962,// 20 degrees
		956,// 21 degrees
		949,// 22 degrees
		943,// 23 degrees
		935,// 24 degrees
		928,// 25 degrees
		920,// 26 degrees
		912,// 27 degrees
		904,// 28 degrees
		896,// 29 degrees

		887,// 30 degrees
		878,// 31 degrees
		868,// 32 degrees
		859,// 33 degrees
		849,// 34 degrees
		839,// 35 degrees
		828,// 36 degrees
		818,// 37 degrees
		807,// 38 degrees
		796,// 39 degrees

		784,// 40 degrees
		773,// 41 degrees
		761,// 42 degrees
		749,// 43 degrees
		737,// 44 degrees
		724,// 45 degrees
		711,// 46 degrees
		698,// 47 degrees
		685,// 48 degrees
		672,// 49 degrees

		658,// 50 degrees
		644,// 51 degrees
		630,// 52 degrees
		616,// 53 degrees
		602,// 54 degrees
		587,// 55 degrees
		573,// 56 degrees
		558,// 57 degrees
		543,// 58 degrees
		527,// 59 degrees

		512,// 60 degrees
		496,// 61 degrees
		481,// 62 degrees
		465,// 63 degrees
		449,// 64 degrees
		433,// 65 degrees
		416,// 66 degrees
		400,// 67 degrees
		384,// 68 degrees
		367,// 69 degrees

		350,// 70 degrees
		333,// 71 degrees
		316,// 72 degrees
		299,// 73 degrees
		282,// 74 degrees
		265,// 75 degrees
		248,// 76 degrees
		230,// 77 degrees
		213,// 78 degrees
		195,// 79 degrees

		178,// 80 degrees
		160,// 81 degrees
		143,// 82 degrees
		125,// 83 degrees
		107,// 84 degrees
		89,// 85 degrees
		71,// 86 degrees
		54,// 87 degrees
		36,// 88 degrees
		18,// 89 degrees

		0,// 90 degrees
	};

	/**
	 * Returns sine scaled by 1024 for deg of 0 and up, using the cosine table through sin(x) =
	 * cos(90 - x) and sin(x) = cos(x - 90). For example, sin(30) reads cosTable[60] = 512 (0.5),
	 * and sin(120) reads cosTable[30] = 887 (about 0.866).
	 */
	public static int sin(int deg) {
		// Brings whole turns back into range, so sin(360) reads cosTable[90] = 0. The remainder
		// keeps the sign of deg, so a negative deg would give a negative index.
		deg%=360;

		if ( deg < 180 ) {
			// At exactly 90 the else branch reads cosTable[0] = 1024.
			if ( deg > 90 )
				return cosTable[deg-90];
			else
				return cosTable[90-deg];
		} else {
			// From 180 to 359 the result is the negated sine of deg - 180. For example, sin(210)
			// reads -cosTable[60] = -512.
			if ( deg-180 > 90 )
				return -cosTable[deg-270];
			else
				return -cosTable[90-(deg-180)];
		}

	} //sin

	/**
	 * Returns cosine scaled by 1024, folding each quadrant onto the 0..90 table. For example,
	 * cos(60) = cosTable[60] = 512, and cos(120) = -cosTable[60] = -512.
	 */
	public static int cos(int deg) {
		// Same folding as in sin. For example, cos(450) becomes 90 and reads cosTable[90] = 0.
		deg%=360;
		if ( deg < 180 ) {
			if ( deg > 90 )
				return -cosTable[180-deg];
			else
				return cosTable[deg];
		} else {
			// For 271..359, 180 - (deg - 180) equals 360 - deg, which stays in 1..89. For example,
			// cos(300) reads cosTable[60] = 512.
			if ( deg-180 > 90 )
				return cosTable[180-(deg-180)];
			else
				return -cosTable[deg-180];
		}

	} //cos
}
