import javax.microedition.lcdui.Image;

public final class PngEncoder
{
	public static int[] crcTable = new int[256];

	public static int pos, crcStart;
	public static byte[] buffer;
	public static final byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };
	public static final byte[] pngTrailer = { '\0', '\0', '\0', '\0', 'I', 'E', 'N', 'D', (byte) 174, 'B', '`', (byte) 130 };

	/* Working state shared by the encoder */
	public static int count,
		crc,
		adlerA,
		adlerB,
		dataPos,
		remaining;

	/**
	 * Generates an uncompressed 8-bit palette PNG image
	 * @param width width of the image in pixels
	 * @param height height of the image in pixels
	 * @param colors number of colors in the palette
	 * @param bytes raw pixel data, width bytes per row, read from
	 * dataOffset
	 * @param palette triplets of RGB bytes, for which there are "colors"
	 * number of entries.
	 * @param transparentIndex index of the fully transparent palette entry; the
	 * entries before it stay opaque. -1 writes no transparency chunk
	 * @param paletteOffset offset at which the palette (as described above)
	 * begins in the palette array
	 * @param dataOffset offset at which the pixel rows begin in "bytes"
	 * @return the decoded image
	 */
	public static final Image encode( final int width, final int height,
		final int colors, /* number of colours */
		final byte[] bytes, /* The raw image data */
		final byte[] palette,
		final int transparentIndex, /* -1 for no transparency */
		final int paletteOffset,
		int dataOffset )
	{
		/* Size of the stored data: a filter byte plus the pixels of each
		 * row */
		remaining = ( width + 1 ) * height;
		
		/* Find the length of the file we're going to generate */
		count = colors * 3 + remaining + 80;
		// The transparency chunk adds 12 bytes of framing and transparentIndex + 1 alpha bytes.
		if( transparentIndex > -1 ) count += 13 + transparentIndex;
		
		/* Create a buffer of bytes for the image */
		final byte buffer[] = PngEncoder.buffer = new byte[ count ];
		
		/* CRC-32 calculation lookup table */
		for( count = 256; count != 0; )
		{
			crc = --count;
			
			/* Eight rounds, one per bit */
			adlerA = 9;
			while( --adlerA != 0 )
				crc = ( crc & 1 ) != 0 ? ( 0xEDB88320 ^ ( crc >>> 1 ) ) : (
						  crc >>> 1 );
			
			crcTable[ count ] = crc;
		}
		
		/* Signature and IHDR chunk */
		for( count = pngHeader.length; count != 0; )
		{
			count--;
			buffer[ count ] = pngHeader[ count ];
		}
		
		/* Low byte of the width and height */
		buffer[ 19 ] = ( byte ) width;
		/* Height */
		buffer[ 23 ] = ( byte ) height;
		
		/* Jump to the end, now that the first header has been written */
		pos = 29;
		
		/* IHDR checksum */
		crcStart = 12;
		// The IHDR CRC covers from its type field at byte 12 up to pos 29.
		writeCrc();
		
		/* PLTE header */
		writeInt( colors * 3 );
		// Each chunk CRC starts after the length word and covers the type and data.
		crcStart = pos;
		/* Chunk type PLTE */
		writeInt( 0x50 << 24 | 0x4C << 16 | 0x54 << 8 | 0x45 );
		
		/* Write PLTE chunk */
		count = 0;
		while( count < colors * 3 )
			buffer[ pos++ ] = palette[ count++ + paletteOffset ];
		
		/* PLTE footer */
		writeCrc();
		
		/* Transparency (tRNS) chunk */
		if( transparentIndex > -1 )
		{
			/* Write header */
			writeInt( transparentIndex + 1 );
			crcStart = pos;
			/* Chunk type tRNS */
			writeInt( 0x74 << 24 | 0x52 << 16 | 0x4E << 8 | 0x53 );
			/* Opaque entries */
			for( count = transparentIndex; count != 0; count-- )
				buffer[ pos++ ] = -1;
			/* Fully transparent entry */
			buffer[ pos++ ] = 0;
			/* Footer */
			writeCrc();
		}
		
		/* IDAT header: 2 bytes of zlib header, 5 bytes of block header and
		 * 4 bytes of Adler-32 around the data */
		writeInt( remaining + 11 );
		crcStart = pos;
		/* Chunk type IDAT */
		writeInt( 0x49 << 24 | 0x44 << 16 | 0x41 << 8 | 0x54 );
		
		/* zlib header: DEFLATE with a 32k window */
		buffer[ pos++ ] = 0x78;
		buffer[ pos++ ] = ( byte ) 0xDA;
		
		/* Final stored block */
		buffer[ pos++ ] = 1;
		
		/* Block length (little-endian) and its complement */
		buffer[ pos++ ] = ( byte ) ( remaining & 255 );
		buffer[ pos++ ] = ( byte ) ( ( remaining >>> 8 ) & 255 );
		// Each complement reads the byte two back, giving NLEN as the one's complement of LEN,
		// which zlib requires.
		buffer[ pos ] = ( byte ) ~( buffer[ pos - 2 ] );
		pos++;
		buffer[ pos ] = ( byte ) ~( buffer[ pos - 2 ] );
		pos++;
		
		/* Copy the rows, each preceded by filter type 0 */
		dataPos = pos;
		// adlerB and crc double as loop counters here; adlerB is back to 0 when the Adler sum
		// starts.
		for( adlerB = height; adlerB != 0; )
		{
			buffer[ pos++ ] = 0;
			
			for( crc = width; crc != 0; )
			{
				buffer[ pos++ ] = bytes[ dataOffset++ ];
				crc--;
			}
			adlerB--;
		}
		
		/* Generate Adler-32 checksum of the stored data */
		/* A is low 16 bits
		 * B is high 16 bits */
		adlerA = 1;
		while( remaining != 0 )
		{
			adlerA += buffer[ dataPos++ ] & 255;
			adlerB += adlerA;
		
			// Reducing every byte keeps both sums below 65521, so the ints cannot overflow.
			adlerA %= 65521;
			adlerB %= 65521;
		
			remaining--;
		}
		/* Wrap up with the checksum itself */
		buffer[ pos++ ] = ( byte ) ( ( adlerB >> 8 ) & 255 );
		buffer[ pos++ ] = ( byte ) ( adlerB & 255 );
		buffer[ pos++ ] = ( byte ) ( ( adlerA >> 8 ) & 255 );
		buffer[ pos++ ] = ( byte ) ( adlerA & 255 );
		
		/* CRC-32 */
		writeCrc();
		
		/* PNG trailer - just "IEND" */
		for( count = 0; count != pngTrailer.length; )
			buffer[ pos++ ] = pngTrailer[ count++ ];
		
		/* Return the image instance */
		return Image.createImage( buffer, 0, pos );
	}

	/**
	 * Writes a 32-bit integer to the buffer in big-endian form
	 */
	public static final void writeInt(long i)
	{
		int k;
		for( k = 4; k != 0; )
		{
			k--;
			
			buffer[ pos++ ] = ( byte ) ( ( i >>> ( k * 8 ) ) & 0xFF );
		}
	}
	
	public static final void writeCrc()
	{
		/* Calculate the CRC-32 from crcStart to pos */
		crc = 0xFFFFFFFF;
		final byte[] buffer = PngEncoder.buffer;
		final int[] crcTable = PngEncoder.crcTable;
			
		/* Repeat */
		while( crcStart != pos )
			crc = crcTable[ ( crc ^ buffer[ crcStart++ ] ) & 0XFF ] ^
				  ( crc >>> 8 );
			
		/* Write it out */
		writeInt( ~crc & 0xFFFFFFFF );
	}
}
