/*
 * Drives a line printer through a LinePrinterDeviceBase and the converter it supplies, turning
 * text with embedded backslash escapes into byte chunks that are written to the device. A caller
 * opens a device, prints any number of strings or byte blocks, may register bitmaps, and then
 * closes; the print, status, bitmap and close calls return ERR_NOTOPEN until open has succeeded.
 * Plain text is held in a shared buffer and is sent only when most escapes, a raw byte print or
 * close force it out. A cancel flag, guarded by its own lock so another thread can raise it, is
 * checked and consumed before and during printing. Device result codes are mapped onto the
 * Response constants, and I/O failures are reported through the device's last error.
 */
package jp.co.dradania.vx.framework.device;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase.BarCodeAlignment;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase.BarCodeSymbology;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase.BarCodeTextPosition;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase.EscType;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterDeviceBase;
import jp.co.dradania.vx.framework.device.lineprintertools.NetworkPrinterInfo;
import jp.co.dradania.vx.framework.device.lineprintertools.PrinterInfo;
import jp.co.dradania.vx.framework.device.lineprintertools.SerialPrinterInfo;

/**
 * lineprinter制御クラス
 *
 */
public class LinePrinter {

    /**
     * デバイスホスト 接続先。
     */
    public static final String DEVICE_HOST_LOCALHOST = "localhost";

    /**
     * 共通オープン(他アプリでも同時併用可能な利用モード)。
     */
    public static final int OPENMODE_COMMON = 1;

    /**
     * 排他オープン(他アプリでの併用不可能な利用モード)。
     */
    public static final int OPENMODE_EXCLUSIVE = 2;

    // デバイス
    private LinePrinterDeviceBase mDevice = null;
    // 変換クラス
    private LinePrinterConvertBase mConvert = null;
    // 文字列退避用
    private StringBuilder mText = null;
    // 先頭
    private boolean mFirst = true;
    // キャンセルフラグ
    private boolean mIsCancel = false;
    // キャンセルフラグ排他制御用
    private Object mCancelLock = new Object();

    /**
     * LinePrinterクラスのレスポンスコード定義
     * 
     */
    public class Response {
        /**
         * 成功。
         */
        public static final int SUCCESS = 0;

        /**
         * パラメータが不正。
         */
        public static final int ERR_PARAMETER = -1;

        /**
         * デバイスをオープンできていない状態。
         */
        public static final int ERR_NOTOPEN = -2;

        /**
         * 別のアプリが制御しているため制御権を取得できない状態。
         */
        public static final int ERR_OPENCONFLICT = -3;

        /**
         * サービスが応答を返さない状態。
         */
        public static final int ERR_SERVICE_NOTRUNNING = -4;

        /**
         * サービスに接続できない状態。
         */
        public static final int ERR_SERVICE_CONNECTION = -5;

        /**
         * デバイスがオープンできない状態。
         */
        public static final int ERR_BOARD_NOTRUNNING = -6;

        /**
         * デバイスが動作していない状態。
         */
        public static final int ERR_BOARD_CONNECTION = -7;

        /**
         * デバイス電源の断が発生した状態。
         */
        public static final int ERR_POWER_FAILURE = -8;

        /**
         * 動作がタイムアウトした状態。
         */
        public static final int ERR_TIMEOUT = -9;

        /**
         * 復旧不可能なエラーが発生した状態。
         */
        public static final int ERR_UNRECOVERABLE = -116;

        /**
         * バッファフル。
         */
        public static final int ERR_BUFFEROVER = -115;

        /**
         * デバイス使用中エラー。
         */
        public static final int ERR_BUSY = -112;

        /**
         * デバイスオフラインエラー。
         */
        public static final int ERR_OFFLINE = -108;

        /**
         * プリンタエラー。
         */
        public static final int ERR_PRINTER_CONNECTION = -109;

        /**
         * プリントヘッド過熱エラー。
         */
        public static final int ERR_OVERHEAT = -106;

        /**
         * プリントヘッド開状態エラー。
         */
        public static final int ERR_HEADOPEN = -105;

        /**
         * 用紙切れエラー。
         */
        public static final int ERR_PAPEREMPTY = -104;

        /**
         * 紙ジャムエラー。
         */
        public static final int ERR_PAPERJAM = -103;

        /**
         * 予期しないエラーが発生した状態。
         */
        public static final int ERR_UNDEFINED = -117;

        /**
         * キャンセルエラー。
         */
        public static final int CANCELED = -118;
    }

    /**
     * デバイスをオープンする。
     * 
     * @param device
     *            {@link LinePrinterDeviceBase}または、任意のインスタンスを指定。
     * @return レスポンスコード
     */
    public int open(LinePrinterDeviceBase device) {
        // response and pgResult are assigned together, so the value returned is the converted
        // result of the last step that ran; the fields below are set only when both steps succeed.
        int response = Response.SUCCESS;

        // オープンチェック
        if (mDevice != null) {
            // A second open while a device is held is refused as a parameter error, and the held
            // device is left untouched; close must be called first.
            return Response.ERR_PARAMETER;
        }

        // オープン
        int pgResult = response = resultConvert(device.open());
        // The printer session is opened only after the device itself opened; if device.open()
        // fails, its converted code is returned and nothing is stored.
        if (pgResult == Response.SUCCESS) {
            // プリントセッションオープン
            pgResult = response = resultConvert(device.openPrinterSession());
            // When the session fails, its converted code is what the caller gets, not the result
            // of the close below.
            if (pgResult != Response.SUCCESS) {
                // The device is not kept, so close() cannot reach it: it is closed here.
                device.close();
            }
        }

        // 結果チェック
        if (pgResult == Response.SUCCESS) {
            // Success resets the per-session state: an empty text queue, the device's own
            // converter, and mFirst so that the first print runs init().
            mText = new StringBuilder(128);
            mDevice = device;
            mConvert = mDevice.getConverter();
            mFirst = true;
            // The flag is cleared under the same lock that cancel() uses, so a cancel raised while
            // no device was open does not abort the first print of this session.
            synchronized (mCancelLock) {
                mIsCancel = false;
            }
        }
        return response;
    }

    /**
     * デバイスをクローズする。
     * <p/>
     * open()でオープン中の場合のみ有効。
     * 
     * @return レスポンスコード
     */
    public int close() {
        // Close returns the first failure seen: a write error from flushing queued text wins over
        // an error from the device close. Example: flushing fails with getLastError() giving -104
        // and close() giving -9, so the result is ERR_PAPEREMPTY.
        int response = Response.SUCCESS;

        // オープンチェック
        if (mDevice == null) {
            // mDevice is cleared at the end of every close, so a second close returns ERR_NOTOPEN.
            return Response.ERR_NOTOPEN;
        }

        // 残っている文字列をすべて出力する
        if (mText.length() > 0) {
            // Text queued by printNormal without a later flushing escape is printed here with a
            // trailing line break, so it is not dropped at close.
            List<byte[]> list = new ArrayList<byte[]>();
            list = mConvert.printNormal(list, mText.toString());
            list = mConvert.printCrLf(list);
            try {
                write(list);
            } catch (IOException e) {
                // The I/O error pattern used throughout: ERR_UNDEFINED unless the device's last
                // error maps to a specific non-success code. Example: -103 becomes ERR_PAPERJAM,
                // while 0 leaves ERR_UNDEFINED.
                response = Response.ERR_UNDEFINED;
                int pgResult = resultConvert(mDevice.getLastError());
                if (pgResult != Response.SUCCESS) {
                    response = pgResult;
                }
            }
        }
        // デバイスクローズ
        int pgResult = resultConvert(mDevice.close());
        if ((pgResult != Response.SUCCESS) && (response == Response.SUCCESS)) {
            response = pgResult;
        }

        // The references are dropped whatever the outcome, so after any close() the object behaves
        // as unopened and open() may be called again.
        mDevice = null;
        mConvert = null;
        mText = null;
        return response;
    }

    /**
     * 文字列を印字する。
     * <p/>
     * エスケープシーケンスを解析し、それ以外の文字列はまとめて印字する。
     * 
     * @param data
     *            印字データ(必須)
     * @return レスポンスコード
     * <p/>
     */
    public int printNormal(String data) {
        // Parses data token by token, converting each escape into command bytes and writing them
        // before moving on, so a later failure or cancel leaves the earlier parts already printed.
        int response = Response.SUCCESS;

        // 引数チェック
        if (mDevice == null) {
            // オープンチェック
            return Response.ERR_NOTOPEN;
        }
        // Null is a parameter error, but an empty string succeeds without touching the device,
        // without running init and without consuming a pending cancel.
        if (data == null) {
            return Response.ERR_PARAMETER;
        }
        if (data.length() == 0) {
            return Response.SUCCESS;
        }

        // キャンセル確認
        synchronized (mCancelLock) {
            // A cancel raised while idle is consumed here: this call prints nothing and returns
            // CANCELED, and the next call prints normally.
            if (mIsCancel == true) {
                mIsCancel = false;
                return Response.CANCELED;
            }
        }

        // 先頭チェック
        if (mFirst == true) {
            // init() and the margin settings run once per open; mFirst is cleared only when all
            // three calls succeed, so a failed init is tried again by the next print.
            try {
                mDevice.init();
                // The converter receives the device's logo-margin mode and left margin before it
                // builds any bytes, which is why this runs ahead of the escape loop.
                mConvert.setChangeLogoMargin(mDevice.isChangeLogoMargin());
                mConvert.setLeftMargin(mDevice.getLeftMargin());
                mFirst = false;
            } catch (IOException e) {
                response = Response.ERR_UNDEFINED;
                int pgResult = resultConvert(mDevice.getLastError());
                if (pgResult != Response.SUCCESS) {
                    response = pgResult;
                }
                return response;
            }
        }

        // エスケープシーケンス以外を変換
        List<byte[]> out = new ArrayList<byte[]>();
        try {
            // Each pass splits off the first token: index 0 names its kind, index 1 holds its
            // text, index 2 the rest of data, which becomes the next input. The loop ends when
            // data is used up, when the split yields fewer than three parts, or on a cancel break.
            while (data.length() > 0) {
                List<String> outListS = mConvert.escSplit(data);
                // With fewer than three parts the loop stops and data keeps its current value.
                if (outListS.size() < 3) {
                    // 処理対象の文字列がない
                    break;
                }
                // The cut escapes share one shape: flush queued text with a line break, read the
                // percentage from field 3 of escAnalyze's result (100 when that field is empty,
                // otherwise its integer value, such as 50), append the cut, then write.
                if (outListS.get(0).equals(EscType.ESC_P.toString())) {
                    // "\P[x]"
                    if (mText.length() > 0) {
                        // キューに文字列あればflush
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, outListS.get(0));
                    }
                    int percentage = 100;
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    String val = outListA.get(3);
                    if (val.length() > 0) {
                        percentage = Integer.valueOf(val);
                    }
                    out = mConvert.cutPaper(out, percentage);
                    // Writing right after each escape sends the cut before any later token is
                    // parsed, so a cancel between tokens never splits one escape's bytes.
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        // Cancel is checked after each written escape, so a cancel raised by
                        // another thread stops the loop before the next token; the flag is
                        // consumed here and the unprocessed rest stays in data.
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_FP.toString())) {
                    // "\FP[x]"
                    if (mText.length() > 0) {
                        // キューに文字列あればflush
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, outListS.get(0));
                    }
                    // Unlike the plain cut, the device's configured feed line count is fed before
                    // cutting when it is positive; zero or a negative count adds no feed.
                    int cnt = mDevice.getFeedLines();
                    if (cnt > 0) {
                        out = mConvert.feedLines(out, cnt);
                    }
                    int percentage = 100;
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    String val = outListA.get(3);
                    if (val.length() > 0) {
                        percentage = Integer.valueOf(val);
                    }
                    out = mConvert.cutPaper(out, percentage);
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_SP.toString())) {
                    // "\SP[x]"
                    if (mText.length() > 0) {
                        // キューに文字列あればflush
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, outListS.get(0));
                    }
                    int cnt = mDevice.getFeedLines();
                    if (cnt > 0) {
                        out = mConvert.feedLines(out, cnt);
                    }
                    int percentage = 100;
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    String val = outListA.get(3);
                    if (val.length() > 0) {
                        percentage = Integer.valueOf(val);
                    }
                    out = mConvert.cutPaper(out, percentage);
                    // The stamp bytes follow the cut bytes in the same write; otherwise this
                    // branch matches the feed-and-cut escape.
                    out = mConvert.printStamp(out);
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_B.toString())) {
                    // "\B[d1+]"
                    if (mText.length() > 0) {
                        // キューに文字列あればflush
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, outListS.get(0));
                    }
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    // Field 0 of the analysis must equal the kind from the split; otherwise no
                    // bitmap command is built, though any flushed text is still written.
                    if ((outListA.size() > 0) && (outListS.get(0).equals(outListA.get(0)))) {
                        // The bitmap number comes from field 3 and is passed unchanged to
                        // printBitmap.
                        int bitmapNumber = Integer.valueOf(outListA.get(3));
                        out = mConvert.printBitmap(out, bitmapNumber);
                        mText.setLength(0);
                    }
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_TL.toString())) {
                    // "\TL[d1+]"
                    if (mText.length() > 0) {
                        // キューに文字列あればflush
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, outListS.get(0));
                    }
                    // Top and bottom logos take no parameters here; the converter builds them
                    // using the logo-margin setting applied at the first print.
                    out = mConvert.printTopLogo(out);
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_BL.toString())) {
                    // "\BL[d1+]"
                    if (mText.length() > 0) {
                        // キューに文字列あればflush
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, outListS.get(0));
                    }
                    out = mConvert.printBottomLogo(out);
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_SL.toString())) {
                    // "\SL[d1+]"
                    if (mText.length() > 0) {
                        // キューに文字列あればflush
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, outListS.get(0));
                    }
                    // Prints the stamp without cutting or feeding.
                    out = mConvert.printStamp(out);
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_LF.toString())) {
                    // "\LF[u1+]"
                    List<String> outListA;
                    if (mText.length() > 0) {
                        // キューに文字列あればflush
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, outListS.get(0));
                    }
                    outListA = mConvert.escAnalyze(outListS.get(1));
                    if ((outListA.size() > 0) && (outListS.get(0).equals(outListA.get(0)))) {
                        // lines defaults to 1 when the field is empty; a value of 3 feeds three
                        // lines.
                        int lines = 1; // 省略時は1ライン
                        String val = outListA.get(3);
                        if (val.length() > 0) {
                            lines = Integer.valueOf(val);
                        }
                        out = mConvert.feedLines(out, lines);
                        mText.setLength(0);
                    }
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_UF.toString())) {
                    // "\UF[u1+]"
                    List<String> outListA;
                    if (mText.length() > 0) {
                        // キューに文字列あればflush
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, outListS.get(0));
                    }
                    outListA = mConvert.escAnalyze(outListS.get(1));
                    if ((outListA.size() > 0) && (outListS.get(0).equals(outListA.get(0)))) {
                        // The count goes to feedUnits rather than feedLines, again defaulting to 1
                        // when the field is empty.
                        int cnt = 1; // 省略時は1
                        String val = outListA.get(3);
                        if (val.length() > 0) {
                            cnt = Integer.valueOf(val);
                        }
                        out = mConvert.feedUnits(out, cnt);
                        mText.setLength(0);
                    }
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_RF.toString())) {
                    // "\RF[u1+]"
                    List<String> outListA;
                    if (mText.length() > 0) {
                        // キューに文字列あればflush
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, outListS.get(0));
                    }
                    outListA = mConvert.escAnalyze(outListS.get(1));
                    if ((outListA.size() > 0) && (outListS.get(0).equals(outListA.get(0)))) {
                        // Same default of 1 as the line feed, but fed in reverse through
                        // feedReverse.
                        int lines = 1;
                        String val = outListA.get(3);
                        if (val.length() > 0) {
                            lines = Integer.valueOf(val);
                        }
                        out = mConvert.feedReverse(out, lines);
                        mText.setLength(0);
                    }
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_E.toString())) {
                    // "\E[file1+]"
                    List<String> outListA;
                    if (mText.length() > 0) {
                        // キューに文字列あればflush
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, outListS.get(0));
                    }
                    outListA = mConvert.escAnalyze(outListS.get(1));
                    if ((outListA.size() > 0) && (outListS.get(0).equals(outListA.get(0)))) {
                        // Field 4 is sent raw: ISO-8859-1 turns each char up to U+00FF into one
                        // byte of the same value, so byte-valued text passes through unchanged. An
                        // UnsupportedEncodingException is an IOException and would land in the
                        // catch below.
                        out.add(outListA.get(4).getBytes("ISO-8859-1"));
                    }
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_R.toString())) {
                    // "\R[u2+,u3+,u4+,u5+,u6+,s,u7+]"
                    List<String> outListA;
                    if (mText.length() > 0) {
                        // キューに文字列あればflush
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, outListS.get(0));
                    }
                    outListA = mConvert.escAnalyze(outListS.get(1));
                    if ((outListA.size() > 0) && (outListS.get(0).equals(outListA.get(0)))) {
                        BarCodeSymbology symbology = null;
                        // Field 4 selects the symbology from 101 to 110 without 105; any other
                        // value leaves it null, and no barcode is built.
                        switch (Integer.valueOf(outListA.get(4))) {
                        case 101:
                            // UPCA
                            symbology = BarCodeSymbology.BAR_UPCA;
                            break;
                        case 102:
                            // UPCE
                            symbology = BarCodeSymbology.BAR_UPCE;
                            break;
                        case 103:
                            // JAN8
                            symbology = BarCodeSymbology.BAR_JAN8;
                            break;
                        case 104:
                            // JAN13
                            symbology = BarCodeSymbology.BAR_JAN13;
                            break;
                        case 106:
                            // ITF
                            symbology = BarCodeSymbology.BAR_ITF;
                            break;
                        case 107:
                            // CODABAR
                            symbology = BarCodeSymbology.BAR_CODABAR;
                            break;
                        case 108:
                            // CODE39
                            symbology = BarCodeSymbology.BAR_CODE39;
                            break;
                        case 109:
                            // CODE93
                            symbology = BarCodeSymbology.BAR_CODE93;
                            break;
                        case 110:
                            // CODE128
                            symbology = BarCodeSymbology.BAR_CODE128;
                            break;
                        default:
                            break;
                        }
                        // Field 5 is read as height and field 6 as width, and they reach barCode
                        // in the order width, height.
                        int heigth = Integer.valueOf(outListA.get(5));
                        int widht = Integer.valueOf(outListA.get(6));
                        BarCodeAlignment alignment = null;
                        // Alignment codes -3, -2 and -1 mean right, center and left; anything else
                        // leaves alignment null.
                        switch (Integer.valueOf(outListA.get(7))) {
                        case -3:
                            alignment = BarCodeAlignment.BAR_RIGHT;
                            break;
                        case -2:
                            alignment = BarCodeAlignment.BAR_CENTER;
                            break;
                        case -1:
                            alignment = BarCodeAlignment.BAR_LEFT;
                            break;
                        default:
                            break;
                        }
                        BarCodeTextPosition mTextPosition = null;
                        // Text position codes -13, -12 and -11 mean below, above and none;
                        // anything else leaves it null.
                        switch (Integer.valueOf(outListA.get(8))) {
                        case -13:
                            mTextPosition = BarCodeTextPosition.BAR_BELOW;
                            break;
                        case -12:
                            mTextPosition = BarCodeTextPosition.BAR_ABOVE;
                            break;
                        case -11:
                            mTextPosition = BarCodeTextPosition.BAR_NONE;
                            break;
                        default:
                            break;
                        }
                        String barCode = outListA.get(9);
                        // All three lookups must succeed; otherwise nothing is emitted for this
                        // barcode, while the flushed text is still written.
                        if ((symbology != null) && (alignment != null) && (mTextPosition != null)) {
                            out = mConvert.barCode(out, symbology, widht, heigth, alignment,
                                    mTextPosition, barCode);
                        }
                    }
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_Q.toString())) {
                    // "\Q[u8+,u2+,u3+,u9+,u10+,s,u7+]"
                    List<String> outListA;
                    if (mText.length() > 0) {
                        // キューに文字列あればflush
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, outListS.get(0));
                    }
                    outListA = mConvert.escAnalyze(outListS.get(1));
                    if ((outListA.size() > 0) && (outListS.get(0).equals(outListA.get(0)))) {
                        BarCodeSymbology symbology = null;
                        // Only code 201 yields a symbology in this branch; any other value skips
                        // the symbol.
                        switch (Integer.valueOf(outListA.get(4))) {
                        case 201:
                            // QRCODE
                            symbology = BarCodeSymbology.BAR_QRCODE;
                            break;
                        default:
                            break;
                        }
                        // Fields 5 to 9 are read as module size, error level, version, mask
                        // pattern and margin, then passed to twoDimensionCode in the order module
                        // size, version, margin, mask pattern, error level.
                        int moduleSize = Integer.valueOf(outListA.get(5));
                        int errorLevel = Integer.valueOf(outListA.get(6));
                        int version = Integer.valueOf(outListA.get(7));
                        int maskPattern = Integer.valueOf(outListA.get(8));
                        int margin = Integer.valueOf(outListA.get(9));
                        BarCodeAlignment alignment;
                        // Unlike the one-dimensional branch, unknown alignment codes fall back to
                        // center, so only -3 and -1 change it and alignment is never null here.
                        switch (Integer.valueOf(outListA.get(10))) {
                        case -3:
                            alignment = BarCodeAlignment.BAR_RIGHT;
                            break;
                        case -1:
                            alignment = BarCodeAlignment.BAR_LEFT;
                            break;
                        default:
                            alignment = BarCodeAlignment.BAR_CENTER;
                            break;
                        }
                        String strCode = outListA.get(11);
                        // An empty code string skips the symbol even when the symbology is known.
                        if ((symbology != null) && (alignment != null) && (strCode.length() > 0)) {
                            out = mConvert.twoDimensionCode(out, symbology, moduleSize, version,
                                    margin, maskPattern, errorLevel, alignment, strCode);
                        }
                    }
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_DL.toString())) {
                    // "\DL[u2+,u3+,u11+,u12+,u5+,s]"
                    List<String> outListA;
                    if (mText.length() > 0) {
                        // キューに文字列あればflush
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, outListS.get(0));
                    }
                    outListA = mConvert.escAnalyze(outListS.get(1));
                    if ((outListA.size() > 0) && (outListS.get(0).equals(outListA.get(0)))) {
                        // The six integer fields 4 to 9 go to ruledLine in the same order they are
                        // read.
                        int positionS = Integer.valueOf(outListA.get(4));
                        int positionL = Integer.valueOf(outListA.get(5));
                        int direction = Integer.valueOf(outListA.get(6));
                        int width = Integer.valueOf(outListA.get(7));
                        int style = Integer.valueOf(outListA.get(8));
                        int color = Integer.valueOf(outListA.get(9));
                        out = mConvert
                                .ruledLine(out, positionS, positionL, direction, width, style,
                                        color);
                    }
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_FT.toString())) {
                    // "\FT[h1+]"
                    List<String> outListA;
                    if (mText.length() > 0) {
                        // キューに文字列あればflush
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, outListS.get(0));
                    }
                    outListA = mConvert.escAnalyze(outListS.get(1));
                    if ((outListA.size() > 0) && (outListS.get(0).equals(outListA.get(0)))) {
                        // Field 3 is the font number and has no default, unlike the feed escapes.
                        int number = Integer.valueOf(outListA.get(3));
                        out = mConvert.fontSelect(out, number);
                        mText.setLength(0);
                    }
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_BB.toString())) {
                    // "\BB[d2+][n][h1+]"
                    List<String> outListA;
                    if (mText.length() > 0) {
                        // キューに文字列あればflush
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, outListS.get(0));
                    }
                    outListA = mConvert.escAnalyze(outListS.get(1));
                    if ((outListA.size() > 0) && (outListS.get(0).equals(outListA.get(0)))) {
                        boolean on = true;
                        // Field 2 equal to "|!" switches the background off; any other value
                        // switches it on. The number in field 3 defaults to 0.
                        if (outListA.get(2).equals("|!")) {
                            on = false;
                        }
                        int number = 0;
                        String val = outListA.get(3);
                        if (val.length() > 0) {
                            number = Integer.valueOf(val);
                        }
                        out = mConvert.background(out, on, number);
                    }
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_H.toString())) {
                    // "\H[h1+,size,c]"
                    List<String> outListA;
                    if (mText.length() > 0) {
                        // キューに文字列あればflush
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, outListS.get(0));
                    }
                    outListA = mConvert.escAnalyze(outListS.get(1));
                    if ((outListA.size() > 0) && (outListS.get(0).equals(outListA.get(0)))) {
                        // Field 4 is handed as a string to receipt(), with no numeric parsing.
                        String str = outListA.get(4);
                        out = mConvert.receipt(out, str);
                    }
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_I.toString())) {
                    // "\I[u1+]"
                    data = outListS.get(2);
                } else if (outListS.get(0).equals(EscType.ESC_D.toString())) {
                    // "\D[u2+]"
                    List<String> outListA;
                    if (mText.length() > 0) {
                        // キューに文字列あればflush
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, outListS.get(0));
                    }
                    outListA = mConvert.escAnalyze(outListS.get(1));
                    if ((outListA.size() > 0) && (outListS.get(0).equals(outListA.get(0)))) {
                        // Field 3 is a bit mask decoded by subtraction: 4 enables device 3, 2
                        // enables device 2, 1 enables device 1. Example: 5 gives device 3 (5-4=1),
                        // not device 2, and device 1; 6 gives devices 3 and 2; empty or 0 disables
                        // all three.
                        boolean enableDev1 = false;
                        boolean enableDev2 = false;
                        boolean enableDev3 = false;
                        int number = 0;
                        String val = outListA.get(3);
                        if (val.length() > 0) {
                            number = Integer.valueOf(val);
                        }
                        if (number >= 4) {
                            enableDev3 = true;
                            number = number - 4;
                        }
                        if (number >= 2) {
                            enableDev2 = true;
                            number = number - 2;
                        }
                        if (number >= 1) {
                            enableDev1 = true;
                        }
                        out = mConvert.deviceSelect(out, enableDev1, enableDev2, enableDev3);
                    }
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_CRLF.toString())) {
                    // Unlike the other escapes, the queue is printed and a line break added even
                    // when the queue is empty, so consecutive line-break tokens each produce their
                    // own break.
                    out = mConvert.printNormal(out, mText.toString());
                    mText.setLength(0);
                    out = mConvert.printCrLf(out);
                    out = write(out);
                    data = outListS.get(2);

                    // キャンセル確認
                    synchronized (mCancelLock) {
                        if (mIsCancel == true) {
                            mIsCancel = false;
                            break;
                        }
                    }
                } else if (outListS.get(0).equals(EscType.ESC_ERROR.toString())) {
                    // A token the splitter marks as an error is dropped with no output and no
                    // cancel check.
                    data = outListS.get(2);
                } else {
                    // データはqueueに入れる。（まとめておいて出力）
                    mText.append(outListS.get(1));
                    // Plain text is only queued, not written, so consecutive text tokens are
                    // merged and printed together by the next flushing escape, a byte print or
                    // close.
                    data = outListS.get(2);
                }
            }
        } catch (IOException e) {
            // An I/O error ends the whole string; output already written to the device stays
            // printed.
            response = Response.ERR_UNDEFINED;
            int pgResult = resultConvert(mDevice.getLastError());
            if (pgResult != Response.SUCCESS) {
                response = pgResult;
            }
        }
        // 残りの文字列があればエラー
        if ((response == Response.SUCCESS) && (data.length() > 0)) {
            response = Response.CANCELED;
        }
        return response;
    }

    /**
     * データを印字する。
     * <p/>
     * キューに溜まっている文字列の後に、データをそのまま出力する。
     * 
     * @param data
     *            印字データ(必須)
     * @return レスポンスコード
     * <p/>
     */
    protected int printNormal(byte[] data) {
        // Sends data unchanged after any queued text, with no escape parsing and no line break
        // between them.
        int response = Response.SUCCESS;

        // 引数チェック
        if (mDevice == null) {
            // オープンチェック
            return Response.ERR_NOTOPEN;
        }
        if (data == null) {
            return Response.ERR_PARAMETER;
        }
        if (data.length == 0) {
            return Response.SUCCESS;
        }

        // キャンセル確認
        synchronized (mCancelLock) {
            if (mIsCancel == true) {
                mIsCancel = false;
                return Response.CANCELED;
            }
        }

        // 先頭チェック
        if (mFirst == true) {
            try {
                mDevice.init();
            } catch (IOException e) {
                response = Response.ERR_UNDEFINED;
                int pgResult = resultConvert(mDevice.getLastError());
                if (pgResult != Response.SUCCESS) {
                    response = pgResult;
                }
                return response;
            }
            // Only init() runs here, and mFirst is cleared, so the margin setup done by the string
            // variant does not happen when this variant prints first in a session.
            mFirst = false;
        }

        List<byte[]> out = new ArrayList<byte[]>();
        // キューに溜まっている文字列にあれば対象に入れる
        if (mText.length() > 0) {
            // Queued text is converted without a line break, so the raw bytes continue on the same
            // line.
            out = mConvert.printNormal(out, mText.toString());
            mText.setLength(0);
        }
        // 出力対象データ追加
        out.add(data);
        try {
            write(out);
        } catch (IOException e) {
            response = Response.ERR_UNDEFINED;
            int pgResult = resultConvert(mDevice.getLastError());
            if (pgResult != Response.SUCCESS) {
                response = pgResult;
            }
        }
        return response;
    }

    /**
     * 書き込み処理
     * @throws IOException 
     */
    protected List<byte[]> write(List<byte[]> in) throws IOException {
        // Chunks are written in list order; if one throws, the earlier chunks have already gone to
        // the device and the list is not cleared.
        for (byte[] out : in) {
            mDevice.write(out);
        }
        // Clearing and returning the same list lets callers assign the result back and keep
        // appending to an empty list.
        in.clear();
        return in;
    }

    /**
     * デバイスステータスを取得する。<br>
     * 
     * <br>
     * 
     * @return レスポンスコード
     */
    public int getStatus() {
        // ERR_PARAMETER is what a thrown exception yields, since the catch returns this initial
        // value; otherwise the device status is mapped by resultConvert.
        int response = Response.ERR_PARAMETER;

        // オープンチェック
        if (mDevice == null) {
            return Response.ERR_NOTOPEN;
        }

        try {
            response = resultConvert(mDevice.getStatus());
        } catch (Exception e) {
            return response;
        }
        return response;
    }

    /**
     * 印刷処理キャンセル。
     * <p/>
     * 現在印刷中の文字列の印刷をキャンセルする。
     * <p/>
     * セットされたフラグは次の印刷時に自動的に解除される。<br>
     * 
     */
    public void cancel() {
        // Only raises the flag; printing stops at the next check in printNormal, which resets it.
        // No open check is made, and open() clears a flag raised while closed.
        synchronized (mCancelLock) {
            mIsCancel = true;
        }
    }


    /**
     * ビットマップをセットする。
     * 
     * <p>
     * ビットマップデータはここで変換してバッファに保持する。
     * </p>
     * 
     * @param bitmapNumber　ビットマップ番号。
     * @param data Bitmapオブジェクト
     * @return レスポンスコード
     */
    public int setBitmap(int bitmapNumber, Bitmap data) {
        // The converter builds the bitmap bytes and the device stores them under bitmapNumber;
        // both come from the opened device, hence the open check.
        int response = Response.SUCCESS;

        // オープンチェック
        if (mDevice == null) {
            return Response.ERR_NOTOPEN;
        }

        try {
            byte[] out = mConvert.setBitmap(bitmapNumber, data);
            response = resultConvert(mDevice.setImage(bitmapNumber, out));
        } catch (Exception e) {
            // Any exception from conversion or storing, not only a bad bitmap, is reported as
            // ERR_PARAMETER and logged.
            response = Response.ERR_PARAMETER;
            Log.e(getClass().getSimpleName(),
                    "setBitmap(int bitmapNumber, Bitmap data) occured an error. Please check the 'data' param.");
        }

        return response;
    }


    /**
     * ビットマップ配列データをセットする。
     * 
     * <p>
     * ビットマップデータはここで変換してバッファに保持する。<br>
     * </p>
     * 
     * @param data ビットマップオブジェクト配列
     * @return レスポンスコード
     */
    public int setBitmap(Bitmap[] data) {
        int response = Response.SUCCESS;

        // オープンチェック
        if (mDevice == null) {
            return Response.ERR_NOTOPEN;
        }

        try {
            // The whole array is converted into one byte block and handed to the device without a
            // number.
            byte[] out = mConvert.setBitmap(data);
            response = resultConvert(mDevice.setImage(out));
        } catch (Exception e) {
            response = Response.ERR_PARAMETER;
            Log.e(getClass().getSimpleName(),
                    "setBitmap(Bitmap[] data) occured an error. Please check the 'data' param.");
        }

        return response;
    }

    /**
     * PrinterInfoを全部取得する。
     * @return PrinterInfoリスト
     */
    public static List<PrinterInfo> getPrinterInfo() {
        // Static and independent of open(): serial printers are searched first, then network
        // printers. If a search throws, whatever was collected so far is returned, for example the
        // serial results when only the network search fails.
        ArrayList<PrinterInfo> response = new ArrayList<PrinterInfo>();
        try {
            SerialPrinterInfo serialPrinter = new SerialPrinterInfo();
            List<PrinterInfo> info = serialPrinter.search();
            response.addAll(info);
            NetworkPrinterInfo networkPrinter = new NetworkPrinterInfo();
            info = networkPrinter.search();
            response.addAll(info);
        } catch (Exception e) {
            return response;
        }
        return response;
    }

    /**
     * 変換メソッド
     * 
     * <p>
     * デバイスのレスポンスから LinePrinter.Response に変換する。
     * </p>
     * 
     * @param in デバイスのレスポンスコード
     * @return Responseの定数
     */
    protected int resultConvert(int in) {
        // Device codes share the numbers of the Response constants, so each case maps a value to
        // the constant of the same number; any code not listed, such as -107, -118 or a positive
        // value, becomes ERR_UNDEFINED.
        int out = Response.ERR_UNDEFINED;
        switch (in) {
        case 0:
            out = Response.SUCCESS;
            break;

        case -1:
            out = Response.ERR_PARAMETER;
            break;

        case -2:
            out = Response.ERR_NOTOPEN;
            break;

        case -3:
            out = Response.ERR_OPENCONFLICT;
            break;

        case -4:
            out = Response.ERR_SERVICE_NOTRUNNING;
            break;

        case -5:
            out = Response.ERR_SERVICE_CONNECTION;
            break;

        case -6:
            out = Response.ERR_BOARD_NOTRUNNING;
            break;

        case -7:
            out = Response.ERR_BOARD_CONNECTION;
            break;

        case -8:
            out = Response.ERR_POWER_FAILURE;
            break;

        case -9:
            out = Response.ERR_TIMEOUT;
            break;

        case -103:
            out = Response.ERR_PAPERJAM;
            break;

        case -104:
            out = Response.ERR_PAPEREMPTY;
            break;

        case -105:
            out = Response.ERR_HEADOPEN;
            break;

        case -106:
            out = Response.ERR_OVERHEAT;
            break;

        case -108:
            out = Response.ERR_OFFLINE;
            break;

        case -109:
            out = Response.ERR_PRINTER_CONNECTION;
            break;

        case -112:
            out = Response.ERR_BUSY;
            break;

        case -115:
            out = Response.ERR_BUFFEROVER;
            break;

        case -116:
            out = Response.ERR_UNRECOVERABLE;
            break;
        }
        return out;
    }

}
