/*
 * Plays the game as a user would, one scenario per test. Each test starts from a wiped record
 * store, presses keys or taps through Game, and asserts on the GameScreen statics that Game reads
 * by reflection. The helpers cover common routes: play and startLevel reach screen 5, openOptions
 * screen 3 and leaveGame screen 1, while place and settle lay pieces on exact cells and let their
 * status catch up. The screen numbers checked are 1 main menu, 2 level grid, 3 options, 5 a game
 * and 7 exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** What a player does, one test each, through the running MIDlet (MicroEmulator's default 176x220 device). */
public class PlayTest {

	@Before
	public void startFresh() throws Exception {
		Game.start(true);
	}

	static void waitScreen(final int screen) throws Exception {
		Game.waitFor("screen " + screen, new Game.Check() {
			public boolean ok() throws Exception { return Game.i("screenState") == screen && Game.i("loadingPhase") == 0; }
		});
	}

	static void play() throws Exception {
		// FIRE on main menu selection 0, the one shown at start, begins a game.
		Game.key(Game.FIRE);
		waitScreen(5);
	}

	static void startLevel(final int level) throws Exception {
		Game.serially(new Runnable() { public void run() {
			try { Game.call(Game.screen(), "startLevel", new Class[] { int.class, boolean.class }, new Object[] { level, true }); }
			catch (Exception e) { throw new RuntimeException(e); }
		} });
		waitScreen(5);
	}

	/** From the main menu, opens the options. */
	static void openOptions() throws Exception {
		// Two LEFTs from selection 0 wrap to 3 and then reach 2, the options entry.
		Game.key(Game.LEFT);
		Game.key(Game.LEFT);
		Game.key(Game.FIRE);
		waitScreen(3);
	}

	/** From a game, leaves through the pause menu to the main menu. */
	static void leaveGame() throws Exception {
		// '0' opens the pause menu at its first entry; LEFT wraps to the last, which goes to the
		// main menu.
		Game.key('0');
		Game.key(Game.LEFT);
		Game.key(Game.FIRE);
		waitScreen(1);
	}

	static Object piece(int p) throws Exception {
		return Array.get(Game.get("pieces"), p);
	}

	/** Lays piece p unmirrored in orientation o with its top-left corner on cell (cx, cy) of the level. */
	static void place(final int p, final int o, final int cx, final int cy) throws Exception {
		Game.serially(new Runnable() { public void run() {
			try {
				Object piece = piece(p);
				Object shape = Array.get(Game.of(Game.of(piece, "shapes"), "orientations"), o);
				// posX and posY hold the centre, half the shape's pixel size past the corner. With
				// zoom 8, levelX 10 and a 24-pixel-wide shape, cell 6 gives posX 10 + 48 + 12 =
				// 70.
				int zoom = Game.i("zoom");
				set(piece, "rotation", o);
				piece.getClass().getField("mirrored").setBoolean(piece, false);
				set(piece, "offsetX", 0);
				set(piece, "offsetY", 0);
				set(piece, "posX", Game.i("levelX") + cx * zoom + (((Integer) Game.of(shape, "pixelWidth")) >> 1));
				set(piece, "posY", Game.i("levelY") + cy * zoom + (((Integer) Game.of(shape, "pixelHeight")) >> 1));
			} catch (Exception e) { throw new RuntimeException(e); }
		} });
	}

	static void set(Object o, String name, int value) throws Exception {
		o.getClass().getField(name).setInt(o, value);
	}

	/** Waits for two whole settle passes, so that each piece's status is up to date. */
	static void settle() throws Exception {
		Thread.sleep(400);
	}

	@Test
	public void startLoadsToTheMainMenu() throws Exception {
		assertEquals(1, Game.i("screenState"));
		assertNotNull(Game.get("font"));
		assertNotNull(Game.get("highlightFont"));
		assertEquals("PLAY", Array.get(Game.get("strings"), 23));
		for (int p = 0; p != 7; p++) assertNotNull(piece(p));
		for (int r = 0; r != 5; r++) assertNotNull(Array.get(Game.get("rotations"), r));
		assertNotNull(Game.get("music"));
	}

	@Test
	public void mainMenuMovesWrapsAndOpens() throws Exception {
		// Selection starts at 0 and wraps both ways across four entries. One RIGHT after coming
		// back from the options reaches the grid, so the selection is back at 0 by then.
		Game.key(Game.LEFT);
		assertEquals(3, Game.i("mainMenuSelection"));
		Game.key(Game.RIGHT);
		assertEquals(0, Game.i("mainMenuSelection"));
		Game.key(Game.RIGHT);
		Game.key(Game.RIGHT);
		assertEquals(2, Game.i("mainMenuSelection"));
		Game.key(Game.FIRE);
		waitScreen(3);
		Game.key(Game.UP);
		Game.key(Game.FIRE);
		waitScreen(1);
		Game.key(Game.RIGHT);
		Game.key(Game.FIRE);
		waitScreen(2);
	}

	@Test
	public void levelGridPagesWrapAndCellsStartLevels() throws Exception {
		Game.key(Game.RIGHT);
		Game.key(Game.FIRE);
		waitScreen(2);
		// The grid opens on selection 1, the next-page control, while 0 turns back. LEFT and FIRE
		// wrap from page 0 to the last page, and RIGHT and FIRE wrap from the last page to 0.
		assertEquals(1, Game.i("gridSelection"));
		int last = Game.i("lastGridPage");
		Game.key(Game.LEFT);
		Game.key(Game.FIRE);
		assertEquals(last, Game.i("gridPage"));
		Game.key(Game.RIGHT);
		Game.key(Game.FIRE);
		assertEquals(0, Game.i("gridPage"));
		Game.key(Game.FIRE);
		assertEquals(1, Game.i("gridPage"));
		// cell 4 + 4 of page 1 is level levelsPerPage + 4
		for (int n = 0; n != 7; n++) Game.key(Game.RIGHT);
		Game.key(Game.FIRE);
		waitScreen(5);
		assertEquals(Game.i("levelsPerPage") + 4, Game.i("currentLevel"));
		Game.key('0');
		Game.key(Game.LEFT);
		Game.key(Game.LEFT);
		Game.key(Game.FIRE);
		waitScreen(2);
		Game.key(Game.RIGHT);
		Game.key(Game.FIRE);
		waitScreen(5);
		assertTrue(Game.i("currentLevel") < ((boolean[]) Game.get("solvedLevels")).length);
	}

	@Test
	public void playMovesRotatesMirrorsAndSelectsPieces() throws Exception {
		play();
		int zoom = Game.i("zoom");
		int x = Game.pieceInt(0, "posX"), y = Game.pieceInt(0, "posY");
		Game.key(Game.RIGHT);
		assertEquals(x + zoom, Game.pieceInt(0, "posX"));
		Game.key('8');
		assertEquals(y + zoom, Game.pieceInt(0, "posY"));
		int r = Game.pieceInt(0, "rotation");
		Game.key('3');
		// Rotation runs over eight steps: '3' adds one and '1' subtracts one, modulo 8, so from 0
		// a '3' and two '1's give 7.
		assertEquals((r + 1) & 7, Game.pieceInt(0, "rotation"));
		Game.key('1');
		Game.key('1');
		assertEquals((r + 7) & 7, Game.pieceInt(0, "rotation"));
		Game.key('5');
		assertTrue(((Boolean) Game.of(piece(0), "mirrored")).booleanValue());
		// Mirroring also reflects the rotation: 3 becomes (8 - 3) & 7 = 5, while 0 stays 0.
		assertEquals((8 - ((r + 7) & 7)) & 7, Game.pieceInt(0, "rotation"));
		Game.key('9');
		// '9' selects the next piece and '7' the previous, wrapping from 0 to 6.
		assertEquals(1, Game.i("selectedPiece"));
		Game.key('7');
		Game.key('7');
		assertEquals(6, Game.i("selectedPiece"));

		// status: 0 inside the level and apart, bit 1 overlapping, bit 2 outside
		startLevel(25);
		// Level 25 has a known solution, shown in the next test, and this is piece 0's place in
		// it.
		place(0, 1, 6, 3);
		settle();
		assertEquals(0, Game.pieceInt(0, "status"));
		place(1, 7, 6, 3);
		settle();
		assertEquals(1, Game.pieceInt(0, "status") & 1);
		assertEquals(1, Game.pieceInt(1, "status") & 1);
		// Piece 1 moved to its solution cell ends the overlap, and piece 0 at (3, 10) is outside
		// the level without overlapping anything.
		place(1, 7, 9, 0);
		place(0, 1, 3, 10);
		settle();
		assertEquals(2, Game.pieceInt(0, "status"));
		assertEquals(0, Game.pieceInt(1, "status"));
	}

	@Test
	public void solvingALevelMarksItAndOffersTheNext() throws Exception {
		startLevel(25);
		int[][] solution = { { 1, 6, 3 }, { 7, 9, 0 }, { 1, 3, 6 }, { 4, 6, 6 }, { 0, 0, 9 }, { 5, 0, 0 }, { 3, 0, 0 } };
		for (int p = 0; p != 7; p++) place(p, solution[p][0], solution[p][1], solution[p][2]);
		Game.waitFor("solve", new Game.Check() { public boolean ok() throws Exception { return Game.b("levelSolved"); } });
		assertTrue(((boolean[]) Game.get("solvedLevels"))[25]);
		// FIRE after solving opens the solved menu, and FIRE on that menu starts level 26
		// unsolved.
		Game.key(Game.FIRE);
		assertTrue(Game.b("solvedMenuOpen"));
		Game.key(Game.FIRE);
		waitScreen(5);
		assertEquals(26, Game.i("currentLevel"));
		assertFalse(Game.b("levelSolved"));
	}

	@Test
	public void pauseMenuResumesRestartsAndLeaves() throws Exception {
		play();
		int x = Game.pieceInt(0, "posX");
		Game.key(Game.RIGHT);
		// Resume closes the menu; the second entry restarts, putting piece 0 back where the level
		// began.
		Game.key('0');
		assertTrue(Game.b("pauseMenuOpen"));
		Game.key(Game.FIRE);
		assertFalse(Game.b("pauseMenuOpen"));
		Game.key('0');
		Game.key(Game.RIGHT);
		Game.key(Game.FIRE);
		assertFalse(Game.b("pauseMenuOpen"));
		assertEquals(x, Game.pieceInt(0, "posX"));
		Game.key('0');
		Game.key(Game.RIGHT);
		Game.key(Game.RIGHT);
		Game.key(Game.FIRE);
		waitScreen(2);
		Game.key(Game.RIGHT);
		Game.key(Game.RIGHT);
		Game.key(Game.FIRE);
		waitScreen(5);
		leaveGame();
	}

	@Test
	public void optionsChangeEverySetting() throws Exception {
		openOptions();
		int zoom = Game.i("zoom"), min = Game.i("minZoom"), max = Game.i("maxZoom");
		// Zoom takes four values, minZoom to maxZoom, and wraps both ways.
		assertEquals(min + 3, max);
		for (int z = zoom + 1; z <= max; z++) {
			Game.key(Game.RIGHT);
			assertEquals(z, Game.i("zoom"));
		}
		Game.key(Game.RIGHT);
		assertEquals(min, Game.i("zoom"));
		Game.key(Game.LEFT);
		assertEquals(max, Game.i("zoom"));

		Game.key(Game.DOWN);
		// Difficulty starts at 3. RIGHT wraps it to 0 and turns filledSilhouette off, and LEFT
		// restores 3 and the filled silhouette.
		Game.key(Game.RIGHT);
		assertEquals(0, Game.i("difficulty"));
		assertFalse(Game.b("filledSilhouette"));
		Game.key(Game.LEFT);
		assertEquals(3, Game.i("difficulty"));
		assertTrue(Game.b("filledSilhouette"));

		Game.key(Game.DOWN);
		// FIRE steps paletteIndex 1, 2, 3, 4 and back to 0, so there are five palettes.
		for (int n = 1; n != 6; n++) {
			Game.key(Game.FIRE);
			assertEquals(n % 5, Game.i("paletteIndex"));
		}

		Game.key(Game.DOWN);
		// This row toggles the back buffer: the first FIRE creates it, the second drops it.
		Game.key(Game.FIRE);
		assertNotNull(Game.get("backBuffer"));
		Game.key(Game.FIRE);
		assertNull(Game.get("backBuffer"));

		Game.key(Game.DOWN);
		Object music = Game.get("music");
		// Switching sound on again must make a new music player and not reuse the one that
		// switching off closed.
		Game.key(Game.FIRE);
		assertFalse(Game.b("soundOn"));
		Game.key(Game.FIRE);
		assertTrue(Game.b("soundOn"));
		assertNotSame(music, Game.get("music"));

		Game.key(Game.DOWN);
		Game.key(Game.FIRE);
		waitScreen(1);
	}

	@Test
	public void aTexturedGameAfterAPlainOneHasItsBackgroundTile() throws Exception {
		for (int n = 0; n != 2; n++) {
			if (n == 1) leaveGame();
			openOptions();
			Game.key(Game.DOWN);
			// Pass 0 sets difficulty 0 and pass 1 sets difficulty 3, and each then starts a game;
			// the tile must exist in the second game after the first.
			Game.key(n == 0 ? Game.RIGHT : Game.LEFT);
			assertEquals(n * 3, Game.i("difficulty"));
			for (int row = 0; row != 4; row++) Game.key(Game.DOWN);
			Game.key(Game.FIRE);
			waitScreen(1);
			play();
		}
		assertNotNull(Game.get("backgroundTile"));
	}

	@Test
	public void anotherScreenHidesTheGameUntilItIsShownAgain() throws Exception {
		play();
		final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		final Displayable game = (Displayable) Game.screen();
		// Showing a Form hides the canvas; the input timer must then be paused, with its startTime
		// unchanged over 300 ms.
		Game.serially(new Runnable() { public void run() { display.setCurrent(new Form("")); } });
		Thread.sleep(300);
		Object timer = Game.get("inputTimer");
		long start = ((Long) Game.of(timer, "startTime")).longValue();
		Thread.sleep(300);
		assertEquals(start, ((Long) Game.of(timer, "startTime")).longValue());
		assertTrue(((Boolean) Game.of(timer, "paused")).booleanValue());
		Game.serially(new Runnable() { public void run() { display.setCurrent(game); } });
		Game.waitFor("the game shown again", new Game.Check() { public boolean ok() throws Exception { return !Game.b("hidden"); } });
		assertFalse(((Boolean) Game.of(timer, "paused")).booleanValue());
	}

	@Test
	public void progressIsSavedAndRestoredAcrossARestart() throws Exception {
		play();
		Game.key(Game.RIGHT);
		final int x = Game.pieceInt(0, "posX");
		// Progress and settings are changed on the event thread. start(false) keeps the record
		// store, so the new instance must read them back.
		Game.serially(new Runnable() { public void run() {
			try {
				((boolean[]) Game.get("solvedLevels"))[7] = true;
				Game.set("paletteIndex", 2);
				Game.set("difficulty", 1);
				Game.set("soundOn", Boolean.FALSE);
			} catch (Exception e) { throw new RuntimeException(e); }
		} });
		Game.start(false);
		assertTrue(((boolean[]) Game.get("solvedLevels"))[7]);
		assertEquals(2, Game.i("paletteIndex"));
		assertEquals(1, Game.i("difficulty"));
		assertFalse(Game.b("plainBackground") && Game.b("highDetail"));
		// sound off leaves the players made at start-up closed, as switching it off does
		assertEquals(Player.CLOSED, ((Player) Game.get("music")).getState());
		assertEquals(Player.CLOSED, ((Player) Array.get(Game.get("soundEffects"), 2)).getState());
		assertEquals(x, Game.pieceInt(0, "posX"));
		play();
		assertEquals(x, Game.pieceInt(0, "posX"));

		// a short record resets everything to the defaults
		Game.serially(new Runnable() { public void run() {
			// Overwrites record 1 of the game's open store with the two bytes 1, 0.
			try { Game.call(Game.get("recordStore"), "setRecord", new Class[] { int.class, byte[].class, int.class, int.class }, new Object[] { 1, new byte[] { 1, 0 }, 0, 2 }); }
			catch (Exception e) { throw new RuntimeException(e); }
		} });
		// exiting is set before restarting. Afterwards no level is solved, palette is 0,
		// difficulty is 3 and there is no saved game.
		Game.set("exiting", Boolean.TRUE);
		Game.start(false);
		assertFalse(((boolean[]) Game.get("solvedLevels"))[7]);
		assertEquals(0, Game.i("paletteIndex"));
		assertEquals(3, Game.i("difficulty"));
		assertFalse(Game.b("hasSavedGame"));
	}

	@Test
	public void exitShowsTheExitScreenEndsAndSaves() throws Exception {
		Game.set("paletteIndex", 3);
		// LEFT from selection 0 wraps to 3, the exit entry. Screen 7 shows, the MIDlet ends, and
		// the next start finds palette 3 saved.
		Game.key(Game.LEFT);
		Game.key(Game.FIRE);
		assertEquals(7, Game.i("screenState"));
		final Object midlet = MIDletBridge.getCurrentMIDlet();
		Game.waitFor("the MIDlet to end", new Game.Check() { public boolean ok() { return MIDletBridge.getCurrentMIDlet() != midlet; } });
		Game.start(false);
		assertEquals(3, Game.i("paletteIndex"));
	}

	@Test
	public void anyKeyLeavesTheLowMemoryMessageForTheOptions() throws Exception {
		Game.set("screenState", -3);
		Game.key('7');
		assertEquals(3, Game.i("screenState"));
		assertEquals(0, Game.i("optionSelection"));
	}

	@Test
	public void starSkipsToTheNextLevel() throws Exception {
		play();
		Game.key(Game.STAR);
		waitScreen(5);
		assertEquals(1, Game.i("currentLevel"));
	}

	@Test
	public void touchSelectsActivatesPlacesAndScrolls() throws Exception {
		// the second icon of the menu row: first tap selects, second opens the level grid
		Game.tap(70, Game.i("titleY") + 40);
		assertEquals(1, Game.i("mainMenuSelection"));
		assertEquals(1, Game.i("screenState"));
		Game.tap(70, Game.i("titleY") + 40);
		waitScreen(2);
		// Tapped twice like the menu icon, at 5 pixels into the fifth 24-pixel column of the grid,
		// which starts level 0.
		Game.tap(Game.i("gridX") + 4 * 24 + 5, Game.i("gridY") + 5);
		Game.tap(Game.i("gridX") + 4 * 24 + 5, Game.i("gridY") + 5);
		waitScreen(5);
		assertEquals(0, Game.i("currentLevel"));
		int w = Game.i("screenWidth"), h = Game.i("screenHeight"), zoom = Game.i("zoom");

		// the place button, then a tap puts the selected piece's corner on the tapped cell
		Game.tap(w - 30, h - 30);
		assertTrue(Game.b("placeMode"));
		// Scroll is kept in cells, so a tap point maps to level pixels as scroll times zoom plus
		// the point, and the corner snaps down to a cell. Zoom 8 and scrollX 2 give 66, so the
		// corner lands on 64.
		int worldX = Game.i("scrollX") * zoom + 50, worldY = Game.i("scrollY") * zoom + 60;
		Game.tap(50, 60);
		assertEquals(worldX / zoom * zoom, RulesTest.corner(0, "posX", "offsetX", "pixelWidth"));
		assertEquals(worldY / zoom * zoom, RulesTest.corner(0, "posY", "offsetY", "pixelHeight"));
		Game.tap(w - 30, h - 30);
		assertFalse(Game.b("placeMode"));

		// a tap on piece 3 selects it; a tap on empty space scrolls
		int sx = Game.i("scrollX") * zoom;
		// Piece position plus offset is its centre, and subtracting the scroll gives piece 3's
		// point on the screen.
		Game.tap(Game.pieceInt(3, "posX") + Game.pieceInt(3, "offsetX") - sx, Game.pieceInt(3, "posY") + Game.pieceInt(3, "offsetY") - Game.i("scrollY") * zoom);
		assertEquals(3, Game.i("selectedPiece"));
		int scrollX = Game.i("scrollX"), scrollY = Game.i("scrollY");
		// Tapping empty space 4 cells right of and 20 cells above the screen centre scrolls by
		// those cells and keeps piece 3 selected.
		Game.tap(w / 2 + 4 * zoom, h / 2 - 20 * zoom);
		assertEquals(3, Game.i("selectedPiece"));
		assertEquals(scrollX + 4, Game.i("scrollX"));
		assertEquals(scrollY - 20, Game.i("scrollY"));
	}
}
