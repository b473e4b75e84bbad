/*
 * Builds the printer-specific setup for one model family. The constructor fills the base class's
 * character-set and page-mode lookup tables, sets the feed count and sets two line widths. initCmd
 * reads mMulticharMode and mWidth to build one byte sequence that resets and configures the
 * printer, and it also stores the computed mLeftMargin in the base-class field. getConverter picks
 * a Java charset name from the same mMulticharMode, so the command bytes and the text encoding
 * both follow one mode value.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import java.io.ByteArrayOutputStream;

/**
 * Device definition of UP-400 series.
 */
public abstract class DeviceUp400 extends LinePrinterDeviceBase {

	/**
	 * Control-byte prefixes that begin every command written in initCmd.
	 */
	private static final byte ESC = 0x1b;
	private static final byte FS = 0x1c;
	private static final byte GS = 0x1d;

	/**
	 * Each put links an option to the number this class uses for it, and the USA character set is
	 * made current. The tables are filled but initCmd does not read them; its command arguments
	 * are written as literals.
	 */
	public DeviceUp400() {
        // 文字セットテーブル
        mCharacterSet = CharacterSet.CHARACTERSET_USA;
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_USA, 0);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_FRANCE, 1);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_GERMANY, 2);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_UK, 3);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_DENMARK, 4);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_SWEDEN, 5);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_ITALY, 6);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_SPAIN, 7);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_JAPAN, 8);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_NORWAY, 9);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_DENMARK2, 10);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_SPAIN2, 11);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_LATINAMERICA, 12);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_KOREA, 13);

        // ページモードテーブル
        mPageModeTbl.put(PageMode.PAGEMODE_PC437, 0);
        // Values are looked up by key, so the jump from 5 to 17 below and the later gaps need no
        // filler entries.
        mPageModeTbl.put(PageMode.PAGEMODE_KANA, 1);
        mPageModeTbl.put(PageMode.PAGEMODE_PC850, 2);
        mPageModeTbl.put(PageMode.PAGEMODE_PC860, 3);
        mPageModeTbl.put(PageMode.PAGEMODE_PC863, 4);
        mPageModeTbl.put(PageMode.PAGEMODE_PC865, 5);
        mPageModeTbl.put(PageMode.PAGEMODE_PC866, 17);
        mPageModeTbl.put(PageMode.PAGEMODE_PC852, 18);
        mPageModeTbl.put(PageMode.PAGEMODE_PC858, 19);
        mPageModeTbl.put(PageMode.PAGEMODE_WPC1253, 24);
        mPageModeTbl.put(PageMode.PAGEMODE_TIS620, 26);
        mPageModeTbl.put(PageMode.PAGEMODE_PC737, 29);
        mPageModeTbl.put(PageMode.PAGEMODE_PC862, 32);
        mPageModeTbl.put(PageMode.PAGEMODE_WPC1257, 46);
        mPageModeTbl.put(PageMode.PAGEMODE_771, 47);
        mPageModeTbl.put(PageMode.PAGEMODE_PC720, 50);
        mPageModeTbl.put(PageMode.PAGEMODE_USER, 255);

        mFeedLines = 5;

        // 最大横幅定義
        mLineChars = new int[2];
        // Index 0 (44) is the width initCmd compares with mWidth when it computes the left margin;
        // index 1 is 64.
        mLineChars[0] = 44;
        mLineChars[1] = 64;
	}

	/**
	 * Writes everything into one in-memory buffer, whose write(int) throws no IOException. The
	 * order is: reset, two fixed settings, the multibyte-mode block, the text style resets, the
	 * left margin, and then ESC M.
	 */
	protected byte[] initCmd() {
	    ByteArrayOutputStream data = new ByteArrayOutputStream();

        //[ESC@]
        data.write(ESC);
        data.write(0x40);

        //[GS P x y]
        data.write(GS);
        data.write(0x50);
        data.write(0x00);
        data.write(0x00);

        //[GS a n]
        data.write(GS);
        data.write(0x61);
        data.write(0x00);

        // 漢字モード
        if(mMulticharMode == MultiCharMode.MULTICHARMODE_JISKANJI) {
            //[ESC R n]
            data.write(ESC);
            // Every branch sends ESC R and ESC t, and then FS commands, with arguments that depend
            // on the mode. These arguments are literals, so editing the constructor tables does
            // not change them; the 19 used here equals PAGEMODE_PC858 in the page-mode table.
            data.write(0x52);
            data.write(0);
            //[ESC t n]
            data.write(ESC);
            data.write(0x74);
            data.write(19);
            //[FS C n]
            data.write(FS);
            data.write(0x43);
            data.write(0x00);
            //[FS &]
            data.write(FS);
            data.write(0x26);

        }else if(mMulticharMode == MultiCharMode.MULTICHARMODE_BIG5){
            //[ESC R n]
            data.write(ESC);
            // Writes exactly the same bytes as the JIS kanji branch.
            data.write(0x52);
            data.write(0);
            //[ESC t n]
            data.write(ESC);
            data.write(0x74);
            data.write(19);
            //[FS C n]
            data.write(FS);
            data.write(0x43);
            data.write(0x00);
            //[FS &]
            data.write(FS);
            data.write(0x26);

        }else if(mMulticharMode == MultiCharMode.MULTICHARMODE_SHIFTJIS) {
            //[ESC R n]
            data.write(ESC);
            data.write(0x52);
            // Differs from the two branches above in every argument: ESC R takes 8, which equals
            // CHARACTERSET_JAPAN in the constructor table, and the block ends with FS . instead of
            // FS &.
            data.write(8);
            //[ESC t n]
            data.write(ESC);
            data.write(0x74);
            data.write(1);
            //[FS C n]
            data.write(FS);
            data.write(0x43);
            data.write(0x01);
            //[FS .]
            data.write(FS);
            data.write(0x2e);

        }else if(mMulticharMode == MultiCharMode.MULTICHARMODE_TIS620){
            //[ESC R n]
            data.write(ESC);
            // This branch and the fallback branch send no FS C command.
            data.write(0x52);
            data.write(0);
            //[ESC t n]
            data.write(ESC);
            data.write(0x74);
            // 26 equals the PAGEMODE_TIS620 value in the constructor table.
            data.write(26);
            //[FS .]
            data.write(FS);
            data.write(0x2e);

        }else { // 無効または、その他の場合
            //[ESC R n]
            data.write(ESC);
            data.write(0x52);
            data.write(0);
            //[ESC t n]
            data.write(ESC);
            data.write(0x74);
            data.write(19);
            //[FS .]
            data.write(FS);
            data.write(0x2e);
        }


        // 文字サイズ：ノーマル
        //[GS !]
        data.write(GS);
        data.write(0x21);
        data.write(0x00);

        // 強調印字無効
        //[ESC E n]
        data.write(ESC);
        data.write(0x45);
        data.write(0x00);

        // 下線なし
        //[ESC -]
        data.write(ESC);
        data.write(0x2d);
        data.write(0x00);

        // 白黒反転なし
        //[GS B]
        data.write(GS);
        data.write(0x42);
        data.write(0x00);

        //左マージンカウント
        mLeftMargin = 0;
        // 幅が含まれている場合かつ、設定値が基準幅より大きい場合
        if((mLineChars[0] != 0) && (mWidth != 0) && (mLineChars[0] > mWidth)) {
            // 左マージン[（A 1 4）-（A 1）] =  [（A 1 4）-（A 1）]  * 1.625 / 0.125
            //　計算：[（A 1 4）-（A 1）]  * 13
            mLeftMargin = ((mLineChars[0] - mWidth)/2) * 13;
        }
        // 左マージン指定
        //[GS L nL nH]
        data.write(GS);
        // mLeftMargin is reset to 0 on each call and is set only when mWidth is nonzero and below
        // 44. For example, mWidth 32 gives (44 - 32) / 2 = 6 and 6 * 13 = 78, while mWidth 33
        // gives 11 / 2 = 5 after integer division, so 65.
        data.write(0x4c);
        //計算：[（A 1 4）-（A 1）]  * 13
        if(mLeftMargin <= 0) {
            data.write(0x00);
            data.write(0x00);
        //範囲 0~65535
        }else if(65535 <= mLeftMargin) {
            // Margins of 65535 or more are clamped to two 0xff bytes.
            data.write(0xff);
            data.write(0xff);
        }else {
            // The margin is written low byte first; for example, 300 goes out as 44 and then 1.
            data.write(mLeftMargin % 256);
            data.write(mLeftMargin / 256);
        }

        //[ESC M n]
        data.write(ESC);
        data.write(0x4d);
        data.write(0x00);

        return data.toByteArray();
	}

	/**
	 * Returns the field itself, so a caller that changes element 0 changes the width initCmd
	 * compares against.
	 */
	@Override
	public int[] getLineChars() {
		return mLineChars;
	}

    /**
     * Returns mLinePrinterConvert when it is set. Otherwise it builds a ConvertUp400 whose charset
     * name depends on mMulticharMode.
     */
    @Override
    public LinePrinterConvertBase getConverter() {
        LinePrinterConvertBase converter = mLinePrinterConvert;
        if(converter == null) {
        	String charset;
        	switch (mMulticharMode) {
        	case MULTICHARMODE_JISKANJI:
        		charset = "GB2312";
        		break;
            case MULTICHARMODE_BIG5:
                charset = "BIG5";
                break;
        	case MULTICHARMODE_SHIFTJIS:
        		charset = "MS932";
        		break;
        	case MULTICHARMODE_TIS620:
        		charset = "TIS620";
        		break;
        	// Any other mode falls back to ISO-8859-1, just as initCmd falls through to its last
        	// branch.
        	default:
        		charset = "ISO-8859-1";
        		break;
        	}
        	converter = new ConvertUp400(charset);
        }
        return converter;
    }

}
