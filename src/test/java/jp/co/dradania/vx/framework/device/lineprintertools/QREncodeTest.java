/*
 * Tests QREncode by turning its raster back into text with ZXing's QRCodeReader. decode is public
 * and static so the line printer tests can read a QR code out of printed raster data too. The test
 * checks a round trip, the left margin that centres the code, and what happens when the data does
 * not fit the buffer.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class QREncodeTest {
    /** Reads the QR code in a raster of rowBytes bytes a row, leftmost dot in the high bit. */
    public static String decode(byte[] bits, int rowBytes) throws Exception {
        // The row count comes from the buffer length, so a trailing partial row is dropped. A
        // 16-dot white quiet zone on every side lets the reader find the finder patterns. For
        // example, rowBytes 3 gives a width of 24 + 32 = 56 pixels.
        int rows = bits.length / rowBytes;
        int quiet = 16, width = rowBytes * 8 + 2 * quiet, height = rows + 2 * quiet;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < rowBytes * 8; x++) {
                // The mask 0x80 >> (x % 8) picks the bit for dot x, with the high bit leftmost.
                // Dot 9 reads byte 1 with mask 0x40.
                if ((bits[y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0) {
                    pixels[(y + quiet) * width + x + quiet] = 0xFF000000;
                }
            }
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        return new QRCodeReader().decode(image).getText();
    }

    @Test
    public void rasterDecodesBackAndIsCentredOnTheLine() throws Exception {
        QREncode qr = new QREncode(new Encoding("ISO-8859-1"));
        int[] xsize = new int[1], ysize = new int[1];
        // getBufSize fills xsize and ysize through the one-element arrays and returns the byte
        // count to allocate. xsize[0] is then used as the row length in bytes.
        byte[] bits = new byte[qr.getBufSize(2, xsize, ysize)];
        qr.DevelopQRCode("GALLETIA-0001", bits, 2);

        assertEquals("GALLETIA-0001", decode(bits, xsize[0]));
        // The assertion expects twice the left margin plus ysize[0] to fill exactly 576 dots.
        assertEquals(576, 2 * qr.getLeftMergin(2) + ysize[0]);

        byte[] tooSmall = new byte[qr.getBufSize(1, xsize, ysize)];
        // 100 characters are passed into a buffer sized for argument 1. The test expects the
        // buffer to come back all zeros.
        qr.DevelopQRCode("X".repeat(100), tooSmall, 1);
        assertTrue(Arrays.equals(new byte[tooSmall.length], tooSmall));
    }
}
