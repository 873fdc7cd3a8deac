/*
 * Turns a text into a black-and-white bitmap of the given barcode format through zxing's
 * MultiFormatWriter; the constructor stores the inputs and encodeAsBitmap does the work each time
 * it is called.
 */
package in.gov.valberio.maadhaarplus.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Collections;

/**
 * Draws a text as a QR code or barcode of the given format and size, with zxing.
 */
public class QRCodeEncoder {

	private final String data;
	private final BarcodeFormat format;
	private final int width, height;

	/**
	 * @param extras not used: the data is the whole content
	 */
	public QRCodeEncoder(String data, Bundle extras, BarcodeFormat format, int width, int height) {
		this.data = data;
		this.format = format;
		this.width = width;
		this.height = height;
	}

	public Bitmap encodeAsBitmap() throws WriterException {
		// The UTF-8 hint makes text beyond ASCII encode as UTF-8 bytes; text the format cannot
		// hold raises WriterException to the caller.
		BitMatrix matrix = new MultiFormatWriter().encode(data, format, width, height,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		// Sized from the matrix itself rather than the requested width and height, so the array
		// always matches it.
		int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				// Row-major index: in a 3-wide matrix, x=1, y=2 lands at 2*3+1 = 7.
				pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, matrix.getWidth(), 0, 0, matrix.getWidth(), matrix.getHeight());
		return bitmap;
	}
}
