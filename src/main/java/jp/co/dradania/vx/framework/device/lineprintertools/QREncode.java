package jp.co.dradania.vx.framework.device.lineprintertools;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.EnumMap;
import java.util.Map;

/**
 * QRコードのラスタデータを作成するクラス。
 * <p>
 * ZXing encodes the symbol at the given version (1-40); each module is drawn as a square of
 * dots, the raster is held row by row in whole bytes with the leftmost dot in the high bit, and
 * the symbol is centred on the printer's 576-dot line.
 */
class QREncode {
    private static final int LINE_DOTS = 576;
    private static final int MAX_MODULE_DOTS = 4;

    private final Encoding mEncoding;

    QREncode(Encoding encoding) {
        mEncoding = encoding;
    }

    private static int modules(int version) {
        // Version 1 has 21 modules a side and version 40 has 177.
        return 17 + 4 * version;
    }

    private static int dots(int version) {
        // The module size is as many dots as fit the line, up to 4: version 1 gets 576 / 21 = 27,
        // capped to 4, giving 84 dots; version 40 gets 576 / 177 = 3, giving 531 dots.
        int moduleDots = Math.max(1, Math.min(MAX_MODULE_DOTS, LINE_DOTS / modules(version)));
        return modules(version) * moduleDots;
    }

    /** Returns the raster size in bytes; xsize gets the bytes per row, ysize the rows. */
    int getBufSize(int version, int[] xsize, int[] ysize) {
        // Rows are rounded up to whole bytes: 84 dots take 11 bytes, with the last 4 bits unused.
        xsize[0] = (dots(version) + 7) / 8;
        ysize[0] = dots(version);
        return xsize[0] * ysize[0];
    }

    /** Draws data as a QR code of the given version into bitdata; it stays blank if data does not fit. */
    void DevelopQRCode(String data, byte[] bitdata, int version) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, mEncoding.getCharsetName());
        hints.put(EncodeHintType.QR_VERSION, version);
        ByteMatrix matrix;
        try {
            matrix = Encoder.encode(data, ErrorCorrectionLevel.M, hints).getMatrix();
        } catch (WriterException e) {
            return;
        }
        int moduleDots = dots(version) / modules(version);
        int rowBytes = (dots(version) + 7) / 8;
        for (int y = 0; y < dots(version); y++) {
            for (int x = 0; x < dots(version); x++) {
                if (matrix.get(x / moduleDots, y / moduleDots) == 1) {
                    // Bits are only ever set here, so bitdata must start all zero and hold at
                    // least getBufSize bytes.
                    bitdata[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
    }

    /** The left margin, in dots, that centres the symbol on the line. */
    int getLeftMergin(int version) {
        // Version 1 gives (576 - 84) / 2 = 246; version 40 gives (576 - 531) / 2 = 22.
        return (LINE_DOTS - dots(version)) / 2;
    }
}
