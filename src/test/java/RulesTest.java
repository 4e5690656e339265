/*
 * Checks single rules through reflective calls on the running game's classes: overlap codes,
 * orientations against their outlines, timer arithmetic, asset offsets, font measuring, zoom
 * changes and the last grid page. Each test that needs the MIDlet starts a fresh one itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;

import org.junit.Test;

/** The rules that play rests on. */
public class RulesTest {

	/**
	 * Each call goes to piece 0's checkOverlap, with each mask followed by its x, y, row width and
	 * a flag word.
	 */
	static int overlap(byte[] a, int ax, int ay, int wa, int fa, byte[] b, int bx, int by, int wb, int fb) throws Exception {
		Class i = int.class;
		return ((Integer) Game.call(PlayTest.piece(0), "checkOverlap", new Class[] { byte[].class, i, i, i, i, byte[].class, i, i, i, i },
				new Object[] { a, ax, ay, wa, fa, b, bx, by, wb, fb })).intValue();
	}

	@Test
	public void checkOverlapTellsApartCollisionIntersectAndInside() throws Exception {
		Game.start(true);
		byte[] ones2 = { 1, 1, 1, 1 }, ones4 = new byte[16], empty4 = new byte[16];
		java.util.Arrays.fill(ones4, (byte) 1);
		// Codes seen here: -5 when the boxes miss, and 0 when every set pixel of a meets a set
		// pixel of b. -2 means a set pixel of a meets an empty one of b, -3 is the other way
		// round, and -1 means neither mask has set pixels.
		assertEquals(-5, overlap(ones2, 10, 10, 2, 0, ones4, 0, 0, 4, 0));
		assertEquals(0, overlap(ones2, 1, 1, 2, 0, ones4, 0, 0, 4, 0));
		assertEquals(-2, overlap(ones2, 1, 1, 2, 0, empty4, 0, 0, 4, 0));
		assertEquals(-3, overlap(empty4, 0, 0, 4, 0, ones2, 1, 1, 2, 0));
		assertEquals(-1, overlap(empty4, 0, 0, 4, 0, empty4, 2, 2, 4, 0));
		// outline pixels (2) never collide; a flag reads the other mask mirrored
		assertEquals(-2, overlap(new byte[] { 2 }, 0, 0, 1, 0, new byte[] { 2, 0 }, 0, 0, 2, 0));
		assertEquals(-2, overlap(new byte[] { 1 }, 1, 0, 1, 0, new byte[] { 1, 0 }, 0, 0, 2, 0));
		// Flag 4 reads b mirrored, so a's pixel at x 1 meets b's set pixel and not its empty one.
		assertEquals(0, overlap(new byte[] { 1 }, 1, 0, 1, 0, new byte[] { 1, 0 }, 0, 0, 2, 4));
	}

	/**
	 * Even-odd test that toggles for each polygon edge crossing the horizontal line through y to
	 * the right of x. Edges with both ends on one side are skipped, which also keeps horizontal
	 * edges from dividing by zero.
	 */
	static boolean inside(double x, double y, byte[] xs, byte[] ys) {
		boolean in = false;
		for (int i = 0, j = xs.length - 1; i != xs.length; j = i++)
			if ((ys[i] > y) != (ys[j] > y) && x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i]) in = !in;
		return in;
	}

	@Test
	public void everyOrientationReadThroughItsVariantMatchesItsOutline() throws Exception {
		Game.start(true);
		Object screen = Game.screen();
		Class shapeClass = Game.cls("PieceShape");
		for (int set = 0; set != 5; set++) {
			Object rotations = Array.get(Game.get("rotations"), set);
			// At 8 pixels per cell, sample (cx*8 + q, cy*8 + 4) is cell point (cx + q/8, cy +
			// 0.5), and q takes 2 and 6.
			Game.call(rotations, "renderAll", new Class[] { int.class }, new Object[] { 8 });
			for (int p = 0; p != 16; p++) {
				Object shape = Array.get(Game.of(rotations, "orientations"), p);
				byte[] xs = (byte[]) Game.of(shape, "cellXs"), ys = (byte[]) Game.of(shape, "cellYs");
				int cols = ((Byte) Game.of(shape, "cellCols")).intValue(), rows = ((Byte) Game.of(shape, "cellRows")).intValue();
				for (int cx = 0; cx != cols - 1; cx++)
					for (int cy = 0; cy != rows - 1; cy++)
						for (int q = 2; q != 10; q += 4) {
							int pixel = ((Integer) Game.call(screen, "pixelAt", new Class[] { int.class, int.class, shapeClass, int.class, int.class },
									new Object[] { cx * 8 + q, cy * 8 + 4, shape, 0, 0 })).intValue();
							assertEquals("set " + set + " orientation " + p + " at " + cx + "," + cy, inside(cx + q / 8.0, cy + 0.5, xs, ys), pixel > 0);
						}
			}
		}
	}

	@Test
	public void intervalTimerKeepsTheFractionOfATick() {
		// With a 100 ms interval started 350 ms ago there are three ticks. startTime moves by only
		// 300, so the 50 ms remainder counts toward the next tick, and a paused timer returns -1.
		IntervalTimer timer = new IntervalTimer(100);
		timer.startTime -= 350;
		long start = timer.startTime;
		assertEquals(3, timer.takeTicks());
		assertEquals(start + 300, timer.startTime);
		assertEquals(0, timer.takeTicks());
		timer.pause();
		assertEquals(-1, timer.takeTicks());
	}

	@Test
	public void assetPackOffsetsFollowTheTables() throws Exception {
		Game.start(true);
		Class store = Game.cls("AssetStore");
		Game.call(store, "load", new Class[0], new Object[0]);
		byte[] images = (byte[]) store.getField("imageInfo").get(null), frames = (byte[]) store.getField("frameInfo").get(null);
		byte[] blobs = (byte[]) store.getField("blobInfo").get(null);
		int[] imageOffsets = (int[]) store.getField("imageOffsets").get(null), frameOffsets = (int[]) store.getField("frameOffsets").get(null);
		int[] blobOffsets = (int[]) store.getField("blobOffsets").get(null);
		int at = 0;
		// Offsets run over one data array. Images come first, each the product of its first two
		// entry bytes, so an entry of 16 and 8 takes 128. Frames follow at 3 bytes per count, then
		// blobs with a little-endian 16-bit length.
		for (int n = 0; n != imageOffsets.length; n++) {
			assertEquals(at, imageOffsets[n]);
			at += (images[n * 3] & 0xff) * (images[n * 3 + 1] & 0xff);
		}
		for (int n = 0; n != frameOffsets.length; n++) {
			assertEquals(at, frameOffsets[n]);
			at += (frames[n * 2] & 0xff) * 3;
		}
		for (int n = 0; n != blobOffsets.length; n++) {
			assertEquals(at, blobOffsets[n]);
			at += (blobs[n * 2] & 0xff) + ((blobs[n * 2 + 1] & 0xff) << 8);
		}
		assertEquals(at, ((byte[]) store.getField("data").get(null)).length);
		// Blob 0 starts with the font's glyph count, and blob 5 unpacks to tileData entry 4.
		byte[] metrics = (byte[]) Game.call(store, "unpackBlob", new Class[] { int.class }, new Object[] { 0 });
		assertEquals(((Integer) Game.of(Game.get("font"), "glyphCount")).intValue(), metrics[0]);
		assertArrayEquals((byte[]) Array.get(Game.get("tileData"), 4), (byte[]) Game.call(store, "unpackBlob", new Class[] { int.class }, new Object[] { 5 }));
	}

	@Test
	public void fontMeasuresOnlyTheGlyphsItHas() throws Exception {
		Game.start(true);
		Object font = Game.get("font");
		Class[] one = { String.class };
		// 'AB' must measure twice A's advance. '~' adds nothing, and measureRange from index 1
		// with an argument of 9, beyond the string, gives the same width.
		int ab = ((Integer) Game.call(font, "measure", one, new Object[] { "AB" })).intValue();
		assertEquals(2 * ((byte[]) Game.of(font, "advances"))[((Integer) Game.call(font, "indexOf", new Class[] { byte.class }, new Object[] { (byte) 'A' })).intValue()], ab);
		assertEquals(ab, Game.call(font, "measure", one, new Object[] { "A~B" }));
		assertEquals(ab, Game.call(font, "measureRange", new Class[] { String.class, int.class, int.class }, new Object[] { "xAB", 1, 9 }));
	}

	@Test
	public void zoomChangeKeepsPiecesOnTheirCells() throws Exception {
		Game.start(true);
		PlayTest.play();
		int[] cells = new int[14];
		int zoom = Game.i("zoom");
		for (int p = 0; p != 7; p++) {
			// Corner cells are taken at the old zoom; after the options change zoom, each corner
			// must sit at the same cell times the new zoom.
			cells[p * 2] = corner(p, "posX", "offsetX", "pixelWidth") / zoom;
			cells[p * 2 + 1] = corner(p, "posY", "offsetY", "pixelHeight") / zoom;
		}
		PlayTest.leaveGame();
		PlayTest.openOptions();
		Game.key(Game.RIGHT);
		zoom = Game.i("zoom");
		for (int p = 0; p != 7; p++) {
			assertEquals(cells[p * 2] * zoom, corner(p, "posX", "offsetX", "pixelWidth"));
			assertEquals(cells[p * 2 + 1] * zoom, corner(p, "posY", "offsetY", "pixelHeight"));
		}
	}

	/**
	 * Centre (pos plus offset) minus half the pixel size of the current orientation, the inverse
	 * of what place computes.
	 */
	static int corner(int p, String pos, String offset, String size) throws Exception {
		Object shape = Array.get(Game.of(Game.of(PlayTest.piece(p), "shapes"), "orientations"), Game.pieceInt(p, "rotation"));
		return Game.pieceInt(p, pos) + Game.pieceInt(p, offset) - (((Integer) Game.of(shape, size)) >> 1);
	}

	@Test
	public void lastGridPageStopsAtTheFinalLevel() throws Exception {
		Game.start(true);
		Game.key(Game.RIGHT);
		Game.key(Game.FIRE);
		PlayTest.waitScreen(2);
		Game.key(Game.LEFT);
		Game.key(Game.FIRE);
		// The last page holds what remains after lastGridPage full pages, and cells follow
		// selections 0 to 3. For example, 50 levels at 20 per page with last page 2 give 50 - 40 +
		// 3 = 13.
		int last = ((boolean[]) Game.get("solvedLevels")).length - Game.i("lastGridPage") * Game.i("levelsPerPage") + 3;
		Game.key(Game.LEFT);
		assertEquals(last, Game.i("gridSelection"));
		Game.key(Game.RIGHT);
		assertEquals(0, Game.i("gridSelection"));
	}
}
