/*
 * Keeps all images, frames and blobs from the resource "/i" in one byte array indexed by per-item
 * offset tables. load must run first: it reads three counted header tables, then the data, laid
 * out as images, frames, blobs. The unpack methods copy one item out, and createImage hands an
 * image's bytes and its frame's bytes to PngEncoder.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class AssetStore {

	public static int imageCount;
	public static int frameCount;
	public static int blobCount;
	public static int[] imageOffsets;
	public static int[] frameOffsets;
	public static int[] blobOffsets;
	public static byte[] imageInfo;
	public static byte[] frameInfo;
	public static byte[] blobInfo;
	public static InputStream resourceStream;
	/**
	 * Only used to open "/i"; the leading slash makes the path absolute rather than relative to a
	 * package.
	 */
	public static final Class resourceClass = Runtime.getRuntime().getClass();
	public static byte[] data;

	/**
	 * Counts are kept, so unpack or createImage after this throws NullPointerException until load
	 * runs again.
	 */
	public static final void clear() {
		data = null;
		imageOffsets = null;
		frameOffsets = null;
		blobOffsets = null;
		imageInfo = null;
		frameInfo = null;
		blobInfo = null;
		System.gc();
	}

	/* reads the image, frame and blob tables from "/i", then the data they index */
	public static final void load() {
		byte[] countByte = new byte[1];
		int dataSize = 0;
		try {
			resourceStream = resourceClass.getResourceAsStream("/i");
			resourceStream.read(countByte, 0, 1);
			// Masked to 0..255; image entries are 3 bytes: width, height, frame index.
			imageCount = countByte[0] & 0xff;
			imageInfo = new byte[imageCount * 3];
			imageOffsets = new int[imageCount];
			resourceStream.read(imageInfo, 0, imageInfo.length);

			resourceStream.read(countByte, 0, 1);
			frameCount = countByte[0] & 0xff;
			// Frame entries are 2 bytes: a count of 3-byte entries, then a transparent index where
			// 255 means none.
			frameInfo = new byte[frameCount << 1];
			frameOffsets = new int[frameCount];
			resourceStream.read(frameInfo, 0, frameInfo.length);

			resourceStream.read(countByte, 0, 1);
			blobCount = countByte[0] & 0xff;
			// Blob entries hold a little-endian 16-bit length, e.g. bytes 44 and 1 give 300.
			blobInfo = new byte[blobCount << 1];
			blobOffsets = new int[blobCount];
			resourceStream.read(blobInfo, 0, blobInfo.length);

			// Running sums, e.g. 16x8 then 10x10 images get offsets 0 and 128, and frames start at
			// 228.
			for (int i = 0; i != imageCount; i++) {
				imageOffsets[i] = dataSize;
				dataSize += (imageInfo[i * 3] & 0xff) * (imageInfo[i * 3 + 1] & 0xff);
			}

			for (int i = 0; i != frameCount; i++) {
				frameOffsets[i] = dataSize;
				dataSize += (frameInfo[i << 1] & 0xff) * 3;
			}

			for (int i = 0; i != blobCount; i++) {
				blobOffsets[i] = dataSize;
				dataSize += (blobInfo[i << 1] & 0xff)
						+ ((blobInfo[(i << 1) + 1] & 0xff) << 8);
			}

			data = new byte[dataSize];
			// readFully waits for all dataSize bytes, where the single read calls above may return
			// fewer.
			new DataInputStream(resourceStream).readFully(data, 0, dataSize);
			resourceStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Copies backwards from offset plus length down to the offset.
	 */
	public static final byte[] unpackFrame(int idx) {
		byte[] result = new byte[(frameInfo[idx << 1] & 0xff) * 3];
		for (int i = result.length, x = frameOffsets[idx] + i; i != 0;)
			result[--i] = data[--x];
		return result;
	}

	public static final byte[] unpackImage(int idx) {
		byte[] result = new byte[(imageInfo[idx * 3] & 0xff)
				* (imageInfo[idx * 3 + 1] & 0xff)];
		for (int i = result.length, x = imageOffsets[idx] + i; i != 0;)
			result[--i] = data[--x];
		return result;
	}

	public static final byte[] unpackBlob(int idx) {
		byte[] result = new byte[(blobInfo[idx << 1] & 0xff)
				+ ((blobInfo[(idx << 1) + 1] & 0xff) << 8)];
		for (int i = result.length, x = blobOffsets[idx] + i; i != 0;)
			result[--i] = data[--x];
		return result;
	}

	public static final Image createImage(int idx) {
		int iIdx = idx * 3;
		// The third image byte chooses the frame paired with this image.
		int fIdx = imageInfo[iIdx + 2] & 0xff;
		int trn = frameInfo[(fIdx << 1) + 1] & 0xff;
		byte[] pix = unpackFrame(fIdx);
		byte[] map = unpackImage(idx);
		return PngEncoder.encode(imageInfo[iIdx] & 0xff,
				imageInfo[iIdx + 1] & 0xff, frameInfo[fIdx << 1] & 0xff, map,
				pix, trn == 255 ? -1 : trn, 0, 0);
	}
}
