/*
 * Holds one oriented outline of a piece as a list of vertex points and turns it into pixels. The
 * constructor mirrors, then rotates, the points and the fill origin inside their bounding box.
 * render draws the closed outline with drawLine, fills it from the origin with floodFill,
 * optionally bevels it with recolorRegions or shades it with applyShading, and encodes a palette
 * image. It then leaves in pixels the collision mask that PlacedPiece reads, and does nothing
 * again while rendered is set.
 */
import javax.microedition.lcdui.Image;

public final class PieceShape {

	/**
	 * True when every point of this outline also appears in other's point list, in any order; an
	 * empty outline is covered by anything.
	 */
	public final boolean  coversShape( PieceShape other ) {
		for( int i=cellCount-1 ; i != -1 ; i-- ) {
			final int x = cellXs[i];
			final int y = cellYs[i];
			boolean inside = false;
			for( int j=other.cellCount-1 ; j != -1 ; j-- ) {
				if( other.cellXs[j] == x && other.cellYs[j] == y ) {inside = true; break;}
			}
			if( !inside ) return false;
		}
		return true;
	}

	/**
	 * After render, non-preview shapes hold 0 outside, 1 inside and 2 on the outline, while
	 * previews hold 1 outside and 0 on and inside the shape.
	 */
	public byte[] pixels;
	public int pixelWidth, pixelHeight;
	public byte cellCols, cellRows;
	public int originX, originY;

	public Image image;
	public boolean rendered;

	public int cellCount;
	public byte[] cellXs, cellYs;
	public int variant;

	/** builds the outline turned by quarter turns and optionally mirrored */
	public PieceShape( GameScreen game, byte[] xs, byte[] ys, byte sx, byte sy, int rotation, boolean mirror ) {
		cellCount = xs.length;
		cellXs = new byte[cellCount];
		cellYs = new byte[cellCount];

		byte maxX = 0;
		byte maxY = 0;
		for( int i=0; i != cellCount; i++ ) {
			if( xs[i] > maxX ) maxX = xs[i];
			if( ys[i] > maxY ) maxY = ys[i];
		}
		byte boxW = (byte)(maxX + 1);
		byte boxH = (byte)(maxY + 1);

		// Reduces any turn count to 0-3, including negatives and 4.
		if( (rotation %= 4) < 0 ) rotation += 4;

		int ox = sx;
		int oy = sy;

		// The origin takes the same mirror-then-rotate mapping as the points, so floodFill seeds
		// at the matching spot.
		if( mirror ) ox = boxW - 1 - ox;

		// Quarter turn: (x, y) becomes (boxH-1-y, x); in a 3×2 box the point (2,0) goes to (1,2)
		// of the turned 2×3 box.
		if( rotation == 1 ) {
			final int t = ox; ox = boxH - 1 - oy; oy = t;
		} else if( rotation == 2 ) {
			ox = boxW - 1 - ox;
			oy = boxH - 1 - oy;
		} else if( rotation == 3 ) {
			final int t = ox; ox = oy; oy = boxW - 1 - t;
		}

		originX = ox;
		originY = oy;

		if( rotation == 0 || rotation == 2 ) {
			cellCols = boxW;
			cellRows = boxH;
		} else {
			cellCols = boxH;
			cellRows = boxW;
		}

		for( int i=cellCount-1; i != -1; i-- ) {
			int x = xs[i];
			int y = ys[i];

			if( mirror ) x = boxW - 1 - x;

			if( rotation == 1 ) {
				final int t = x; x = boxH - 1 - y; y = t;
			} else if( rotation == 2 ) {
				x = boxW - 1 - x;
				y = boxH - 1 - y;
			} else if( rotation == 3 ) {
				final int t = x; x = y; y = boxW - 1 - t;
			}

			cellXs[i] = (byte)x;
			cellYs[i] = (byte)y;
		}

		rendered = false;
	}

	public final void applyShading() {
		// The 16×16 tile pattern is offset by the level position modulo 16, so it lines up with
		// level coordinates.
		int shaderMapXStart = GameScreen.levelX & 0x0F;
		int shaderMapYStart = GameScreen.levelY & 0x0F;
		if( shaderMapXStart == 16 ) shaderMapXStart = 0;
		if( shaderMapYStart == 16 ) shaderMapYStart = 0;

		int pos = 0;
		int y = shaderMapYStart;
		for( int pixelRow = pixelHeight; pixelRow != 0; pixelRow-- ) {
			int x = shaderMapXStart;
			for( int pixelCol = pixelWidth; pixelCol != 0; pixelCol-- ) {
				if( pixels[pos] == 1 ) {
					// Every pixel of value 1, outline and interior alike, becomes 1 plus the tile
					// entry; background 0 stays.
					pixels[pos] = (byte)( 1 + GameScreen.currentTile[x + (y<<4)] );
				}
				pos++;
				if( x != 15 ) ++x; else x = 0;
			}
			if( y != 15 ) ++y; else y = 0;
		}
	}

	/** render shape pixels */
	public final void render( int zoom, boolean preview ) {
		if( rendered ) return;

		// Points land on multiples of zoom, so 3 columns at zoom 4 need (3-1)*4+1 = 9 pixels.
		pixelWidth  = (cellCols - 1) * zoom+1;
		pixelHeight = (cellRows - 1) * zoom+1;

		pixels = new byte[pixelWidth * pixelHeight];

		for( int i=cellCount-1 ; i != 0 ; i-- ) {
			drawLine(
				cellXs[i  ] * zoom, cellYs[i  ] * zoom,
				cellXs[i-1] * zoom, cellYs[i-1] * zoom, (byte)1
			);
		}
		drawLine(
			cellXs[0 ] * zoom, cellYs[0 ] * zoom,
			cellXs[cellCount-1] * zoom, cellYs[cellCount-1] * zoom, (byte)1
		);

		// Palette of RGB triples, three bytes per index; index 0 is the background and is never
		// set.
		byte[] data = new byte[64];

		int colors;

		if( preview ) {
			if( GameScreen.plainBackground ) {
				data[0+3*1] = (byte)GameScreen.outlineRed;
				data[1+3*1] = (byte)GameScreen.outlineGreen;
				data[2+3*1] = (byte)GameScreen.outlineBlue;
				colors = 2;
			} else {
				data[0+3*1] = (byte)GameScreen.tileReds[0];
				data[1+3*1] = (byte)GameScreen.tileGreens[0];
				data[2+3*1] = (byte)GameScreen.tileBlues[0];

				data[0+3*2] = (byte)GameScreen.tileReds[1];
				data[1+3*2] = (byte)GameScreen.tileGreens[1];
				data[2+3*2] = (byte)GameScreen.tileBlues[1];

				data[0+3*3] = (byte)GameScreen.tileReds[2];
				data[1+3*3] = (byte)GameScreen.tileGreens[2];
				data[2+3*3] = (byte)GameScreen.tileBlues[2];
				colors = 4;
			}
		} else {
			data[0+3*1] = (byte)GameScreen.midRed;
			data[1+3*1] = (byte)GameScreen.midGreen;
			data[2+3*1] = (byte)GameScreen.midBlue;

			// With k = zoom>>1 the accent sits at index 2+2k, and the light and dark ramps are
			// written from index 2 and index 2+k, the ranges recolorRegions uses; at zoom 4 that
			// is 1 fill, 2-3, 4-5 and accent 6.
			data[0+3*2+(zoom>>1)*6] = (byte)GameScreen.accentRed;
			data[1+3*2+(zoom>>1)*6] = (byte)GameScreen.accentGreen;
			data[2+3*2+(zoom>>1)*6] = (byte)GameScreen.accentBlue;

			data = GfxUtil.interpolateColors( data, 6, zoom>>1,
				GameScreen.lightRed, GameScreen.lightGreen, GameScreen.lightBlue, (GameScreen.midRed*2+GameScreen.lightRed)/3, (GameScreen.midGreen*2+GameScreen.lightGreen)/3, (GameScreen.midBlue*2+GameScreen.lightBlue)/3,
				true
			);
			data = GfxUtil.interpolateColors( data, 6+(zoom>>1)*3, zoom>>1,
				GameScreen.darkRed, GameScreen.darkGreen, GameScreen.darkBlue, (GameScreen.midRed*2+GameScreen.darkRed)/3, (GameScreen.midGreen*2+GameScreen.darkGreen)/3, (GameScreen.midBlue*2+GameScreen.darkBlue)/3,
				true
			);

			// Palette size is 3+2k, so 7 entries at zoom 4.
			colors = 2 + ((zoom>>1)+1) * 2 - 1;
		}

		// Fills in color 1, the only value the bevel passes recolor.
		if( GameScreen.baseDetail || preview ) floodFill( zoom, (byte)1 );

		if( preview && !GameScreen.plainBackground ) {
			applyShading();
		}

		// sideColor is the accent index 2+2k; previews skip the recolored outline.
		final byte sideColor = (byte)( (!preview) ? (zoom>>1)*2+2 : 0 );

		if( sideColor != 0 ) {
			for( int i=cellCount-1 ; i != 0 ; i-- ) {
				drawLine(
					cellXs[i  ] * zoom, cellYs[i  ] * zoom,
					cellXs[i-1] * zoom, cellYs[i-1] * zoom, sideColor
				);
			}
			drawLine(
				cellXs[0 ] * zoom, cellYs[0 ] * zoom,
				cellXs[cellCount-1] * zoom, cellYs[cellCount-1] * zoom, sideColor
			);
		}


		if( GameScreen.baseDetail && GameScreen.highDetail && !preview ) {
			// Bevels k rings, with light colors on top and left edges and dark colors on bottom
			// and right.
			recolorRegions( zoom>>1, 2, 2+(zoom>>1), 1 );
		}


		System.gc();

		if( ( GameScreen.baseDetail && !preview ) || (preview && GameScreen.filledSilhouette) ) {
			image = PngEncoder.encode( pixelWidth, pixelHeight, colors, pixels, data, 0, 0, 0 );
		}

		// Without base detail no image was encoded, and the interior is filled only for the mask.
		if( !preview && !GameScreen.baseDetail ) floodFill( zoom, (byte)1 );

		if( !preview ) {

			// Collapses every color to 1, then redraws the outline as 2; checkOverlap only matches
			// 1 against 1, so touching edges never collide.
			for( int i=pixels.length-1; i != -1; i-- ) {
				pixels[i] = pixels[i] == 0x00 ? (byte)0x00 : (byte)0x01 ;
			}

			for( int i=cellCount-1 ; i != 0 ; i-- ) {
				drawLine(
					cellXs[i  ] * zoom, cellYs[i  ] * zoom,
					cellXs[i-1] * zoom, cellYs[i-1] * zoom, (byte)2
				);
			}
			drawLine(
				cellXs[0 ] * zoom, cellYs[0 ] * zoom,
				cellXs[cellCount-1] * zoom, cellYs[cellCount-1] * zoom, (byte)2
			);
		}

		// Previews invert: outside pixels the fill never reached become 1, and the shape becomes
		// 0.
		if( preview ) {
			for( int i=pixels.length-1; i != -1; i-- ) {
				pixels[i] = pixels[i] == 0x00 ? (byte)0x01 : (byte)0x00 ;
			}
		}
		rendered = true;
	}

	/** draw pixel line between end points */
	public final void drawLine( int x1, int y1, int x2, int y2, byte color ) {
		// Steps along the linear pixel index, moving by pixelWidth for y, and stops on reaching
		// the end index; the end point is left unset, and equal end points draw nothing, while the
		// next edge of the outline covers each skipped vertex.
		final int dx = Math.abs( x1 - x2 );
		final int dy = Math.abs( y1 - y2 );
		final int sx = x1 < x2 ? 1 : -1;
		final int sy = y1 < y2 ? pixelWidth : -pixelWidth;
		int pos = x1 + y1 * pixelWidth;
		int err = 0;
		int fin = x2 + y2 * pixelWidth;
		// When x is the major axis, err gains dy per step and one y step is taken each time it
		// reaches dx, giving exactly dy y steps over dx iterations.
		if( dx > dy ) {
			while( pos != fin ) {
				pixels[ pos ] = color;
				err += dy;
				if (err >= dx) {
					err -= dx;
					pos += sy;
				}
				pos += sx;
			}
		} else {
			while( pos != fin ) {
				pixels[ pos ] = color;
				err += dx;
				if (err >= dy) {
					err -= dy;
					pos += sx;
				}
				pos += sy;
			}
		}
	}

	/** flood fill from the origin in 4 directions,
	 * sweeping forward and backward in turn
	 */
	public final void floodFill( int zoom, byte color ) {
		// Value 100 marks the frontier; the fill stays inside the outline only when the scaled
		// origin lies inside it.
		pixels[ originX * zoom + originY * zoom * pixelWidth ] = 100;
		boolean changesMade = true;
		boolean down = true;
		// The range skips the first and last rows, so the reads at i plus or minus pixelWidth stay
		// inside the array.
		int min = pixelWidth + 1;
		int max = pixels.length - pixelWidth - 2;
		while( changesMade ) {
			changesMade = false;

			// Each frontier pixel marks its empty four neighbours and takes the fill color; marks
			// ahead of i spread in the same sweep, so alternating directions carries the fill far
			// both ways.
			if( down ) for( int i=min; i != max; i++ ) {
				if( pixels[i] == 100 ) {
					if( pixels[i-1] == 0x00 ) pixels[i-1] = 100;
					if( pixels[i+1] == 0x00 ) pixels[i+1] = 100;
					if( pixels[i-pixelWidth] == 0x00 ) pixels[i-pixelWidth] = 100;
					if( pixels[i+pixelWidth] == 0x00 ) pixels[i+pixelWidth] = 100;
					changesMade = true;
					pixels[i] = color;
				}
			} else for( int i=max; i != pixelWidth; i-- ) {
				if( pixels[i] == 100 ) {
					if( pixels[i-1] == 0x00 ) pixels[i-1] = 100;
					if( pixels[i+1] == 0x00 ) pixels[i+1] = 100;
					if( pixels[i-pixelWidth] == 0x00 ) pixels[i-pixelWidth] = 100;
					if( pixels[i+pixelWidth] == 0x00 ) pixels[i+pixelWidth] = 100;
					changesMade = true;
					pixels[i] = color;
				}
			}

			down = !down;
		}
	}

	/** recolors the first pixel of each run, seen from every side, with the edge colors */
	public final void recolorRegions( int passes, int lightColor, int darkColor, int fillColor ) {
		// Each pass i strips one more ring, since pixels coloured in earlier passes no longer
		// equal fillColor.
		for( int i=0 ; i != passes ; i++ ) {

			{for( int x=pixelWidth-1; x != -1; x-- ) {
				int pos = x;
				boolean firstTime = true;
				// Down each column, the first fill pixel after the top or after a 0 takes the
				// light color; other colors in between keep the search open.
				for( int y=0 ; y != pixelHeight; y++ ) {
					byte c;
					if( (c = pixels[pos]) == 0x00 ) {
						firstTime = true;
					} else if( c == fillColor && firstTime ) {
						firstTime = false;
						pixels[pos] = (byte)(lightColor + i);
					}
					pos += pixelWidth;
				}
			}}

			{for( int x=pixelWidth-1; x != -1; x-- ) {
				int pos = pixels.length - pixelWidth + x;
				boolean firstTime = true;
				for( int y=pixelHeight-1; y != -1; y-- ) {
					byte c;
					if( (c = pixels[pos]) == 0x00 ) {
						firstTime = true;
					} else if( c == fillColor && firstTime ) {
						firstTime = false;
						pixels[pos] = (byte)(darkColor + i);
					}
					pos -= pixelWidth;
				}
			}}

			{for( int y=pixelHeight-1 ; y != -1 ; y-- ) {
				int pos = y * pixelWidth;
				boolean firstTime = true;
				for( int x=0; x != pixelWidth; x++ ) {
					byte c;
					if( (c = pixels[pos]) == 0x00 ) {
						firstTime = true;
					} else if( c == fillColor && firstTime ) {
						firstTime = false;
						pixels[pos] = (byte)(lightColor + i);
					}
					pos++;
				}
			}}

			{for( int y=pixelHeight-1 ; y != -1 ; y-- ) {
				// Starts at the last pixel of row y and walks right to left with the dark color.
				int pos = pixelWidth + y * pixelWidth - 1;
				boolean firstTime = true;
				for( int x=pixelWidth-1; x != -1; x-- ) {
					byte c;
					if( (c = pixels[pos]) == 0x00 ) {
						firstTime = true;
					} else if( c == fillColor && firstTime ) {
						firstTime = false;
						pixels[pos] = (byte)(darkColor + i);
					}
					pos--;
				}
			}}
		}
	}
}
