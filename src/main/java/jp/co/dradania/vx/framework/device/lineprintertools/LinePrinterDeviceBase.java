/*
 * Holds what line printer devices share: integer codes for character sets, code pages and
 * multibyte modes, their enum forms, the Response result codes and the current settings.
 * Subclasses implement open, close, write, getConverter and getLineChars, and may override the
 * methods that by default do nothing or report SUCCESS. Each int-taking setter looks the int up in
 * a table, then calls the enum setter. The constructor fills only the multibyte table, so the
 * character set and page mode tables start empty.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class LinePrinterDeviceBase{
	public static final int CHARACTERSET_USA = 0;
	public static final int CHARACTERSET_FRANCE = 1;
	public static final int CHARACTERSET_GERMANY = 2;
	public static final int CHARACTERSET_UK = 3;
	public static final int CHARACTERSET_DENMARK = 4;
	public static final int CHARACTERSET_SWEDEN = 5;
	public static final int CHARACTERSET_ITALY = 6;
	public static final int CHARACTERSET_SPAIN = 7;
	public static final int CHARACTERSET_JAPAN = 8;
	public static final int CHARACTERSET_NORWAY = 9;
	public static final int CHARACTERSET_DENMARK2 = 10;
	public static final int CHARACTERSET_SPAIN2 = 11;
	public static final int CHARACTERSET_LATINAMERICA = 12;
	public static final int CHARACTERSET_KOREA = 13;

	/**
	 * Page mode codes are not contiguous, so enum ordinals cannot stand in for them. For example,
	 * PAGEMODE_PC866 is ordinal 6 in PageMode but 0x11 here, so mPageModeTbl must hold the
	 * pairing.
	 */
	public static final int PAGEMODE_PC437 = 0;
	public static final int PAGEMODE_KANA = 1;
	public static final int PAGEMODE_PC850 = 2;
	public static final int PAGEMODE_PC860 = 3;
	public static final int PAGEMODE_PC863 = 4;
	public static final int PAGEMODE_PC865 = 5;
	public static final int PAGEMODE_PC866 = 0x11;
	public static final int PAGEMODE_PC852 = 0x12;
	public static final int PAGEMODE_PC858 = 0x13;
	public static final int PAGEMODE_WPC1253 = 0x18;
	public static final int PAGEMODE_PC737 = 0x1D;
	public static final int PAGEMODE_PC862 = 0x20;
	public static final int PAGEMODE_WPC1257 = 0x2E;
	public static final int PAGEMODE_771 = 0x2F;
	public static final int PAGEMODE_PC720 = 0x32;
	public static final int PAGEMODE_TIS620 = 0x1A;
	public static final int PAGEMODE_USER = 0xFF;

	public static final int MULTICHARMODE_JIS = 0;
	public static final int MULTICHARMODE_JISKANJI = 1;
	public static final int MULTICHARMODE_SHIFTJIS = 2;
	public static final int MULTICHARMODE_BIG5 = 3;
	public static final int MULTICHARMODE_TIS620 = 4;
	
	/**
	 * mCharacterSet and mPageMode stay null until a setter succeeds, while the constructor starts
	 * mMulticharMode at MULTICHARMODE_JIS.
	 */
	protected CharacterSet mCharacterSet;
	protected PageMode mPageMode;
	protected MultiCharMode mMulticharMode;
	/**
	 * These tables map each enum to its device code. A key missing from a table makes the matching
	 * setter reject that value.
	 */
	protected Map<CharacterSet, Integer> mCharacterSetTbl = new HashMap<CharacterSet, Integer>();
	protected Map<PageMode, Integer> mPageModeTbl = new HashMap<PageMode, Integer>();
	protected Map<MultiCharMode, Integer> mMultiCharModeTbl = new HashMap<MultiCharMode, Integer>();
	protected int mLeftMargin = 0;
	protected int[] mLineChars;
	protected int mWidth;
	protected int mFeedLines;
	/**
	 * Subclasses write the last failure code here, and getLastError returns it; the initial 0
	 * equals Response.SUCCESS.
	 */
	protected int mLastError = 0;
	protected LinePrinterConvertBase mLinePrinterConvert;
	
    /**
     * 0 means success and every other code is negative. LanUp400 returns these codes from open,
     * close and getStatus and stores them in mLastError.
     */
    public class Response{
    	/** 成功 */
    	public static final int SUCCESS = 0;
    	/** 指定パラメータエラー */
    	public static final int ERR_PARAMETER = -1;
    	/** デバイス未オープン */
    	public static final int ERR_NOTOPEN = -2;
    	/** 他プロセスでのデバイス（プリンタ）使用中 */
    	public static final int ERR_OPENCONFLICT = -3;
    	public static final int ERR_SERVICE_NOTRUNNING = -4;
    	public static final int ERR_SERVICE_CONNECTION = -5;
    	public static final int ERR_BOARD_NOTRUNNING = -6;
    	public static final int ERR_BOARD_CONNECTION = -7;
    	public static final int ERR_POWER_FAILURE = -8;
    	/** プリンタ接続後、タイムアウト */
    	public static final int ERR_TIMEOUT = -9;
    	
    	/**
    	 * LanUp400 reports this code for socket failures and for status replies that never arrive.
    	 */
    	public static final int ERR_PRINTER_CONNECTION = -109;

    	// プリンタから送信されるステータスコード
    	// オーバーヒートエラー
    	public static final int ERR_OVERHEAT = -106;
    	// プリンタエラー
    	public static final int ERR_HEADOPEN = -105;
    	// 用紙切れエラー
    	public static final int ERR_PAPEREMPTY = -104;
    	// 紙詰まりエラー
    	public static final int ERR_PAPERJAM = -103;
    	// プリンタオフライン
    	public static final int ERR_OFFLINE = -108;
    	// 送信時バッファフルエラー
    	public static final int ERR_BUFFEROVER = -115;
    	// 回復不能エラー
    	public static final int ERR_UNRECOVERABLE = -116;
    	// その他エラー
    	public static final int ERR_UNDEFINED = -117;
    	// ビジー状態
    	public static final int ERR_BUSY = -112;

    	// ユーザによるキャンセル
    	public static final int CANCELED = -118;

    }

    public enum CharacterSet{
        CHARACTERSET_USA,
        CHARACTERSET_FRANCE,
        CHARACTERSET_GERMANY,
        CHARACTERSET_UK,
        CHARACTERSET_DENMARK,
        CHARACTERSET_SWEDEN,
        CHARACTERSET_ITALY,
        CHARACTERSET_SPAIN,
        CHARACTERSET_JAPAN,
        CHARACTERSET_NORWAY,
        CHARACTERSET_DENMARK2,
        CHARACTERSET_SPAIN2,
        CHARACTERSET_LATINAMERICA,
        CHARACTERSET_KOREA,
    }

    public enum PageMode{
        PAGEMODE_PC437,
        PAGEMODE_KANA,
        PAGEMODE_PC850,
        PAGEMODE_PC860,
        PAGEMODE_PC863,
        PAGEMODE_PC865,
        PAGEMODE_PC866,
        PAGEMODE_PC852,
        PAGEMODE_PC858,
        PAGEMODE_WPC1253,
        PAGEMODE_PC737,
        PAGEMODE_PC862,
        PAGEMODE_WPC1257,
        PAGEMODE_771,
        PAGEMODE_PC720,
        PAGEMODE_TIS620,
        PAGEMODE_USER
    }

    public enum MultiCharMode{
        MULTICHARMODE_JIS,
        MULTICHARMODE_JISKANJI,
        MULTICHARMODE_SHIFTJIS,
        MULTICHARMODE_BIG5,
        MULTICHARMODE_TIS620
    }

    /**
     * Each multibyte enum is mapped to the constant of the same name, whose value equals the
     * enum's ordinal.
     */
    protected LinePrinterDeviceBase(){
        mMultiCharModeTbl.put(MultiCharMode.MULTICHARMODE_JIS, MULTICHARMODE_JIS);
        mMultiCharModeTbl.put(MultiCharMode.MULTICHARMODE_JISKANJI, MULTICHARMODE_JISKANJI);
        mMultiCharModeTbl.put(MultiCharMode.MULTICHARMODE_SHIFTJIS, MULTICHARMODE_SHIFTJIS);
        mMultiCharModeTbl.put(MultiCharMode.MULTICHARMODE_BIG5, MULTICHARMODE_BIG5);
        mMultiCharModeTbl.put(MultiCharMode.MULTICHARMODE_TIS620, MULTICHARMODE_TIS620);
        mMulticharMode = MultiCharMode.MULTICHARMODE_JIS;
    }

    public abstract int open();
	
	public abstract int close();
	
	public abstract LinePrinterConvertBase getConverter();
	
	public abstract int[] getLineChars(); 
	
	/**
	 * init does nothing, and getStatus and both setImage forms report SUCCESS without touching a
	 * device.
	 */
	public void init() throws IOException{};
	
	public abstract void write(final byte[] data) throws IOException;
	
	public int getStatus(){
		
		return Response.SUCCESS;
	}
	public int setImage(final int bitmapNumber, final byte[] data){
		return Response.SUCCESS;
	}
	public int setImage(final byte[] data){
		return Response.SUCCESS;
	}
	
	/**
	 * Scans the table keys one by one; comparing an Integer with an int unboxes it, so values are
	 * compared. Returns false when no key maps to the code, which is every time while the table is
	 * empty. If two keys shared a code, HashMap iteration order would decide which one is chosen.
	 */
	public boolean setCharacterSet(final int characterSet){
		boolean response = false;
		Set<CharacterSet> tbl = mCharacterSetTbl.keySet();
		for(CharacterSet key : tbl){
			if(mCharacterSetTbl.get(key) == characterSet){
				setCharacterSet(key);
				response = true;
				break;
			}
		}
		return response;
	}
	/**
	 * The enum is accepted only if the table has an entry for it; null or unregistered values
	 * leave mCharacterSet unchanged.
	 */
	public boolean setCharacterSet(final CharacterSet characterSet){
		boolean response = false;
		if(mCharacterSetTbl.get(characterSet) != null){
			mCharacterSet = characterSet;
			response = true;
		}
		return response;
	}
	/**
	 * Uses the same lookup against mPageModeTbl: 0x11 selects PAGEMODE_PC866 only after a subclass
	 * has registered that pair.
	 */
	public boolean setPageMode(final int pageMode){
		boolean response = false;
		Set<PageMode> tbl = mPageModeTbl.keySet();
		for(PageMode key : tbl){
			if(mPageModeTbl.get(key) == pageMode){
				setPageMode(key);
				response = true;
				break;
			}
		}
		return response;
	}
	public boolean setPageMode(final PageMode pageMode){
		boolean response = false;
		if(mPageModeTbl.get(pageMode) != null){
			mPageMode = pageMode;
			response = true;
		}
		return response;
	}
	/**
	 * Uses the same lookup against the table the constructor fills, so codes 0 to 4 are found.
	 */
	public boolean setMulticharMode(final int multicharMode){
		boolean response = false;
		Set<MultiCharMode> tbl = mMultiCharModeTbl.keySet();
		for(MultiCharMode key : tbl){
			if(mMultiCharModeTbl.get(key) == multicharMode){
				setMulticharMode(key);
				response = true;
				break;
			}
		}
		return response;
	}
	/**
	 * Unlike the other enum setters, checks no table and always returns true, even for null.
	 */
	public boolean setMulticharMode(final MultiCharMode multicharMode){
	    boolean response = true;
	    mMulticharMode = multicharMode;
	    return response;
	}
	/**
	 * The single-argument form clears the logo margin flag.
	 */
	public void setLineChars(final int width){
		setLineChars(width, false);
	}
	
	private boolean mChangeLogoMargin = false;
	
	public boolean isChangeLogoMargin() {
		return mChangeLogoMargin;
	}

	/**
	 * Stores only the width and the flag; mLineChars is left unchanged.
	 */
	public void setLineChars(final int width, boolean bChangeMarginForLogo){	
		mWidth = width;
		mChangeLogoMargin = bChangeMarginForLogo;
	}

	public int getLastError(){
		return mLastError;
	}
	
	public int getFeedLines(){
		return mFeedLines;
	}
	
	public void setConverter(LinePrinterConvertBase converter){
		this.mLinePrinterConvert = converter;
	}

    /**
     * These session hooks do nothing by default and report SUCCESS.
     */
    public int openPrinterSession(){
        return Response.SUCCESS;
    }

    public int closePrinterSession(){
        return Response.SUCCESS;
    }
    
    public int getLeftMargin(){
    	return mLeftMargin;
    }
}
