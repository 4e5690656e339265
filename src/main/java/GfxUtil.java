import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil
{
	public static Random random = new Random();
	
	/**
	 * Draws the region (x, y, width, height) of an image at (dstX, dstY),
	 * clipped against the given clip rectangle.
	 */
	public static final void drawClipped( Graphics graphics, Image image,
	    int x, int y, int width, int height, int dstX, int dstY, int clipX,
	    int clipY, int clipWidth, int clipHeight )
	{
		int clipStartX = dstX;
		int clipStartY = dstY;
		
		/* Calculate the clipped positions for both source and
		 * destination. First, determine if the destination will go
		 * off the left of the clip rect, and calculate the clipped
		 * position and adjusted lengths as necessary. */
		if( dstX < clipX )
		{
			// The source offset is carried by drawing the whole image shifted by (dstX - x, dstY -
			// y); the clip alone trims it to the wanted region.
			width -= ( clipX - dstX );
			clipStartX = clipX;
		}
		
		/* Now determine if the image will go off the right side of
		 * the clip rect */
		if( clipStartX + width > clipX + clipWidth )
			width -= ( ( clipStartX + width ) - ( clipX + clipWidth ) );
		
		/* Now do the same thing for top/bottom */
		if( dstY < clipY )
		{
			height -= ( clipY - dstY );
			clipStartY = clipY;
		}
		
		/* Bottom */
		if( clipStartY + height > clipY + clipHeight )
			height -= ( ( clipStartY + height ) - ( clipY + clipHeight ) );
		
		/* Draw it if it's still visible! */
		if( width > 0 && height > 0 )
		{
			// This replaces the caller's clip and does not restore it.
			graphics.setClip( clipStartX, clipStartY, width, height );
			
			/* Original position */
			graphics.drawImage( image, dstX - x, dstY - y, Graphics.TOP | Graphics.LEFT );
		}
	}
	
	/**
	 * Draws an image as many times as necessary to fill an area, clipped
	 * to the given clip rectangle.
	 * @param image Image to draw as a tile
	 * @param x X-pos of the top-left corner of the area to tile
	 * @param y Y-pos of the top-left corner of the area to tile
	 * @param width width of the area to tile
	 * @param height height of the area to tile
	 */
	public static final void tileInClip( Graphics graphics, Image image,
	    int x, int y, int width, int height, int clipX, int clipY,
	    int clipWidth, int clipHeight )
	{
		/* Make sure we aren't tiling up nothing! */
		if( image == null || graphics == null )
			return;
		
		/* Set the clip region */
		graphics.setClip( clipX, clipY, clipWidth, clipHeight );
		
		final int imageWidth = image.getWidth();
		final int imageHeight = image.getHeight();
		
		/* Tile away! */
		for( int tx = x; tx < x + width; tx += imageWidth )
			for( int ty = y; ty < y + height; ty += imageHeight )
				graphics.drawImage( image, tx, ty, 0 );
	}
	
	/**
	 * Tiles an image to fill a rectangle, clipped to that rectangle
	 */
	public static final void tileInRect( Graphics graphics, Image image,
	    int x, int y, int w, int h )
	{
		/* Make sure we aren't tiling up nothing! */
		if( image == null || graphics == null )
			return;
		
		/* Clip to the rectangle */
		graphics.setClip( x, y, w, h );
		
		/* Tile away! */
		for( int tx = x; tx < x + w; tx += image.getWidth() )
			for( int ty = y; ty < y + h; ty += image.getHeight() )
				graphics.drawImage( image, tx, ty, 0 );
	}
	
	/**
	 * Returns a random number between min and max inclusive, or min if
	 * the range is empty
	 */
	public static final int randomInRange( int min, int max )
	{
		/* Backwards? */
		if( min >= max )
			return min;
		
		/* Bound it */
		return Math.abs( GfxUtil.random.nextInt() ) % ( max - min + 1 ) +
		    min;
	}
	
	/**
	 * Interpolates a range of RGB colors between two colors
	 * @param palette the palette swatch to write to
	 * @param startPos index in "palette" to start at
	 * @param length length of the swatch
	 * @param bR red component of the bottom color
	 * @param bG green component of the bottom color
	 * @param bB blue component of the bottom color
	 * @param tR red component of the top color
	 * @param tG green component of the top color
	 * @param tB blue component of the top color
	 * @param forward true to write the entries forward from startPos,
	 * false to write them backward from the end of the swatch
	 * @return palette
     */
	public static final byte[] interpolateColors( byte[] palette,
		int startPos,
		final int length,
		final int bR, final int bG, final int bB,
		final int tR, final int tG, final int tB,
		boolean forward )
	{
		int pos = length;
		/* Going backward starts at the last entry */
		if( !forward )
			startPos += ( length - 1 ) * 3;
		/* Going backward steps back over the entry just written and
		 * the one before it */
		final int direction = forward ? 0 : -2 * 3;
		
		for( int i = 0; i != length; )
		{
			/* Write components, and advance */
			palette[ startPos++ ] = ( byte ) ( ( bR * ( pos ) + tR * i ) /
			    length );
			palette[ startPos++ ] = ( byte ) ( ( bG * ( pos ) + tG * i ) /
			    length );
			palette[ startPos++ ] = ( byte ) ( ( bB * ( pos ) + tB * i ) /
			    length );
			
			i++;
			pos--;
			
			startPos += direction;
		}
		return palette;
	}
}
