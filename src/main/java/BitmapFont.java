import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	public Image image;
	public int glyphCount;
	public byte[] charCodes;
	public byte[] advances;
	public byte[] offsets;	/* X offset in the image */
	public int lineHeight;	/* Same as the height of the image */
	
	/**
	 * Loads a font
	 * @param glyphs image containing the glyphs side by side
	 * @param metrics the font metrics, laid out as follows:
	 * <code>
	 * {glyphCount (1), charCode0, ..., charCodeLast, advance0, ...,
	 * advanceLast}
	 * </code>
	 */
	public BitmapFont( Image glyphs, byte[] metrics )
	{
		this.image = glyphs;
		
		/* Get number of glyphs */
		this.glyphCount = metrics[ 0 ] & 0xff;
		this.charCodes = new byte[ this.glyphCount ];
		this.advances = new byte[ this.glyphCount ];
		this.offsets = new byte[ this.glyphCount ];
		
		/* Copy char codes and advances */
		int metricsOffset = this.glyphCount + 1;
		byte sum = 0;
		for( int i = 0; i != this.glyphCount; i++ )
		{
			this.charCodes[ i ] = metrics[ 1 + i ];
			this.offsets[ i ] = sum;
			// The byte sum wraps past 127, so offsets are only right when read back with & 0xFF; a
			// strip wider than 255 pixels wraps to the start. Example: advances 100 and 100 store
			// offset 200 as -56.
			sum += this.advances[ i ] = metrics[ metricsOffset++ ];
		}
		System.gc();
		
		/* The line height is just the image height */
		this.lineHeight = glyphs.getHeight();
	}
	
	/**
	 * Returns the index in 'charCodes' of the character, or -1 if it doesn't
	 * exist.
	 */
	public final int indexOf( byte charCode )
	{
		/* Linear search from the end */
		int i = this.glyphCount - 1;
		// Searching from the end means a duplicated char code resolves to its last entry; -1 is
		// the loop's exit value when nothing matches.
		for( ; i != -1; i-- )
			if( charCode == this.charCodes[ i ] )
				break;
		
		/* Return the index */
		return i;
	}
	
	/**
	 * Convenience method... just call measureRange() with length() of the
	 * string
     * @see measureRange
     */
	public final int measure( String text )
	{
		/* No text to measure */
		if( text == null )
			return -1;
		return this.measureRange( text, 0, text.length() );
	}
	
	/**
	 * Measures a range of text
	 * @param text the text to measure
	 * @param offset the offset in 'text' to start measuring at
	 * @param length the number of Java chars to check, starting at 'offset'.
	 * Can exceed text's length, as it is truncted down to the length of the
	 * string.
	 */
	public final int measureRange( String text, int offset, int length )
	{
		/* No text to measure */
		if( text == null )
			return -1;
		
		/* Fix our offsets into the string */
		int end = offset + length;
		if( offset < 0 )
			offset = 0;
		if( end > text.length() )
			end = text.length();
		
		int width = 0;
		int charPos = offset;
		
		/* Get a byte array of the string */
		byte[] bytes = text.getBytes();
		for( ; charPos < end; charPos++ )
		{
			/* Look it up */
			int index;
			// Characters with no glyph add no width and are skipped.
			if( ( index = this.indexOf( bytes[ charPos ] ) ) != -1 )
				width += this.advances[ index ];
		}
		return width;
	}
	
	/**
	 * Draws a whole string, clipped to the given region
	 */
	public final void drawText( Graphics graphics, String text, int x, int y,
	    int clipX, int clipY, int clipWidth, int clipHeight )
	{
		/* Nothing to draw */
		if( text == null )
			return;
		this.drawTextClipped( graphics, text, 0, text.length(), x, y, clipX,
		    clipY, clipWidth, clipHeight );
	}
	
	/**
	 * Draws part of a line of text
	 * @param graphics Graphics instance to draw to
	 * @param text text to draw
	 * @param offset starting offset in "text" to start displaying
	 * @param length Length of the string to display
	 * @param x x-position to draw the string at
	 * @param y y-position to draw the string at
	 * @param clipX x-origin of the clip region
	 * @param clipY y-origin of the clip region
	 * @param clipWidth width of the clip region
	 * @param clipHeight height of the clip region
	 */
	public final void drawTextClipped( Graphics graphics, String text,
	    int offset, int length, int x, int y, int clipX, int clipY,
	    int clipWidth, int clipHeight )
	{
		/* Make sure the call is valid */
		if( text == null || graphics == null )
			return;
		
		/* If the text won't be visible, don't try to do anything */
		if( ( y + this.lineHeight ) < clipY )
			return;
		// Text is drawn only if some row of the line can reach the clip rectangle vertically; the
		// checks compare inclusively at both edges.
		if( y > ( clipY + clipHeight ) )
			return;
		
		/* Fix our offsets into the string */
		int end = offset + length;
		if( offset < 0 )
			offset = 0;
		if( end > text.length() )
			end = text.length();
		
		/* Get a byte array of the string */
		byte[] bytes = text.getBytes();
		int drawPos = x;
		int charPos = offset;
		
		/* Precalculate the farthest right spot we could draw in the string */
		int clipXEnd = clipX + clipWidth;
		
		/* Draw each visible character */
		for( ; charPos < end; charPos++ )
		{
			/* If we'll be drawing beyond the end of the text region, there's
			 * no need to continue */
			if( drawPos > clipXEnd )
				break;
			
			/* Get the glyph for this character */
			int index;
			if( ( index = this.indexOf( bytes[ charPos ] ) ) == -1 )
				continue;
			int width = this.advances[ index ];
			
			/* Draw the glyph */
			GfxUtil.drawClipped( graphics, this.image, this.offsets[ index ] &
			    0xFF, 0, width, this.lineHeight, drawPos, y, clipX, clipY,
			    clipWidth, clipHeight );
			
			/* Advance to the next position to draw at */
			drawPos += width;
		}
	}
}
