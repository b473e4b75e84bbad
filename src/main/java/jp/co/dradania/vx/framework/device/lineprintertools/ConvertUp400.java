/*
 * Turns device-independent print requests into byte commands for a line printer. Each command is
 * added as one byte array to the caller's list, which is then returned. printNormal copies plain
 * text through and rewrites each ESC sequence found by escAnalyze. It keeps the current width and
 * height multipliers in fields, so a width-only or height-only command can still send one combined
 * size byte. Logos stored by setBitmap(int, Bitmap) are later sent as raster images by
 * printBitmap, with the left margin set to zero around them when isChangeLogoMargin allows.
 * Barcodes, bitmaps and line breaks first end the previous entry with CR LF through addCrLf.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * UPシリーズ用のConverter
 */
public class ConvertUp400 extends LinePrinterConvertBase {

    // コード定義
    private static final byte CR = 0x0D;
    private static final byte LF = 0x0A;
    private static final byte ESC = 0x1B;
    private static final byte FS = 0x1C;
    private static final byte GS = 0x1D;

    /**
     * Logos keyed by image number. setBitmap(int, Bitmap) fills it and printBitmap reads it; a
     * missing key makes printBitmap fall back to the printer's own stored-image command.
     */
    protected HashMap<Integer, ImageData> imageMap = new HashMap<Integer, ImageData>();

    /**
     * Current character magnifications, each kept in 1..8 and carried across printNormal calls.
     * ESC_HC can then change only the width while the height is kept. ESC_1C and ESC_N reset both
     * to 1.
     */
    private int mWidth = 1;
    private int mHeight = 1;
    // フォント
    private int mFont = 0;

    /**
     * コンストラクタ
     *
     */
    public ConvertUp400(String charsetName) {
       super(charsetName);

       // 文字エンコード設定
       if(charsetName.equals("ISO-8859-1")){
           // The charset name must match exactly, case included, to turn on PC858 handling in
           // mEncoding.
           mEncoding.setPC858(true);
       }else if(charsetName.equals("")){
           mEncoding.setGB2312(true);
       }else if(charsetName.equals("")){
           mEncoding.setBIG5(true);
       }else if(charsetName.equals("")){
           mEncoding.setSJIS(true);
       }else if(charsetName.equals("")){
           mEncoding.setTIS620(true);
       }
    }

    /**
     * Returns in unchanged for empty text. Otherwise all converted output is built in one
     * StringBuilder, encoded once with getBytes, and added as a single entry. Nothing is added if
     * the encoding yields zero bytes.
     */
    @SuppressWarnings("boxing")
    @Override
    public List<byte[]> printNormal(List<byte[]> in, String data){

    	final int len = data.length();
    	if (len == 0){
    		// データなし
    		return in;
    	}
    	int p = 0;
    	final StringBuilder out = new StringBuilder(128);
    	int dataLen = data.length();
    	// Each pass uses up a prefix of data: all of it when no ESC is left, the text before the
    	// next ESC, or one ESC command parsed from the front.
    	while (dataLen > 0) {
    		p = data.indexOf(ESC);
    		if (p == -1) {
    			// 全て非ESCデータ
    			out.append(data);
    			data = "";
    			dataLen = 0;
    			continue;
    		} else if (p == 0) {
    			// ESCデータ解析
    			final List<String> outListA = escAnalyze(data);
    			// ESCが発見できなかった場合は、先頭の文字のみ変換する
    			if (outListA.size() < 3) {
    				// With fewer than three parsed fields, the leading ESC character is copied
    				// through as plain text.
    				out.append(data.substring(0, 1));
    				data = data.substring(1);
    				dataLen = data.length();
    			}

    			// 解析された値に含まれる値は以下の通り。
    			// [0] コマンドタイプ
    			// [1] コマンド文字列
    			// [2] 有効/無効
    			// [3] 数値
    			// [X] 範囲指定用数値
    			final String escType = outListA.get(0);

    			if (escType.equals(EscType.ESC_BC.toString())) {
    				// A "!" in the flag field means the attribute is off, giving 0; any other flag
    				// gives 1.
    				final char c = (outListA.get(2).equals("!")? (char) 0: (char) 1);
    				final String text = String.format("", ESC, c);
    				out.append(text);
    			} else if (escType.equals(EscType.ESC_UC.toString())) {
    				// c stays 0 when underline is switched off. When on, a number above 1 gives 2,
    				// while 1, lower or an empty field gives 1. For example "3" gives 2.
    				char c = 0;
    				if (!outListA.get(2).equals("!")) {
    					final String num = outListA.get(3);
    					if (num.length() > 0) {
    						if (1 < Integer.valueOf(num)) {
    							c = 2;
    						} else {
    							c = 1;
    						}
    					} else {
    						c = 1;
    					}
    				}
    				final String text = String.format("", ESC, c);
    				out.append(text);
    			} else if (escType.equals(EscType.ESC_IC.toString()) || escType.equals(EscType.ESC_RC.toString())) {
    			} else if (escType.equals(EscType.ESC_RVC.toString())) {
    				final char c = (char) (outListA.get(2).equals("!")? 0: 1);
    				final String text = String.format("", GS, c);
    				out.append(text);
    			} else if (escType.equals(EscType.ESC_SC.toString())) {
    			} else if (escType.equals(EscType.ESC_1C.toString())) {
    				// ESC_1C to ESC_4C set both multipliers and send the packed size: high nibble
    				// width-1, low nibble height-1. So 2 wide by 1 high is 0x10.
    				mWidth = 1;
    				mHeight = 1;
    				final String text = String.format("", GS, 0x00);
    				out.append(text);
    			} else if (escType.equals(EscType.ESC_2C.toString())) {
    				mWidth = 2;
    				mHeight = 1;
    				final String text = String.format("", GS, 0x10);
    				out.append(text);
    			} else if (escType.equals(EscType.ESC_3C.toString())) {
    				mWidth = 1;
    				mHeight = 2;
    				final String text = String.format("", GS, 0x01);
    				out.append(text);
    			} else if (escType.equals(EscType.ESC_4C.toString())) {
    				mWidth = 2;
    				mHeight = 2;
    				final String text = String.format("", GS, 0x11);
    				out.append(text);
    			} else if (escType.equals(EscType.ESC_HC.toString())) {
    				// Integer.valueOf throws NumberFormatException on an empty or non-numeric
    				// field. A value outside 1..8 falls back to 1.
    				final int value = Integer.valueOf(outListA.get(3));
    				if (1 <= value && value <= 8) {
    					mWidth = value;
    				} else {
    					mWidth = 1;
    				}
    				// The width changes and the height is kept. With width 3 and a stored height
    				// of 2, this gives (2<<4)|1 = 0x21.
    				final char c = (char) (((mWidth - 1) << 4) | (mHeight - 1));
    				final String text = String.format("", GS, c);
    				out.append(text);
    			} else if (escType.equals(EscType.ESC_VC.toString())) {
    				final int value = Integer.valueOf(outListA.get(3));
    				if (1 <= value && value <= 8) {
    					mHeight = value;
    				} else {
    					mHeight = 1;
    				}
    				// Same packing as the width case, but only the height changes. Width 1 with
    				// height 4 gives 0x03.
    				final char c = (char) (((mWidth - 1) << 4) | (mHeight - 1));
    				final String text = String.format("", GS, c);
					out.append(text);
    			} else if (escType.equals(EscType.ESC_FC.toString())) {
    			} else if (escType.equals(EscType.ESC_CA.toString())) {
    			} else if (escType.equals(EscType.ESC_RA.toString())) {
    			} else if (escType.equals(EscType.ESC_LA.toString())) {
    			} else if (escType.equals(EscType.ESC_N.toString())) {
    				// ESC_N resets the size to 1x1 and sends four reset commands.
    				mWidth = 1;
    				mHeight = 1;
    				String text = String.format("", GS, 0x00);
    				out.append(text);
    				text = String.format("", ESC, 0x00);
    				out.append(text);
    				text = String.format("", ESC, 0x00);
    				out.append(text);
    				text = String.format("", GS, 0x00);
    				out.append(text);
    			} else if (escType.equals(EscType.ESC_TBC.toString())) {
    			} else if (escType.equals(EscType.ESC_TPC.toString())) {
    			} else if (escType.equals(EscType.ESC_STC.toString())) {
    			} else {
    				// 対象外
    			}
    			// Field 1 holds the full command text, so its length is the exact amount to drop
    			// from data.
    			data = data.substring(outListA.get(1).length()); // ESCコマンド削除
    			dataLen = data.length();
			} else {
    			// 次のESCまでは変換済みのためout出力
				out.append(data.substring(0, p));
    			data = data.substring(p);
    			dataLen = data.length();
    		}
    	}

    	final byte[] response = getBytes(out.toString());
    	if (response.length > 0) {
    		in.add(response);
    	}
    	return in;
    }

    /**
     * Adds only an empty entry, so a later addCrLf puts CR LF on this entry and not on earlier
     * data.
     */
    @Override
    public List<byte[]> cutPaper(List<byte[]> in, int percentage) {

    	// percentageは未使用
    	in.add(new byte[] {});
    	return in;
    }
    
    /**
     * A registered logo is sent as a GS v 0 raster. Width is given in bytes (pixels/8) and height
     * in dots, each as a low byte then a high byte. Without a logo, numbers 1..10 send the
     * printer's stored-image command and other numbers add nothing.
     */
    @SuppressWarnings("boxing")
    @Override
    public List<byte[]> printBitmap(List<byte[]> in, int bitmapNumber) {
        if (imageMap.containsKey(bitmapNumber)) {
        	final int size = in.size();
    		if (size > 0) {
    			// 実際にデータがある場合は、改行する
    			in = addCrLf(in);
    		}
        	final ImageData imageData = imageMap.get(bitmapNumber);
        	final ByteArrayOutputStream out = new ByteArrayOutputStream();
        	out.write(GS);
        	out.write(0x76);
        	out.write(0x30);
        	out.write(0x30);
        	// For example, a 384x300 logo sends 48,0 for the width and 44,1 for the height.
        	out.write((imageData.mWidth / 8) % 256);
        	out.write((imageData.mWidth / 8) / 256);
        	out.write(imageData.mHeight % 256);
        	out.write(imageData.mHeight / 256);
        	try {
        		// ByteArrayOutputStream inherits write(byte[]) from OutputStream, which declares
        		// IOException, so the catch is needed to compile.
        		out.write(imageData.mData);
    			// ロゴ印字時などはマージンを一時的に0にして印字する
    			changeLeftMargin(in, 0);
    			in.add(out.toByteArray());
    			changeLeftMargin(in, getLeftMargin());
        	} catch (IOException e) {
        		// ここは通って来ない。
        	}
        } else {
        	// ロゴが設定されていない場合は、イメージ番号をそのままプリンタに送る
        	if (1 <= bitmapNumber && 10 >= bitmapNumber) {
        		// The image number is sent as one raw byte, already limited to 1..10.
        		final byte[] response =
        			{
        				FS, 0x70,
        				(byte) bitmapNumber,
						0x30
						};
    			// ロゴ印字時などはマージンを一時的に0にして印字する
    			changeLeftMargin(in, 0);
    			in.add(response);
    			changeLeftMargin(in, getLeftMargin());
        	}
        }
    	return in;
    }

    // UPの場合、無し
    @Override
    public List<byte[]> printTopLogo(List<byte[]> in) {
		// ロゴ印字時などはマージンを一時的に0にして印字する
		changeLeftMargin(in, 0);
		// No logo data is sent; only an empty entry is added between the margin commands.
		in.add(new byte[] {});
		changeLeftMargin(in, getLeftMargin());
    	return in;
    }

    // UPの場合、無し
    @Override
    public List<byte[]> printBottomLogo(List<byte[]> in) {
		// ロゴ印字時などはマージンを一時的に0にして印字する
		changeLeftMargin(in, 0);
		// Same as printTopLogo: an empty entry between the zero-margin and restored-margin
		// commands.
		in.add(new byte[] {});
		changeLeftMargin(in, getLeftMargin());
    	return in;
    }

    @SuppressWarnings("boxing")
	private List<byte[]> changeLeftMargin(List<byte[]> in, int margin) {

    	// Sends GS L with a little-endian margin. Values at or below 0 give 0,0, values at or
    	// above 0xFFFF give 255,255, and for example 300 gives 44,1. Adds nothing when margin
    	// changes are off.
    	if (isChangeLogoMargin()) {
    		final ByteArrayOutputStream out = new ByteArrayOutputStream();
    		out.write(GS);
    		out.write('L');
    		if (0 >= margin) {
    			out.write(0);
    			out.write(0);
    		} else if (0xFFFF <= margin) {
    			out.write(255);
    			out.write(255);
    		} else {
    			out.write((byte) (margin % 256));
    			out.write((byte) (margin / 256));
    		}
    		in.add(out.toByteArray());
    	}
    	return in;
    }

    @SuppressWarnings("boxing")
    @Override
    public List<byte[]> feedLines(List<byte[]> in, int cnt) {

    	// The count is clamped to 0..255, so -3 sends 0 and 300 sends 255. The byte cast of 255 is
    	// -1 in Java but goes out as 0xFF.
    	if (0 >= cnt) {
    		cnt = 0;
    	} else if (255 <= cnt){
    		cnt = 255;
    	}
    	final byte[] response = new byte[3];
    	response[0] = ESC;
    	response[1] = 'd';
    	response[2] = (byte) cnt;
    	in.add(response);
    	return in;
    }

    @SuppressWarnings("boxing")
    @Override
    public List<byte[]> feedUnits(List<byte[]> in, int cnt) {

    	// Same clamp as feedLines, but ESC J feeds by units rather than by lines.
    	if (0 >= cnt) {
    		cnt = 0;
    	} else if (255 <= cnt){
    		cnt = 255;
    	}
    	final byte[] response = new byte[3];
    	response[0] = ESC;
    	response[1] = 'J';
    	response[2] = (byte) cnt;
    	in.add(response);
    	return in;
    }

    @SuppressWarnings("boxing")
    @Override
    public List<byte[]> barCode(List<byte[]> in,
                                BarCodeSymbology symbology,
                                int bar,  // Not use
                                int height,
                                BarCodeAlignment alignment,
                                BarCodeTextPosition textPosition,
                                String data) {

    	// c is the barcode type code, picked from the symbology and the character count. If it
    	// stays 0, because the length is wrong or the symbology is not handled, nothing is added
    	// to the list.
    	char c;
    	final byte[] dataBytes = getBytes(data);
    	// The length counts String characters, while the data loop indexes the encoded bytes by
    	// that same count.
    	final Integer dataLen = data.length();
    	c = 0;
    	switch (symbology) {
    	case BAR_UPCA:
    		// UPC-A accepts 11 or 12 characters. 10 or 13 leaves c at 0.
    		if (11 <= dataLen && dataLen <= 12) {
    			c = 0x41;
    		}
    		break;
    	case BAR_UPCE:
    		if (11 <= dataLen && dataLen <= 12) {
    			c = 0x42;
    		}
    		break;
    	case BAR_JAN13:
    		if (12 <= dataLen && dataLen <= 13) {
    			c = 0x43;
    		}
    		break;
    	case BAR_JAN8:
    		if (7 <= dataLen && dataLen <= 8) {
    			c = 0x44;
    		}
    		break;
    	case BAR_CODE39:
    		if (1 <= dataLen) {
    			c = 0x45;
    		}
    		break;
    	case BAR_ITF:
    		// ITF needs an even, non-zero count: 6 passes and 7 is rejected.
    		if (1 <= dataLen && dataLen % 2 == 0) {
    			c = 0x46;
    		}
    		break;
    	case BAR_CODABAR:
    		if (1 <= dataLen) {
    			c = 0x47;
    		}
    		break;
    	case BAR_CODE93:
    		if (1 <= dataLen) {
    			c = 0x48;
    		}
    		break;
    	case BAR_CODE128:
    		if (1 <= dataLen) {
    			c = 0x49;
    		}
    		break;
    	default:
    		break;
    	}
    	if (c != 0) {
    		final ByteArrayOutputStream response = new ByteArrayOutputStream();
    		int loop;
    		response.write(GS);
    		response.write('f');
    		response.write(0);
    		// 印字位置
    		response.write(GS);
    		response.write('H');
			// BAR_ABOVE sends 1 and BAR_BELOW sends 2. Any other position sends 0.
			switch (textPosition) {
			case BAR_ABOVE:
	    		response.write(1);
				break;
			case BAR_BELOW:
	    		response.write(2);
				break;
			default:
	    		response.write(0);
				break;
			}
			// バーコード高さ
    		final Integer h = height;
    		response.write(GS);
    		response.write('h');
    		// byteValue keeps only the low 8 bits, so a height of 300 is sent as 44.
    		response.write(h.byteValue());

    		response.write(GS);
    		response.write('k');
    		// バーコードタイプ
    		response.write(c);
    		// バーコードサイズ
    		response.write(dataLen.byteValue());
    		// バーコードデータ
    		for (loop = 0; loop < dataLen; loop++) {
    			// errFlag starts true, and each byte must pass the character set for the chosen
    			// type to clear it.
    			boolean errFlag = true;
            	switch (c) {
            	case 0x41:
            	case 0x42:
            	case 0x43:
            	case 0x44:
            	case 0x46:
            		if (('0' <= dataBytes[loop]) && (dataBytes[loop] <= '9')) {
            			errFlag = false;
            		}
            		break;
            	case 0x45:
        			if (('0' <= dataBytes[loop]) && (dataBytes[loop] <= '9')) {
            			errFlag = false;
            		} else if (('A' <= dataBytes[loop]) && (dataBytes[loop] <= 'Z')) {
            			errFlag = false;
            		} else if (dataBytes[loop] == ' '
            				|| dataBytes[loop] == '$'
            				|| dataBytes[loop] == '%'
            				|| dataBytes[loop] == '+'
            				|| dataBytes[loop] == '-'
            				|| dataBytes[loop] == '.'
            				|| dataBytes[loop] == '/') {
            			errFlag = false;
            		} else {
            			// 正しいデータではない
            		}
            		break;
            	case 0x47:
            		if (('0' <= dataBytes[loop]) && (dataBytes[loop] <= '9')) {
            			errFlag = false;
            		} else if (('A' <= dataBytes[loop]) && (dataBytes[loop] <= 'D')) {
            			errFlag = false;
            		} else if (dataBytes[loop] == '$'
            				|| dataBytes[loop] == '%'
            				|| dataBytes[loop] == '+'
            				|| dataBytes[loop] == '-'
            				|| dataBytes[loop] == '.'
            				|| dataBytes[loop] == '/'
            				|| dataBytes[loop] == ':') {
            			errFlag = false;
            		} else {
            			// 正しいデータではない
            		}
            		break;
            	case 0x48:
            	case 0x49:
            		// 全データが対応
            		if (dataBytes[loop] >= 0) {
            			errFlag = false;
            		}
            		break;
            	default:
            		break;
            	}
            	if (errFlag) {
           			// Reset drops every header byte written so far. After the break, an empty
           			// entry is still added below, and the previous entry still gets CR LF.
           			response.reset();
           			break;
            	}
            	response.write(dataBytes[loop]);
    		}

			// CR LF is added to the end of the previous entry so the barcode starts on a new line.
			final int size = in.size();
			if (size > 0) {
				// 実際にデータがある場合は、改行する
				in = addCrLf(in);
			}

			in.add(response.toByteArray());
    	}


    	return in;
    }

    @Override
    public List<byte[]> twoDimensionCode(List<byte[]> in,
                                         BarCodeSymbology symbology,  // Not use
                                         int moduleSize,  // Not use
                                         int version,
                                         int quietZone,  // Not use
                                         int maskPattern,  // Not use
                                         int errorLevel,  // Not use
                                         BarCodeAlignment alignment,  // Not use
                                         String data) {

    	// Prints the QR code as bands of 24 dot rows. Line spacing is set to 0 first, so the bands
    	// join with no gaps. Each band is placed with an ESC $ position taken from getLeftMergin
    	// and sent through twoDimensionCodeLine. ESC 2 at the end sends the printer's default line
    	// spacing command.
    	int p = 0;
    	ByteArrayOutputStream response = new ByteArrayOutputStream();

        QREncode qrEncode = new QREncode(mEncoding);
        getBytes(response.toString());

        // get buffer size & display size.
        int[] xsize = new int[1];
        int[] ysize = new int[1];
    	// getBufSize returns the bit buffer length and fills the byte width and the row count
    	// through the one-element arrays.
    	int size = qrEncode.getBufSize(version, xsize, ysize);
    	byte[] bitdata = new byte[size];
    	// generate
        qrEncode.DevelopQRCode(data, bitdata, version);

    	// 描画処理
    	byte X = (byte) xsize[0];
    	// 描画bitデータ長
    	byte bufSize;
    	byte linesize = 24;
        int ysizeTmp = ysize[0];
        // 行開始bit位置
        p = 0;

        response.write(ESC);
        response.write(0x33);
        response.write(0x00);
        in.add(response.toByteArray());
        response.reset();

        while (ysizeTmp > 0) {
        	// Each band buffer is X*24 bytes, but only the rows that are left are copied in, and
        	// bufSize passes the real row count. For 57 rows the bands are 24, 24 and 9, starting
        	// at byte offsets 0, 24X and 48X.
        	byte[] data_buf = new byte[X * linesize];
        	if (ysizeTmp < linesize) {
        		bufSize = (byte) (ysizeTmp & 0xFF);
        	} else {
        		bufSize = linesize;
        	}
        	System.arraycopy(bitdata, p * linesize * X, data_buf, 0, X * bufSize);
        	ysizeTmp -= linesize;
        	p++;
        	response.write(ESC);
        	response.write('$');
        	// write(int) sends only the low 8 bits of the position. The high byte is always 0.
        	response.write(qrEncode.getLeftMergin(version));
        	response.write(0x00);
			in.add(response.toByteArray());
			response.reset();

        	twoDimensionCodeLine(in, data_buf, X, bufSize);
        }
        response.reset();
        response.write(ESC);
        response.write('2');
        in.add(response.toByteArray());
        return in;
    }

	/**
	 * Sends one band as a GS v 0 raster, xSize bytes wide and ySize dots high, followed by LF.
	 * After each band the configured margin is sent again when isChangeLogoMargin is true.
	 */
	public List<byte[]> twoDimensionCodeLine(List<byte[]> in, byte[] bitdata, int xSize, int ySize) {

    	ByteArrayOutputStream response = new ByteArrayOutputStream();
		response.write(GS);
		response.write(0x76);
		response.write(0x30);
		response.write(0x30);
		response.write(xSize % 256);
		response.write(xSize / 256);
		response.write(ySize % 256);
		response.write(ySize / 256);
		try {
			response.write(bitdata);
			// 改行
			response.write(LF);
			in.add(response.toByteArray());
			changeLeftMargin(in, getLeftMargin());
		} catch (IOException e) {
			// ここは通って来ない
		}
		return in;
	}

    @SuppressWarnings("boxing")
    @Override
    public List<byte[]> fontSelect(List<byte[]> in, int pitch) {
		final byte[] cmd = new byte[3];

    	// Pitch 1 sends ESC M 0 and pitch 2 sends ESC M 1. Any other pitch adds nothing and leaves
    	// mFont as it was.
    	if (1 <= pitch && pitch <= 2) {
    		cmd[0] = ESC;
    		cmd[1] = 'M';
    		switch (pitch) {
    		case 1:
    			mFont = 0;
    			break;
    		case 2:
    			mFont = 1;
    			break;
    		default:
    			mFont = 0;
    			break;
    		}
    		cmd[2] = (byte) mFont;
    		in.add(cmd);
    	}
    	return in;
    }

    @Override
    public List<byte[]> printCrLf(List<byte[]> in){
    	// CR LF is added to the last existing entry. An empty list gets an empty entry instead.
    	final int size = in.size();
		if (size > 0) {
			// 実際にデータがある場合は、改行する
			in = addCrLf(in);
		} else {
			in.add(new byte[] {});
		}
    	return in;
    }

    @Override
    public List<byte[]> printCrLf(List<byte[]> in, String escType) {

		// Every listed type gives the same line break. Any other type leaves the list unchanged.
		if (escType.equals(EscType.ESC_P.toString())) {
			// 印刷
			in = printCrLf(in);
		} else if (escType.equals(EscType.ESC_FP.toString())) {
			// 印刷かつフィードスタート (FeedLFのみ)
			in = printCrLf(in);
		} else if (escType.equals(EscType.ESC_SP.toString())) {
			// 印刷かつストップ
			in = printCrLf(in);
		} else if (escType.equals(EscType.ESC_LF.toString())) {
			// フィードスタート
			in = printCrLf(in);
		} else if (escType.equals(EscType.ESC_UF.toString())) {
			// フィードスタート
			in = printCrLf(in);
		} else if (escType.equals(EscType.ESC_B.toString())) {
			in = printCrLf(in);
		} else if (escType.equals(EscType.ESC_TL.toString())) {
			in = printCrLf(in);
		} else if (escType.equals(EscType.ESC_BL.toString())) {
			in = printCrLf(in);
		}
    	return in;
    }

    @SuppressWarnings("boxing")
	@Override
    public byte[] setBitmap(Bitmap[] data) {
    	// Builds one FS q block holding every bitmap: a count byte, then for each image its
    	// width/8 and height/8 as low and high bytes, then gray2imgY data at threshold 200. For
    	// example, 384x96 gives 48,0,12,0.
    	final ByteArrayOutputStream out = new ByteArrayOutputStream();
    	out.write(FS);
    	out.write('q');
    	// ロゴ数
    	out.write(data.length);
    	Integer width;
    	Integer height;
    	for (int loop = 0; loop < data.length; loop++) {
    		try {
    			width = data[loop].getWidth();
    			height = data[loop].getHeight();
    			out.write((width / 8) % 256);
    			out.write((width / 8) / 256);
    			out.write((height / 8) % 256);
    			out.write((height / 8) / 256);
    			out.write(gray2imgY(width, height, bmp2gray(data[loop]), 200));
    		} catch (IOException e) {
    		}
    	}
        return out.toByteArray();
    }

    // ロゴ登録
    @SuppressWarnings("boxing")
	@Override
    public byte[] setBitmap(int imageNo, Bitmap data) {
    	// Nothing is sent to the printer, and an empty array is returned in both cases. A null
    	// bitmap removes the entry. Otherwise the gray2imgX data is stored with its pixel size,
    	// and printBitmap later divides the width by 8.
    	if (data == null) {
    		// データなし = 削除
    		imageMap.remove(imageNo);
    		return new byte[0];
    	} else {
    		Integer width = data.getWidth();
    		Integer height = data.getHeight();
			// 疑似ロゴを作成
    		imageMap.put(imageNo, new ImageData(gray2imgX(width, height, bmp2gray(data), 200), width, height));
    		return new byte[0];
    	}
    }

	/**
	 * Replaces the last entry with a copy that ends in CR LF. The list must not be empty, since
	 * get(size - 1) would throw; every caller checks the size first.
	 */
	private List<byte[]> addCrLf(List<byte[]> in) {
		final int size = in.size();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(in.get(size - 1));
		} catch (IOException e) {
		}
		// 改行
		out.write(CR);
		// 改行
		out.write(LF);
		// 最終データを置き換え
		in.set(size - 1, out.toByteArray());
		return in;
	}

	/**
	 * 印字イメージデータ保持
	 */
	private static class ImageData {
		/**
		 * mData holds the raster from gray2imgX; mWidth and mHeight are the bitmap size in pixels.
		 */
		public byte[] mData;
		public int mWidth;
		public int mHeight;

		public ImageData(byte[] data, int width, int height) {
			mData = data;
			mWidth = width;
			mHeight = height;
		}
	}
}
