/**
 * Builds the sixteen orientation slots of one piece from two outlines and renders them when asked.
 * Slot index p packs the choices: bit 3 mirrors, bit 0 picks the first or second outline, and bits
 * 1 and 2 give the quarter turn. A slot whose points all appear in an earlier slot reuses that
 * earlier PieceShape, so several slots can share one instance.
 */
public final class PieceRotations {


	public PieceShape[] orientations = new PieceShape[16];

	/** shape wrapper to 16 frames */
	public PieceRotations(
		GameScreen game,
		byte[] x, byte[] y, byte sx, byte sy,
		byte[] x2, byte[] y2, byte sx2, byte sy2
	) {
		// Example: p = 13 is mirrored, uses the second outline, turns ((13 & 7) >> 1) + 1 = 3
		// times and gets variant (13 >> 1) + 1 = 7.
		for( int p=0 ; p != 16 ; p++ ) {
			if( (p & 8) == 0 ) {
				if( (p & 1) == 0 ) {
					orientations[p] = new PieceShape( game, x, y, sx, sy, (p & 7)>>1, false );
					orientations[p].variant = (p>>1);
				} else {
					orientations[p] = new PieceShape( game, x2, y2, sx2, sy2, (p & 7)>>1, false );
					orientations[p].variant = (p>>1);
				}
			} else {
				if( (p & 1) == 0 ) {
					orientations[p] = new PieceShape( game, x, y, sx, sy, (p & 7)>>1, true );
					orientations[p].variant = (p>>1);
				} else {
					orientations[p] = new PieceShape( game, x2, y2, sx2, sy2,  ((p & 7)>>1)+1 , true );
					if( p == 15 ) {
						orientations[p].variant = 0;
					}else{
						orientations[p].variant = (p>>1) + 1;
					}
				}
			}
			// An earlier slot containing every point of this one replaces it, so both slots share
			// that instance.
			for( int i=0; i!=p; i++ ) {
				if( !orientations[p].equals( orientations[i] ) && ( orientations[p].coversShape( orientations[i] ) ) ) {
					orientations[p] = orientations[i];
				}
			}
		}
	}

	public final void resetRenders() {
		for( int p=0; p != 16; p++ ) {
			orientations[p].rendered = false;
			orientations[p].image = null;
			orientations[p].pixels = null;
		}
	}

	/** renders all 16 orientations at the given zoom; false on failure */
	public final boolean renderAll( int zoomLevel ) {
		resetRenders();
		int i=0;
		try {
			for( ; i!=16;  i++ ) {
				System.gc();
				if( GameScreen.hasMemoryFor( orientations[i].cellCols*zoomLevel, orientations[i].cellRows*zoomLevel ) ) {
					orientations[i].render( zoomLevel, false );
					// The mask is then pointed at slot 0's or slot 1's buffer by outline parity,
					// and the slot's variant tells PlacedPiece.checkOverlap how to walk that
					// shared buffer.
					orientations[i].pixels = orientations[i & 1].pixels;
				} else {
					for( int h=GameScreen.rotations.length-1; h != -1; h-- ) {
						GameScreen.rotations[h].resetRenders();
					}
					GameScreen.levelShapeReady = false;
					GameScreen.loadingPhase = 0;
					GameScreen2.screenState = -3;
				}
			}
			return true;
		} catch( Exception e ) {
			
			return false;
		}
	}
}
