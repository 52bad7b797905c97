import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	static MainCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.startToLobby();
	}

	@Test
	public void startReachesTheLobby() {
		assertTrue(GameMidlet.limited);
		assertArrayEquals(new String[] {Phone.text(5), Phone.text(136), Phone.text(6), Phone.text(94),
				Phone.text(14), Phone.text(3)}, Phone.items(MainCanvas.lobbyList));
	}

	@Test
	public void aChangedSettingIsSavedAndReadBack() throws Exception {
		Phone.select(MainCanvas.lobbyList, Phone.text(6));
		Phone.shows(MainCanvas.settingsList);
		Phone.select(MainCanvas.settingsList, Phone.text(8));
		Phone.shows(MainCanvas.optionsList);
		Phone.select(MainCanvas.optionsList, Phone.text(11));
		Phone.shows(MainCanvas.settingsList);
		game.commandAction(MainCanvas.backCommand, MainCanvas.settingsList);
		Phone.shows(MainCanvas.lobbyList);

		RecordStore store = RecordStore.openRecordStore("a1", false);
		assertEquals(0x1F & ~2, store.getRecord(1)[0]);
		store.closeRecordStore();
		MainCanvas.optionFlags[1] = true;
		MainCanvas.loadOptions();
		assertFalse(MainCanvas.optionFlags[1]);
		assertFalse(MusicPlayer.allowTrackPlayback);
	}

	@Test
	public void aboutAndVersionOpenTheirForms() throws Exception {
		Phone.select(MainCanvas.lobbyList, Phone.text(94));
		game.commandAction(MainCanvas.backCommand, Phone.form(Phone.text(94)));
		Phone.shows(MainCanvas.lobbyList);
		Phone.select(MainCanvas.lobbyList, Phone.text(14));
		Form version = Phone.form(Phone.text(14));
		assertEquals("Version 1.0.0", ((StringItem) version.get(0)).getText());
		game.commandAction(MainCanvas.backCommand, version);
		Phone.shows(MainCanvas.lobbyList);
	}
}
