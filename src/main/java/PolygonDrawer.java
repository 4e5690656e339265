/*
 * Draws a closed polygon on a Graphics, scaling byte vertices by zoom and shifting them by an
 * origin.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Draw polygons easier
 */
public final class PolygonDrawer {

	public static final void drawPolygon(Graphics g, int zoom, byte[] xList, byte[] yList, int ox, int oy) {
		int last = xList.length;
		for (int i = xList.length - 1; i != 0; i--)  g.drawLine(
			xList[ i ] * zoom + ox, yList[ i ] * zoom + oy,
			xList[ i - 1 ] * zoom + ox, yList[ i - 1 ] * zoom + oy
		);
		// Closing edge from the last vertex back to the first.
		g.drawLine(xList[last - 1] * zoom + ox, yList[last - 1] * zoom + oy, xList[0] * zoom + ox, yList[0] * zoom + oy);
	}

}
