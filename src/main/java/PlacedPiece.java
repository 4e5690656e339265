/*
 * Places one piece by its centre (posX, posY) and orientation slot, tests it against other pieces
 * and a level mask, and paints it. Every method picks the slot rotation, plus 8 when mirrored,
 * from the shared PieceRotations. The top-left pixel is the centre minus half the rendered size
 * plus the offsets from updateOffsets. collisionFlags gathers bit 1 for piece overlaps and bit 2
 * for a failed mask test, and status picks the outline colour of the selected piece.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlacedPiece {

	private final GameScreen owner;

	public PlacedPiece( GameScreen owner, PieceRotations shapes ) {
		this.owner = owner;
		rotation = 0;
		mirrored = false;
		// Status starts at 2, the yellow outline in paint.
		status = 2;
		this.shapes = shapes;
	}

	public PieceRotations shapes;
	public int offsetX, offsetY;
	public int posX, posY;
	public boolean mirrored;
	public int rotation;
	public int collisionFlags;
	public int status;

	/** overlap test of two masks: 0 on collision, -5 when apart, else -1,
	 * minus 1 if A lies inside B and minus 2 if B lies inside A */
	public final int checkOverlap(
		byte[]buffA, int ox, int oy, int wA, int fA,
		byte[]buffB, int ax, int ay, int wB, int fB
	) {
		// Heights are buffer length over width; each buffer is read in the transformed order that
		// fA and fB select.
		final int hA = buffA.length / wA;
		final int hB = buffB.length / wB;
		// Bounding boxes that don't overlap return -5 before any pixel is read.
		if( !( ox + wA > ax && ox < ax + wB && oy + hA > ay && oy < ay + hB ) ) return -5;

		int x1, y1, x2, y2;
		int w, h;

		int posA = 0;
		int posB = 0;
		int stepA, stepB;
		int bufferLineOffsetA, bufferLineOffsetB;

		// Example: A at x 10 with width 5 and B at x 8 with width 4 give x2 = 2 into B and w =
		// min(4-2, 5) = 2 shared columns.
		if( ox > ax ) {		// B starts left of A
			x1 = 0;			//a x
			x2 = ox-ax;		//b x
			if( (h = wB - x2) > wA ) w = wA; else w = h;		// intersection dx

		} else {			// A starts first
			x2 = 0;
			x1 = ax-ox;
			if( (h = wA - x1) > wB ) w = wB; else w = h;	// intersection dx
		}

		if( oy > ay ) {		// B starts above A
			y1 = 0;			//a y
			y2 = oy-ay;		//b y
			if( (h = hB - y2) > hA ) h = hA;		// intersection dy

		} else {			// A starts first
			y2 = 0;
			y1 = ay-oy;
			if( (h = hA - y1) > hB ) h = hB;		// intersection dy
		}

		// Modes 0, 4, 2 and 6 read rows with no flip, a horizontal flip, both flips or a vertical
		// flip; modes 1, 3, 5 and any other value read the buffer transposed, with stored rows hB
		// long.
		if( fB == 0 ) {
			posB = x2 + y2 * wB;
			stepB = 1;
			bufferLineOffsetB = wB - w;
		} else if( fB == 4 ) {
			posB = wB - 1 - x2 + y2 * wB;
			stepB = -1;
			bufferLineOffsetB = w + wB;
		} else if( fB == 2 ) {
			posB = wB - 1 - x2 + (hB - 1 - y2) * wB;
			stepB = -1;
			bufferLineOffsetB = w - wB;
		} else if( fB == 6 ) {
			posB = x2 + (hB - 1 - y2) * wB;
			stepB = 1;
			bufferLineOffsetB = -w - wB;
		} else if( fB == 3 ) {
			posB = hB - 1 - y2 + x2 * hB;
			stepB = hB;
			bufferLineOffsetB = -1 - w * hB;
		} else if( fB == 1 ) {
			posB = y2 + (wB - 1 - x2) * hB;
			stepB = -hB;
			bufferLineOffsetB = 1 + w * hB;
		} else if( fB == 5 ) {
			posB = hB - 1 - y2 + (wB - 1 - x2) * hB;
			stepB = -hB;
			bufferLineOffsetB = -1 + w * hB;
		} else {
			posB = y2 + x2 * hB;
			stepB = hB;
			bufferLineOffsetB = 1 - w * hB;
		}

		if( fA == 0 ) {
			posA = x1 + y1 * wA;
			stepA = 1;
			bufferLineOffsetA = wA - w;
		} else if( fA == 4 ) {
			posA = wA - 1 - x1 + y1 * wA;
			stepA = -1;
			bufferLineOffsetA = w + wA;
		} else if( fA == 2 ) {
			posA = wA - 1 - x1 + (hA - 1 - y1) * wA;
			stepA = -1;
			bufferLineOffsetA = w - wA;
		} else if( fA == 6 ) {
			posA = x1 + (hA - 1 - y1) * wA;
			stepA = 1;
			bufferLineOffsetA = -w - wA;
		} else if( fA == 3 ) {
			posA = hA - 1 - y1 + x1 * hA;
			stepA = hA;
			bufferLineOffsetA = -1 - w * hA;
		} else if( fA == 1 ) {
			posA = y1 + (wA - 1 - x1) * hA;
			stepA = -hA;
			bufferLineOffsetA = 1 + w * hA;
		} else if( fA == 5 ) {
			posA = hA - 1 - y1 + (wA - 1 - x1) * hA;
			stepA = -hA;
			bufferLineOffsetA = -1 + w * hA;
		} else {
			posA = y1 + x1 * hA;
			stepA = hA;
			bufferLineOffsetA = 1 - w * hA;
		}

		// Only 1 against 1 collides, so outline 2 and background 0 never do.
		for( int row=h; row != 0; row-- ) {
			for( int col=w; col != 0; col-- ) {
				if( buffA[posA] == 1 && buffB[posB] == 1 ) {
					return 0;	// return collision
				}
				posA += stepA;
				posB += stepB;
			}
			posA += bufferLineOffsetA;
			posB += bufferLineOffsetB;
		}

		// Example: a 9×9 piece wholly over a larger mask gives w 9 and h 9, so -1-1 = -2; equal
		// boxes give -4.
		int result = -1;	// intersect
		if( w == wA && h == hA ) --result;
		if( w == wB && h == hB ) result -= 2;
		return result;
	}

	/** <b>true</b> if the piece lies wholly inside the mask without touching it */
	public final boolean testCollision( byte[] mask, int maskX, int maskY, int maskWidth ) {
		final PieceShape shape = shapes.orientations[mirrored ? rotation + 8 : rotation];
		final int w = shape.pixelWidth;
		final int h = shape.pixelHeight;
		final int ox = posX + offsetX - (w>>1);
		final int oy = posY + offsetY - (h>>1);

		int result;
		// Only -2 passes: no shared 1 pixels, and the piece's box lies wholly inside the mask's
		// box without the mask also fitting inside the piece.
		if( (result = checkOverlap(
				shape.pixels, ox, oy, w, shape.variant,
				mask, maskX, maskY, maskWidth, 0
		)) != -2 ) {
			collisionFlags |= 2;
			return false;
		}
		return true;
	}

	/** returns test result, can be just an intersection */
	public final int checkCollisionWith( PlacedPiece obj ) {
		PieceShape shape = shapes.orientations[mirrored ? rotation + 8 : rotation];
		final int ax = shape.pixelWidth;
		final int ay = shape.pixelHeight;
		final int x1 = posX + offsetX - (ax>>1);
		final int y1 = posY + offsetY - (ay>>1);
		byte[] buffA = shape.pixels;

		shape = obj.shapes.orientations[obj.mirrored ? obj.rotation + 8 : obj.rotation];
		final int bx = shape.pixelWidth;
		final int by = shape.pixelHeight;
		final int x2 = obj.posX + obj.offsetX - (bx>>1);
		final int y2 = obj.posY + obj.offsetY - (by>>1);
		byte[] buffB = shape.pixels;

		int result;
		if( (result = checkOverlap(
			buffA, x1, y1, ax, shapes.orientations[mirrored ? rotation + 8 : rotation].variant,
			buffB, x2, y2, bx, shape.variant
		)) == 0 ) {
			// A collision marks both pieces; a plain intersection only returns its code.
			collisionFlags |= 1;
			obj.collisionFlags |= 1;
		}

		return result;
	}

	/** calcs offset */
	public final void updateOffsets() {
		PieceShape shape = shapes.orientations[mirrored ? rotation + 8 : rotation];
		// Moves the left edge back to a multiple of zoom: posX 23, width 9 and zoom 4 give 19 % 4
		// = 3, so offsetX is -3 and the edge is 16.
		offsetX = -( ( posX - (shape.pixelWidth>>1) ) % GameScreen.zoom  );
		offsetY = -( ( posY - (shape.pixelHeight>>1) ) % GameScreen.zoom  );
	}

	/** clamp position to visible map area */
	public final void clampPosition() {
		// The centre may run half a screen past each side of the level box.
		if( posX < GameScreen.levelX - (GameScreen2.screenWidth>>1) ) posX = GameScreen.levelX - (GameScreen2.screenWidth>>1);
		if( posX > GameScreen.levelX + GameScreen.levelShape.pixelWidth + (GameScreen2.screenWidth>>1) ) posX = GameScreen.levelX + GameScreen.levelShape.pixelWidth + (GameScreen2.screenWidth>>1);

		if( posY < GameScreen.levelY - (GameScreen2.screenHeight>>1) ) posY = GameScreen.levelY - (GameScreen2.screenHeight>>1);
		if( posY > GameScreen.levelY + GameScreen.levelShape.pixelHeight + (GameScreen2.screenHeight>>1) ) posY = GameScreen.levelY + GameScreen.levelShape.pixelHeight + (GameScreen2.screenHeight>>1);
	}

	/** center the view on the piece */
	public final void snapToGrid() {
		clampPosition();
		// Scroll is kept in zoom units, so integer division puts the centre at mid-screen to
		// within one cell.
		GameScreen.scrollX = (posX - (GameScreen2.screenWidth>>1)) / GameScreen.zoom;
		GameScreen.scrollY = (posY - (GameScreen2.screenHeight>>1)) / GameScreen.zoom;
		GameScreen.updateOffsets();
	}

	/** scroll to piece  */
	public final void recenterView() {
		clampPosition();
		final int zoom = GameScreen.zoom;
		final PieceShape shape = shapes.orientations[mirrored ? rotation + 8 : rotation];

		final int w = shape.pixelWidth;
		final int h = shape.pixelHeight;
		final int x1 = posX + offsetX - (w>>1) - ((GameScreen.scrollX) * zoom );
		final int y1 = posY + offsetY - (h>>1) - ((GameScreen.scrollY) * zoom );

		// Scrolls only when the piece's screen corner comes within four cells of an edge (zoom<<2
		// pixels, 16 at zoom 4), counting the piece size on the right and bottom.
		if(
			x1 < zoom<<2 || y1 < zoom<<2 || x1 > GameScreen2.screenWidth - (zoom<<2) - w || y1 > GameScreen2.screenHeight - (zoom<<2) - h
		) {
			GameScreen.scrollX = (posX - (GameScreen2.screenWidth>>1)) / zoom;
			GameScreen.scrollY = (posY - (GameScreen2.screenHeight>>1)) / zoom;
		}
		GameScreen.updateOffsets();
	}

	/** Draw polygon on canvas */
	public final void paint( Graphics g, Image select ) {
		final PieceShape shape = shapes.orientations[mirrored ? rotation + 8 : rotation];
		int w = shape.pixelWidth;
		int h = shape.pixelHeight;

		int x = posX + offsetX - (w>>1) - GameScreen.scrollX * GameScreen.zoom;
		int y = posY + offsetY - (h>>1) - GameScreen.scrollY * GameScreen.zoom;

		boolean sel = this == GameScreen.pieces[GameScreen.selectedPiece];
		
		// Without an encoded image an unselected piece is outlined in the mid colour; a selected
		// one gets its status outline below either way.
		if( shape.image == null ) {
			if( !sel ) {
				g.setColor( GameScreen.midRed, GameScreen.midGreen, GameScreen.midBlue );
				PolygonDrawer.drawPolygon( g, GameScreen.zoom, shape.cellXs, shape.cellYs, x, y );
			}
		} else {
			g.drawImage( shape.image, x, y, 0 );
		}

		if( sel ) {
			if( status == 0 ) {
				g.setColor( 0x00, 0xFF, 0x00 );	// alright
			} else if( status == 2 ) {
			g.setColor( 0xE8, 0xE8, 0x00 );
		} else {
				g.setColor( 0xFF, 0x00, 0x00 );
			}
			PolygonDrawer.drawPolygon( g, GameScreen.zoom, shape.cellXs, shape.cellYs, x, y );

			if( select != null ) {
				int lift = 0;
				// The pulse lift shifts the marker diagonally when touch input is on and place
				// mode is off; below zoom 4 the marker drops by half the piece height.
				if( owner.touchEnabled && !GameScreen.placeMode ) lift = GameScreen.pulseFrame;
				int yOffset = 0;
				if( GameScreen.zoom < 4 ) yOffset = h>>1;
				g.drawImage( select, posX - GameScreen.scrollX * GameScreen.zoom + lift, posY - GameScreen.scrollY * GameScreen.zoom + lift + yOffset, Graphics.TOP | Graphics.HCENTER );
			}
		}

		if( sel ) {
			g.setColor( 255, 255, 255 );
			// Place mode adds a 3×3 white dot at the piece's top-left corner.
			if( GameScreen.placeMode ) g.fillRect( x - 1, y - 1, 3, 3 );
		}
	}
}
