/*
 * Provides the shared base for turning text with embedded ESC sequences into line printer command
 * bytes. escSplit takes the leading piece off a string as type name, piece and remaining text, so
 * the remainder can be fed back in; for a leading ESC it asks escAnalyze, which hands payload
 * commands to analyzeR, analyzeQ or analyzeDL. Most command methods here return the given list or
 * an empty array unchanged, leaving the bytes to subclasses; printCrLf without a type appends CR
 * LF itself. bmp2gray followed by gray2imgX or gray2imgY reduces a bitmap to packed one-bit data.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * ラインプリンター 変換クラス基底.
 */
public abstract class LinePrinterConvertBase {
    /** 文字エンコーディング. */
    protected Encoding mEncoding = null;
    /** 左印字マージン値. */
    private int mLeftMargin = 0;
    /** ロゴのみ左印字マージン（値の補正）フラグ. */
    private boolean mChangeLogoMargin = false;

    /** キャリッジリターン. */
    private static final char CR = 0x0D;

    /** ラインフィード. */
    private static final char LF = 0x0A;

    /** エスケープ. */
    private static final char ESC = 0x1B;

    /** バーコードシンボル. */
    public enum BarCodeSymbology {
        /**
         * These symbologies, like BarCodeTextPosition and BarCodeAlignment, are only parameter
         * types in this class: the base barCode and twoDimensionCode return the list without
         * reading them.
         */
        BAR_UPCA,
        BAR_UPCE,
        BAR_JAN8,
        BAR_JAN13,
        BAR_ITF,
        BAR_CODABAR,
        BAR_CODE39,
        BAR_CODE93,
        BAR_CODE128,
        BAR_QRCODE
    }

    /** バーコードテキスト出力位置. */
    public enum BarCodeTextPosition {
        BAR_NONE,
        BAR_ABOVE,
        BAR_BELOW
    }

    /** バーコード印字位置. */
    public enum BarCodeAlignment {
        BAR_LEFT,
        BAR_CENTER,
        BAR_RIGHT
    }

    /** エスケープシーケンス種類 */
    public enum EscType {
        /**
         * escSplit and escAnalyze report types as these constant names via toString, so renaming a
         * constant changes the first string of every result. ESC_NORMAL, ESC_CRLF and ESC_ERROR
         * come only from escSplit; the others come from escAnalyze.
         */
        ESC_ERROR, // 解析エラー
        ESC_NORMAL, // 通常印字文字種
        ESC_CRLF, // 単独CR,LF
        ESC_P, // 改ページ
        ESC_FP, // 改ページ
        ESC_SP, // 改ページ
        ESC_B, // ペーパーカット
        ESC_TL, // 線
        ESC_BL, // 線
        ESC_SL, // 任意の位置に線描画
        ESC_LF, // 順方向に給紙
        ESC_UF, // 逆方向に給紙
        ESC_RF, // 逆方向に給紙
        ESC_R, // トップロゴ印字
        ESC_Q, // ボトムロゴ印字
        ESC_DL, // スタンプ印字
        /**
         * Produced for Tf when digits are present and there is no prefix.
         */
        ESC_FT,
        ESC_BC, // フォント変更
        ESC_UC, // フォント変更
        ESC_IC, // フォント変更
        ESC_RC, // フォント変更
        ESC_RVC, // フォント変更
        ESC_SC, // フォント変更
        ESC_1C, // フォント変更
        ESC_2C, // フォント変更
        ESC_3C, // フォント変更
        ESC_4C, // フォント変更
        ESC_HC, // フォント変更
        ESC_VC, // フォント変更
        ESC_FC, // フォント変更
        ESC_CA, // フォントアライン
        ESC_RA, // フォントアライン
        ESC_LA, // フォントアライン
        ESC_N, // ロゴ印字
        ESC_TBC, // 濃度変更
        ESC_TPC, // 濃度変更
        ESC_STC, // 濃度変更
        /**
         * Its result carries a fifth entry, the raw payload, whose length is given by the digits
         * before E.
         */
        ESC_E, // 任意ビットマップ印字
        ESC_BB, // 背景印字
        ESC_H, // 一括ロゴ登録
        ESC_I, // 一括ロゴ印字
        ESC_D // バーコード
    }

    /**
     * コンストラクタ.
     * @param charsetName エンコード
     */
    protected LinePrinterConvertBase(final String charsetName) {
        // The encoding is fixed at construction, and getBytes delegates every string-to-byte
        // conversion to it, so all callers of getBytes share this charset.
        mEncoding = new Encoding(charsetName);
    }

    /**
     * String Byte変換.
     * @param str 文字列
     * @return Byte配列
     */
    protected byte[] getBytes(final String str) {
        return mEncoding.getBytes(str);
    }

    /**
     * ノーマル印字テキスト変換.
     * @param data 変換データ
     * @param list 既存のListデータ
     * @return 変換後のデータ
     */
    public List<byte[]> printNormal(final List<byte[]> list, final String data) {
        // 仮想関数 実装は派生クラスで行う
        return list;
    }

    /**
     * カット コマンド変換.
     * @param size カット位置
     * @param list 既存のListデータ
     * @return 変換後のデータ
     */
    public List<byte[]> cutPaper(final List<byte[]> list, final int size) {
        // 仮想関数 実装は派生クラスで行う
        return list;
    }

    /**
     * ビットマップ印字 コマンド変換.
     * @param bitmapNo ビットマップ番号
     * @param list 既存のListデータ
     * @return 変換後のデータ
     */
    public List<byte[]> printBitmap(final List<byte[]> list, final int bitmapNo) {
        // 仮想関数 実装は派生クラスで行う
        return list;
    }

    /**
     * 設定ビットマップ コマンド変換（1枚）.
     * @param bitmapNo ビットマップ番号
     * @param bmp ビットマップ
     * @return 変換後のデータ
     */
    public byte[] setBitmap(final int bitmapNo, final Bitmap bmp) {
        // 仮想関数 実装は派生クラスで行う
        return new byte[0];
    }

    /**
     * 設定ビットマップ コマンド変換（全部).
     * @param bmps ビットマップ 配列
     * @return 変換後のデータ
     */
    public byte[] setBitmap(final Bitmap[] bmps) {
        // 仮想関数 実装は派生クラスで行う
        return new byte[0];
    }

    /**
     * 上部ロゴ印字 コマンド変換.
     * @param list 既存のListデータ
     * @return 変換後のデータ
     */
    public List<byte[]> printTopLogo(final List<byte[]> list) {
        // 仮想関数 実装は派生クラスで行う
        return list;
    }

    /**
     * 下部ロゴ印字 コマンド変換.
     * @param list 既存のListデータ
     * @return 変換後のデータ
     */
    public List<byte[]> printBottomLogo(final List<byte[]> list) {
        // 仮想関数 実装は派生クラスで行う
        return list;
    }

    /**
     * スタンプ印字 コマンド変換.
     * @param list 既存のListデータ
     * @return 変換後のデータ
     */
    public List<byte[]> printStamp(final List<byte[]> list) {
        // 仮想関数 実装は派生クラスで行う
        return list;
    }

    /**
     * 給紙 コマンド変換.
     * @param lines 給紙行数
     * @param list 既存のListデータ
     * @return 変換後のデータ
     */
    public List<byte[]> feedLines(final List<byte[]> list, final int lines) {
        // 仮想関数 実装は派生クラスで行う
        return list;
    }

    /**
     * 給紙 コマンド変換.
     * @param list 既存のListデータ
     * @param cnt 給紙（Ｍ単位）
     * @return 変換後のデータ
     */
    public List<byte[]> feedUnits(final List<byte[]> list, final int cnt) {
        // 仮想関数 実装は派生クラスで行う
        return list;
    }

    /**
     * 逆送り給紙 コマンド変換.
     * @param cnt 給紙行数
     * @param list 既存のListデータ
     * @return 変換後のデータ
     */
    public List<byte[]> feedReverse(List<byte[]> list, int cnt) {
        // 仮想関数 実装は派生クラスで行う
        return list;
    }

    /**
     * 1Dバーコード印字 コマンド変換.
     * @param symbology バーコードシンボル
     * @param width バーコード幅
     * @param height バーコード高さ
     * @param alignment バーコード印字位置
     * @param textPosition バーコードテキスト出力位置
     * @param list 既存のListデータ
     * @return 変換後のデータ
     */
    public List<byte[]> barCode(final List<byte[]> list, final BarCodeSymbology symbology, final int width,
            final int height, final BarCodeAlignment alignment, final BarCodeTextPosition textPosition,
            final String data) {
        // 仮想関数 実装は派生クラスで行う
        return list;
    }

    /**
     * 2Dバーコード印字 コマンド変換.
     * @param symbology バーコードシンボル
     * @param width バーコード幅
     * @param height バーコード高さ
     * @param code2dSize 2次元コード印字サイズ
     * @param magnification 倍率
     * @param process 誤り訂正レベル
     * @param alignment バーコード印字位置
     * @param list 既存のListデータ
     * @return 変換後のデータ
     */
    public List<byte[]> twoDimensionCode(final List<byte[]> list, final BarCodeSymbology symbology, int width,
            int height, int code2dSize, int magnification, int process, BarCodeAlignment alignment, String data) {
        // 仮想関数 実装は派生クラスで行う
        return list;
    }

    /**
     * 線 コマンド変換.
     * @param top 印字開始位置(Y)
     * @param left 印字開始位置(X)
     * @param direction 方向
     * @param length 桁数
     * @param style 種類
     * @param color 色
     * @param list 既存のListデータ
     * @return 変換後のデータ
     */
    public List<byte[]> ruledLine(List<byte[]> list, final int top, final int left, final int direction,
            final int length, final int style, final int color) {
        // 仮想関数 実装は派生クラスで行う
        return list;
    }

    /**
     * フォント選択 コマンド変換.
     * @param list 既存のListデータ
     * @param fontNo フォント番号
     * @return 変換後のデータ
     */
    public List<byte[]> fontSelect(final List<byte[]> list, final int fontNo) {
        // 仮想関数 実装は派生クラスで行う
        return list;
    }

    /**
     * 背景印字 コマンド変換.
     * @param list 既存のListデータ
     * @param onOff 背景印字 ON/OFF
     * @return 変換後のデータ
     */
    public List<byte[]> background(final List<byte[]> list, final boolean onOff, final int threshold) {
        // 仮想関数 実装は派生クラスで行う
        return list;
    }

    /**
     * レシート コマンド変換.
     * @param data 変換データ
     * @param list 既存のListデータ
     * @return 変換後のデータ
     */
    public List<byte[]> receipt(final List<byte[]> list, final String data) {
        // 仮想関数 実装は派生クラスで行う
        return list;
    }

    /**
     * デバイス選択 コマンド変換.
     * @param list 既存のListデータ
     * @param enableDev1 装着チェック結果(ディバイス1:true=有効)
     * @param enableDev2 装着チェック結果(ディバイス2:true=有効)
     * @param enableDev3 装着チェック結果(ディバイス3:true=有効)
     * @return 変換後のデータ
     */
    public List<byte[]> deviceSelect(final List<byte[]> list, final boolean enableDev1, final boolean enableDev2,
            final boolean enableDev3) {
        // The base version ignores all three flags and appends nothing, returning the same list
        // object.
        return list;
    }

    /**
     * 改行 コマンド変換.
     * @param list 既存のListデータ
     * @return 変換後のデータ
     */
    public List<byte[]> printCrLf(final List<byte[]> list) {
        // 基底クラスのみ実装
        byte[] bCalLite = {0x0D, 0x0A};
        // Appends CR (0x0D) and LF (0x0A) as one new element, so each call adds exactly one array
        // and returns the list the caller passed in.
        list.add(bCalLite);
        return list;
    }

    /**
     * 改行 コマンド変換.
     * @param list 既存のListデータ
     * @param escType ESCタイプ
     * @return 変換後のデータ
     */
    public List<byte[]> printCrLf(final List<byte[]> list, final String escType) {
        // 仮想関数 実装は派生クラスで行う
        return list;
    }

    /**
     * ESCコマンド分割.
     * @param data  ESCコマンドを含む文字列
     * @return 結果
     */
    public List<String> escSplit(final String data) {

        // The result is either empty or exactly three strings: an EscType name, the piece consumed
        // from the front of data, and the text after it. Example: "AB\r\nC" gives [ESC_NORMAL,
        // "AB", "\r\nC"]; passing the third element back gives [ESC_CRLF, "\r\n", "C"], then
        // [ESC_NORMAL, "C", ""].
        List<String> response = new ArrayList<String>();

        int len = data.length();
        // An empty input yields an empty list rather than an ESC_ERROR triple.
        if (len == 0) {
            return response;
        }

        // Collects ordinary characters until the first ESC, CR or LF; every other character,
        // including non-ASCII ones, counts as printable text.
        StringBuilder strNormal = new StringBuilder();
        char c;
        for (int loop = 0; loop < len; loop++) {
            c = data.charAt(loop);
            if (c == ESC) {
                // ESCを発見したらそれまでの文字を通常文字とする
                if (strNormal.length() > 0) {
                    // ESCまでに通常文字が存在すれば通常文字列種として記録
                    response.add(EscType.ESC_NORMAL.toString());
                    response.add(strNormal.toString());
                    // The remainder starts at the ESC itself, so the next call sees the sequence
                    // at index 0.
                    response.add(data.substring(loop));
                } else {
                    // Reached only when the ESC is the first character, since any earlier ordinary
                    // character would be in strNormal and an earlier CR or LF would have ended the
                    // loop. realData is the whole sequence including any payload, so its length
                    // marks where the remainder begins.
                    List<String> response2 = escAnalyze(data);
                    // escAnalyze returns either nothing or at least four entries. When it returns
                    // nothing, the check after the loop turns the empty list into ESC_ERROR.
                    if (response2.size() > 2) {
                        response.add(response2.get(0));
                        String realData = response2.get(1);
                        response.add(realData);
                        response.add(data.substring(realData.length()));
                    }
                }
                // Only the first special character is handled per call; the loop never scans past
                // it.
                break;
            } else if (c == CR) {
                // CR発見時
                if (strNormal.length() > 0) {
                    response.add(EscType.ESC_NORMAL.toString());
                    response.add(strNormal.toString());
                    response.add(data.substring(loop));
                } else {
                    // A leading CR is reported as ESC_CRLF and takes one following LF with it if
                    // present: "\r\nX" gives piece "\r\n" and rest "X", while "\rX" gives piece
                    // "\r".
                    response.add(EscType.ESC_CRLF.toString());
                    // With a lone CR there is no next character, so this guard keeps charAt(loop +
                    // 1) inside the string.
                    if (len == 1) {
                        response.add(data);
                        response.add("");
                        break;
                    }
                    char c2 = data.charAt(loop + 1);
                    if (c2 == LF) {
                        // Substrings start at 0 because this branch is entered only with the CR at
                        // index 0.
                        response.add(data.substring(0, 2));
                        response.add(data.substring(2));
                        break;
                    } else {
                        response.add(data.substring(0, 1));
                        response.add(data.substring(1));
                        break;
                    }
                }
                break;
            } else if (c == LF) {
                // LF発見時
                if (strNormal.length() > 0) {
                    response.add(EscType.ESC_NORMAL.toString());
                    response.add(strNormal.toString());
                    response.add(data.substring(loop));
                } else {
                    // A leading LF is always taken alone, even when a CR follows it: "\n\r" gives
                    // piece "\n" and rest "\r".
                    response.add(EscType.ESC_CRLF.toString());
                    response.add(data.substring(0, 1));
                    response.add(data.substring(1));
                }
                break;

            } else {
                strNormal.append(c);
            }
        }
        // The list is still empty either when the whole string had no ESC, CR or LF, or when
        // escAnalyze did not recognize a leading ESC.
        if (response.size() == 0) {
            if (strNormal.length() > 0) {
                response.add(EscType.ESC_NORMAL.toString());
                // The whole input is printable text, so the piece is data itself and the remainder
                // is empty.
                response.add(data);
                response.add("");
            } else {
                // For an unrecognized ESC the piece is empty and the remainder drops only the ESC
                // character, so the characters after it are scanned again on the next call as
                // ordinary text.
                response.add(EscType.ESC_ERROR.toString());
                response.add("");
                response.add(data.substring(1));
            }
        }
        return response;
    }

    /**
     * ESCコマンドの種別を判別します.
     * @param  data 判別対象のコマンド
     * @return 解析結果
     */
    public List<String> escAnalyze(final String data) {
        // Returns an empty list for anything it does not recognize. On success the entries are the
        // EscType name, the consumed sequence from ESC up to the command letter or the end of the
        // payload, the prefix characters and the decimal digits. Payload commands append further
        // entries.
        List<String> response = new ArrayList<String>();
        int len = data.length();
        // Every sequence must begin with ESC followed by '|'; parsing of the rest starts at index
        // 2.
        if ((len < 2) || (data.charAt(0) != ESC) || (data.charAt(1) != '|')) {
            return response;
        }
        char c;
        // After ESC| the parser expects optional prefix characters (|, ! or *), optional decimal
        // digits, up to two lowercase letters, then one uppercase command letter. For example
        // ESC|2C fills sNumber with "2" and sCapital with "C".
        StringBuilder sZero = new StringBuilder();
        StringBuilder sNumber = new StringBuilder();
        StringBuilder sSmall = new StringBuilder();
        StringBuilder sCapital = new StringBuilder();
        // Status 1 reads the prefix, 2 reads digits, 3 reads lowercase letters, 4 means the
        // command letter was just read, and 5 means a payload starts at the current index.
        int status = 1;
        for (int loop = 2; loop < len; loop++) {
            c = data.charAt(loop);
            switch (status) {
            case 1: {
                if ((c == '|') || (c == '!') || (c == '*')) {
                    sZero.append(c);
                    // A single '|' keeps status 1 so that a second prefix character may follow;
                    // '!', '*' or any second prefix character moves on to digits. ESC||3D thus
                    // gets prefix "|", ESC|!bC gets "!", and ESC||!bB gets "|!".
                    if ((c != '|') || (sZero.length() > 1)) {
                        status = 2;
                    }
                    break;
                }
                // 区切り文字以外は状態2と同じ解析を行う
            }
            // Status 1 falls through here on its first non-prefix character, so that character is
            // classified as a digit or letter in the same loop step.
            case 2: {
                if (('0' <= c) && (c <= '9')) {
                    sNumber.append(c);
                    status = 2;
                } else if (('a' <= c) && (c <= 'z')) {
                    sSmall.append(c);
                    status = 3;
                } else if (('A' <= c) && (c <= 'Z')) {
                    sCapital.append(c);
                    status = 4;
                } else {
                    // Any other character, such as a space or a prefix character after digits,
                    // rejects the whole sequence.
                    return response;
                }
                break;
            }
            case 3: {
                if (('a' <= c) && (c <= 'z')) {
                    sSmall.append(c);
                    // A third lowercase letter rejects the sequence, so sSmall holds at most two
                    // letters, such as "rv", "tb" or "st".
                    if (sSmall.length() > 2) {
                        return response;
                    }
                } else if (('A' <= c) && (c <= 'Z')) {
                    sCapital.append(c);
                    status = 4;
                } else {
                    return response;
                }
                break;
            }
            case 4: {
                if (('A' <= c) && (c <= 'Z')) {
                    sCapital.append(c);
                } else {
                    return response;
                }
                break;
            }
            case 5: {
                // データ部は後段で処理する
                break;
            }
            default: {
                return response;
            }
            }

            // Nothing is decided until the uppercase letter arrives. From then on each iteration
            // ends the loop unless a payload is expected, so sCapital always holds exactly one
            // letter.
            if (status < 4) {
                continue;
            }

            String smallNum;
            String redNum;
            String greenNum;
            String blueNum;
            int dataSize;

            smallNum = sSmall.toString();
            // redNum starts as the full digit string; only the fC branch replaces it with the
            // first three digits.
            redNum = sNumber.toString();

            // On the first character after the command letter, the digits give the payload length
            // and the payload is cut from this index. If the string is too short, nothing is added
            // and the result stays empty. A digit string beyond int range makes Integer.valueOf
            // throw NumberFormatException.
            if (status == 5) {
                // データ部の取り出し
                if (sCapital.toString().equals("E")) {
                    dataSize = Integer.valueOf(sNumber.toString());
                    if (data.length() >= loop + dataSize) {
                        // Example: for ESC|3EABCD, loop is 4 and dataSize is 3, so the payload is
                        // "ABC" and the consumed sequence is the first 7 characters; "D" is left
                        // for the next escSplit call.
                        String seveData = data.substring(loop, loop + dataSize);
                        response.add(EscType.ESC_E.toString());
                        response.add(data.substring(0, loop + dataSize));
                        response.add(sZero.toString());
                        response.add(sNumber.toString());
                        response.add(seveData);
                    }
                    break;
                } else if (sCapital.toString().equals("Q")) {
                    dataSize = Integer.valueOf(sNumber.toString());
                    if (data.length() >= loop + dataSize) {
                        String seveData = data.substring(loop, loop + dataSize);
                        response.add(EscType.ESC_Q.toString());
                        response.add(data.substring(0, loop + dataSize));
                        response.add(sZero.toString());
                        response.add(sNumber.toString());
                        // analyzeQ appends eight parsed fields. When the payload is malformed, it
                        // clears the whole list, including the four entries just added, so
                        // escSplit sees an empty result.
                        analyzeQ(seveData, response);
                    }
                    break;
                } else if (sCapital.toString().equals("R")) {
                    dataSize = Integer.valueOf(sNumber.toString());
                    if (data.length() >= loop + dataSize) {
                        String seveData = data.substring(loop, loop + dataSize);
                        response.add(EscType.ESC_R.toString());
                        response.add(data.substring(0, loop + dataSize));
                        response.add(sZero.toString());
                        response.add(sNumber.toString());
                        // analyzeR appends six fields or clears the list in the same way.
                        analyzeR(seveData, response);
                    }
                    break;
                } else if (sCapital.toString().equals("L")) {
                    dataSize = Integer.valueOf(sNumber.toString());
                    if (data.length() >= loop + dataSize) {
                        String seveData = data.substring(loop, loop + dataSize);
                        response.add(EscType.ESC_DL.toString());
                        response.add(data.substring(0, loop + dataSize));
                        response.add(sZero.toString());
                        response.add(sNumber.toString());
                        // analyzeDL likewise appends six fields or clears the list.
                        analyzeDL(seveData, response);
                    }
                    break;
                } else if (sCapital.toString().equals("H")) {
                    dataSize = Integer.valueOf(sNumber.toString());
                    if (data.length() >= loop + dataSize) {
                        // Only a payload length of exactly 222 is accepted; any other number
                        // leaves the list empty even when enough characters are present.
                        if (dataSize == 222) {
                            String seveData = data.substring(loop, loop + dataSize);
                            response.add(EscType.ESC_H.toString());
                            response.add(data.substring(0, loop + dataSize));
                            response.add(sZero.toString());
                            response.add(sNumber.toString());
                            response.add(seveData);
                        }
                    }
                    break;
                } else if (sCapital.toString().equals("I")) {
                    dataSize = Integer.valueOf(sNumber.toString());
                    if (data.length() >= loop + dataSize) {
                        String seveData = data.substring(loop, loop + dataSize);
                        response.add(EscType.ESC_I.toString());
                        response.add(data.substring(0, loop + dataSize));
                        response.add(sZero.toString());
                        response.add(sNumber.toString());
                        response.add(seveData);
                        break;
                    }
                }
                // Every payload command stops after one extraction attempt, so the loop never
                // reads past the payload.
                break;
            }

            // These checks run in the same iteration that read the command letter. A matching
            // command adds one EscType name; a mismatch in prefix, digits or lowercase letters
            // adds nothing, and the result stays empty.
            if (sCapital.toString().equals("E")) {
                // E takes no lowercase letters and no prefix, and it needs digits because they
                // give the payload length.
                if ((sSmall.length() == 0) && (sNumber.length() > 0) && (sZero.length() == 0)) {
                    status = 5;
                } else {
                    break;
                }
            } else if (sCapital.toString().equals("F")) {
                // F with l, u or r must have no prefix; digits are allowed and come back as the
                // fourth entry.
                if (smallNum.equals("l")) {
                    if (sZero.length() == 0) {
                        response.add(EscType.ESC_LF.toString());
                    }
                } else if (smallNum.equals("u")) {
                    if (sZero.length() == 0) {
                        response.add(EscType.ESC_UF.toString());
                    }
                } else if (smallNum.equals("r")) {
                    if (sZero.length() == 0) {
                        response.add(EscType.ESC_RF.toString());
                    }
                }
            } else if (sCapital.toString().equals("L")) {
                // Ld enters payload mode only with digits and exactly the prefix "*". Lt, Lb and
                // Ls must have neither digits nor a prefix.
                if (smallNum.equals("d")) {
                    if ((sNumber.length() <= 0) || (!sZero.toString().equals("*"))) {
                        break;
                    } else {
                        status = 5;
                    }
                } else if (smallNum.equals("t")) {
                    if ((sNumber.length() == 0) && (sZero.length() == 0)) {
                        response.add(EscType.ESC_TL.toString());
                    }
                } else if (smallNum.equals("b")) {
                    if ((sNumber.length() == 0) && (sZero.length() == 0)) {
                        response.add(EscType.ESC_BL.toString());
                    }
                } else if (smallNum.equals("s")) {
                    if ((sNumber.length() == 0) && (sZero.length() == 0)) {
                        response.add(EscType.ESC_SL.toString());
                    }
                }
            } else if (sCapital.toString().equals("B")) {
                // B alone needs digits and no prefix; Bb accepts only the prefix "|" or "|!", with
                // or without digits.
                if (smallNum.length() == 0) {
                    if ((sNumber.length() > 0) && (sZero.length() == 0)) {
                        response.add(EscType.ESC_B.toString());
                    }
                } else if (smallNum.equals("b")) {
                    if (sZero.toString().equals("|") || sZero.toString().equals("|!")) {
                        response.add(EscType.ESC_BB.toString());
                    }
                }
            } else if (sCapital.toString().equals("C")) {
                // C without lowercase letters is decided by the exact digit string. "1" to "4" map
                // to ESC_1C to ESC_4C; anything else, such as "01" or "5", matches nothing.
                if (smallNum.length() == 0) {
                    if (redNum.equals("1")) {
                        if (sZero.length() == 0) {
                            response.add(EscType.ESC_1C.toString());
                        }
                    } else if (redNum.equals("2")) {
                        if (sZero.length() == 0) {
                            response.add(EscType.ESC_2C.toString());
                        }
                    } else if (redNum.equals("3")) {
                        if (sZero.length() == 0) {
                            response.add(EscType.ESC_3C.toString());
                        }
                    } else if (redNum.equals("4")) {
                        if (sZero.length() == 0) {
                            response.add(EscType.ESC_4C.toString());
                        }
                    }
                } else if (smallNum.equals("b")) {
                    // Among the lowercase forms, b, i, rv, tb and tp forbid digits, and u and st
                    // allow them; these seven accept either no prefix or "!". r, s, h, v and f
                    // accept no prefix, and h and v also require digits.
                    if ((sNumber.length() == 0) && ((sZero.length() == 0) || sZero.toString().equals("!"))) {
                        response.add(EscType.ESC_BC.toString());
                    }
                } else if (smallNum.equals("u")) {
                    if ((sZero.length() == 0) || sZero.toString().equals("!")) {
                        response.add(EscType.ESC_UC.toString());
                    }
                } else if (smallNum.equals("i")) {
                    if ((sNumber.length() == 0) && ((sZero.length() == 0) || sZero.toString().equals("!"))) {
                        response.add(EscType.ESC_IC.toString());
                    }
                } else if (smallNum.equals("r")) {
                    if (sZero.length() == 0) {
                        response.add(EscType.ESC_RC.toString());
                    }
                } else if (smallNum.equals("rv")) {
                    if ((sNumber.length() == 0) && ((sZero.length() == 0) || sZero.toString().equals("!"))) {
                        response.add(EscType.ESC_RVC.toString());
                    }
                } else if (smallNum.equals("s")) {
                    if (sZero.length() == 0) {
                        response.add(EscType.ESC_SC.toString());
                    }
                } else if (smallNum.equals("h")) {
                    if ((sNumber.length() > 0) && (sZero.length() == 0)) {
                        response.add(EscType.ESC_HC.toString());
                    }
                } else if (smallNum.equals("v")) {
                    if ((sNumber.length() > 0) && (sZero.length() == 0)) {
                        response.add(EscType.ESC_VC.toString());
                    }
                } else if (smallNum.equals("f")) {
                    if (sZero.length() == 0) {
                        // fC takes either no digits or exactly nine, read as three 3-digit
                        // components. Example: ESC|255000128fC splits into 255, 000 and 128 and is
                        // accepted. ESC|256000000fC has a component over 255 and yields an empty
                        // list, and any other digit count matches nothing.
                        if (sNumber.length() == 0) {
                            response.add(EscType.ESC_FC.toString());
                        } else if (sNumber.length() == 9) {
                            redNum = sNumber.substring(0, 3);
                            greenNum = sNumber.substring(3, 6);
                            blueNum = sNumber.substring(6, 9);
                            if ((Integer.valueOf(redNum).intValue() > 255)
                                    || (Integer.valueOf(greenNum).intValue() > 255)
                                    || (Integer.valueOf(blueNum).intValue() > 255)) {
                                break;
                            }
                            response.add(EscType.ESC_FC.toString());
                        }
                    }
                } else if (smallNum.equals("tb")) {
                    if ((sNumber.length() == 0) && ((sZero.length() == 0) || sZero.toString().equals("!"))) {
                        response.add(EscType.ESC_TBC.toString());
                    }
                } else if (smallNum.equals("tp")) {
                    if ((sNumber.length() == 0) && ((sZero.length() == 0) || sZero.toString().equals("!"))) {
                        response.add(EscType.ESC_TPC.toString());
                    }
                } else if (smallNum.equals("st")) {
                    if ((sZero.length() == 0) || sZero.toString().equals("!")) {
                        response.add(EscType.ESC_STC.toString());
                    }
                }
            } else if (sCapital.toString().equals("A")) {
                // The alignment forms Ac, Ar and Al take neither digits nor a prefix.
                if (smallNum.equals("c")) {
                    if ((sNumber.length() == 0) && (sZero.length() == 0)) {
                        response.add(EscType.ESC_CA.toString());
                    }
                } else if (smallNum.equals("r")) {
                    if ((sNumber.length() == 0) && (sZero.length() == 0)) {
                        response.add(EscType.ESC_RA.toString());
                    }
                } else if (smallNum.equals("l")) {
                    if ((sNumber.length() == 0) && (sZero.length() == 0)) {
                        response.add(EscType.ESC_LA.toString());
                    }
                }
            } else if (sCapital.toString().equals("N")) {
                // N must be bare: no lowercase letters, digits or prefix.
                if ((smallNum.length() == 0) && (redNum.length() == 0) && (sZero.length() == 0)) {
                    response.add(EscType.ESC_N.toString());
                }
            } else if (sCapital.toString().equals("P")) {
                // P, Pf and Ps refuse a prefix but accept digits, which are returned in the fourth
                // entry.
                if (smallNum.length() == 0) {
                    if (sZero.length() == 0) {
                        response.add(EscType.ESC_P.toString());
                    }
                } else if (smallNum.equals("f")) {
                    if (sZero.length() == 0) {
                        response.add(EscType.ESC_FP.toString());
                    }
                } else if (smallNum.equals("s")) {
                    if (sZero.length() == 0) {
                        response.add(EscType.ESC_SP.toString());
                    }
                }
            } else if ((sCapital.toString().equals("R")) || (sCapital.toString().equals("Q"))) {
                // R and Q need digits for the payload length, no lowercase letters, and either no
                // prefix or "*".
                if ((smallNum.length() == 0) && (redNum.length() > 0)
                        && ((sZero.length() == 0) || sZero.toString().equals("*"))) {
                    status = 5;
                } else {
                    break;
                }
            } else if (sCapital.toString().equals("T")) {
                if (smallNum.equals("f") && (redNum.length() > 0) && (sZero.length() == 0)) {
                    response.add(EscType.ESC_FT.toString());
                }
            } else if (sCapital.toString().equals("H")) {
                if ((smallNum.length() == 0) && (redNum.length() > 0) && sZero.toString().equals("|")) {
                    status = 5;
                } else {
                    break;
                }
            } else if (sCapital.toString().equals("I")) {
                if ((smallNum.length() == 0) && (redNum.length() > 0) && sZero.toString().equals("|")) {
                    status = 5;
                } else {
                    break;
                }
            } else if (sCapital.toString().equals("D")) {
                // D accepts prefix "|" with a single digit from 0 to 7; two-digit strings such as
                // "07" do not match.
                if ((smallNum.length() == 0) && (sZero.toString().equals("|"))
                        && ((redNum.toString().equals("0")) || (redNum.toString().equals("1"))
                        || (redNum.toString().equals("2")) || (redNum.toString().equals("3"))
                        || (redNum.toString().equals("4")) || (redNum.toString().equals("5"))
                        || (redNum.toString().equals("6")) || (redNum.toString().equals("7")))) {
                    response.add(EscType.ESC_D.toString());
                }
            }
            if (status == 5) {
                // 次の文字からデータ部
                continue;
            }
            // For commands without a payload the consumed sequence ends at the command letter.
            // ESC|2C followed by text gives [ESC_2C, ESC|2C, "", "2"], and escSplit keeps the text
            // as the remainder.
            if (response.size() > 0) {
                // ESCデータを作成
                response.add(data.substring(0, loop + 1));
                response.add(sZero.toString());
                response.add(sNumber.toString());
            }
            break;
        }
        // Also reached with an empty list when data ends before the command letter or before the
        // payload starts, for example a bare ESC|5E.
        return response;
    }

    /**
     * データ解析 (R).
     * @param data データ
     * @param response 結果
     */
    protected void analyzeR(final String data, final List<String> response) {
        // {"s":"#not_use","h":"#long3","w":"#back3","a":"-1","t":"-11","d":"#data"}
        StringBuilder sSize = new StringBuilder();
        // The payload is a run of single-letter keys s, h, w, a, t and d in that fixed order, each
        // followed by its value. A key letter out of order stops parsing, so a value cannot
        // contain those letters.
        StringBuilder sHeigh = new StringBuilder();
        StringBuilder sWth = new StringBuilder();
        StringBuilder sAlignment = new StringBuilder();
        StringBuilder sThreshold = new StringBuilder();
        StringBuilder sLogo = new StringBuilder();
        int status = 0;

        int len = data.length();
        // An empty payload clears the caller's whole list, discarding the entries escAnalyze
        // already added.
        if (len == 0) {
            response.clear();
            return;
        }
        char c;
        for (int loop = 0; loop < len; loop++) {
            c = data.charAt(loop);
            if (c == 's') {
                if (status != 0) {
                    break;
                }
                status = 1;
            } else if (c == 'h') {
                if (status != 1) {
                    break;
                }
                status = 2;
            } else if (c == 'w') {
                if (status != 2) {
                    break;
                }
                status = 3;
            } else if (c == 'a') {
                if (status != 3) {
                    break;
                }
                status = 4;
            } else if (c == 't') {
                if (status != 4) {
                    break;
                }
                status = 5;
            } else if (c == 'd') {
                if (status != 5) {
                    break;
                }
                status = 6;
                // The logo is everything after d up to, but not including, a final 'e'; without
                // that trailing 'e' the logo stays empty and validation fails. The next character
                // then ends the loop, since status 6 has no branch.
                if (data.charAt(len - 1) == 'e') {
                    sLogo.append(data.substring(loop + 1, len - 1));
                }
            } else if (status == 1) {
                sSize.append(c);
            } else if (status == 2) {
                sHeigh.append(c);
            } else if (status == 3) {
                sWth.append(c);
            } else if (status == 4) {
                sAlignment.append(c);
            } else if (status == 5) {
                sThreshold.append(c);
            } else {
                break;
            }
        }
        // Size, height, width and logo must be non-empty; alignment must be -1, -2 or -3 and
        // threshold -11, -12 or -13. Example: s1h100w200a-1t-11dXYZe yields 1, 100, 200, -1, -11
        // and XYZ.
        if ((sSize.length() <= 0) || (sHeigh.length() <= 0) || (sWth.length() <= 0) || (sLogo.length() <= 0)) {
            response.clear();
            return;
        }
        if (!(sAlignment.toString().equals("-1") || sAlignment.toString().equals("-2")
                || sAlignment.toString().equals("-3"))) {
            response.clear();
            return;
        }
        if (!(sThreshold.toString().equals("-11") || sThreshold.toString().equals("-12")
                || sThreshold.toString().equals("-13"))) {
            response.clear();
            return;
        }
        // Fields are appended in key order after the four entries from escAnalyze, so size lands
        // at index 4 and the logo at index 9.
        response.add(sSize.toString());
        response.add(sHeigh.toString());
        response.add(sWth.toString());
        response.add(sAlignment.toString());
        response.add(sThreshold.toString());
        response.add(sLogo.toString());
        return;
    }

    /**
     * データ解析 (=Q:).
     * @param data データ
     * @param response 結果
     */
    protected void analyzeQ(final String data, final List<String> response) {
        // {"s":"#not_use","n":#long3,"o":#long1,"p":#long3,"q":#long2,"l":"#long3","a":"-1","d":"#data"}
        StringBuilder sSize = new StringBuilder();
        // Keys s, n, o, p, q, l, a and d must appear in that order. Each value runs until the next
        // key letter, so a value cannot contain any of them.
        StringBuilder sLogoNo = new StringBuilder();
        StringBuilder sThreshold = new StringBuilder();
        StringBuilder sMaxX = new StringBuilder();
        StringBuilder sMaxY = new StringBuilder();
        StringBuilder sLogo = new StringBuilder();
        StringBuilder sAlignment = new StringBuilder();
        StringBuilder sLogoLbl = new StringBuilder();
        int status = 0;

        int len = data.length();
        if (len == 0) {
            response.clear();
            return;
        }
        char c;
        for (int loop = 0; loop < len; loop++) {
            c = data.charAt(loop);
            if (c == 's') {
                if (status != 0) {
                    break;
                }
                status = 1;
            } else if (c == 'n') {
                if (status != 1) {
                    break;
                }
                status = 2;
            } else if (c == 'o') {
                if (status != 2) {
                    break;
                }
                status = 3;
            } else if (c == 'p') {
                if (status != 3) {
                    break;
                }
                status = 4;
            } else if (c == 'q') {
                if (status != 4) {
                    break;
                }
                status = 5;
            } else if (c == 'l') {
                if (status != 5) {
                    break;
                }
                status = 6;
            } else if (c == 'a') {
                if (status != 6) {
                    break;
                }
                status = 7;
            } else if (c == 'd') {
                if (status != 7) {
                    break;
                }
                status = 8;
                // Unlike analyzeR, the logo takes everything after d to the end of the payload
                // with no terminator; the following character then ends the loop.
                sLogo.append(data.substring(loop + 1, len));
            } else if (status == 1) {
                sSize.append(c);
            } else if (status == 2) {
                sLogoNo.append(c);
            } else if (status == 3) {
                sThreshold.append(c);
            } else if (status == 4) {
                sMaxX.append(c);
            } else if (status == 5) {
                sMaxY.append(c);
            } else if (status == 6) {
                sLogoLbl.append(c);
            } else if (status == 7) {
                sAlignment.append(c);
            } else {
                break;
            }
        }
        // Only presence is checked: all eight fields must be non-empty, but their contents are not
        // validated. On success they occupy indexes 4 to 11 in key order.
        if ((sSize.length() <= 0) || (sLogoNo.length() <= 0) || (sThreshold.length() <= 0)
                || (sMaxX.length() <= 0) || (sMaxY.length() <= 0) || (sLogoLbl.length() <= 0)
                || (sAlignment.length() <= 0) || (sLogo.length() <= 0)) {
            response.clear();
            return;
        }
        response.add(sSize.toString());
        response.add(sLogoNo.toString());
        response.add(sThreshold.toString());
        response.add(sMaxX.toString());
        response.add(sMaxY.toString());
        response.add(sLogoLbl.toString());
        response.add(sAlignment.toString());
        response.add(sLogo.toString());
        return;
    }

    /**
     * データ解析 (=DL).
     * @param data データ
     * @param response 結果
     */
    protected void analyzeDL(final String data, final List<String> response) {
        // {"p":"19,400","d":"1","w":"#back3","s":"1","c":"#data"}
        StringBuilder sLogoMagnificationX = new StringBuilder();
        // The payload reads p, the X value, a comma, the Y value, then keys d, w, s and c in that
        // order. After c the logo is collected character by character and stops at the first p,
        // comma, d, w, s or c, since each of those fails the status check.
        StringBuilder sLogoMagnificationY = new StringBuilder();
        StringBuilder sDotSize = new StringBuilder();
        StringBuilder sWth = new StringBuilder();
        StringBuilder sSheet = new StringBuilder();
        StringBuilder sLogo = new StringBuilder();
        int status = 0;

        int len = data.length();
        if (len == 0) {
            response.clear();
            return;
        }
        char c;
        for (int loop = 0; loop < len; loop++) {
            c = data.charAt(loop);
            if (c == 'p') {
                if (status != 0) {
                    break;
                }
                status = 1;
            } else if (c == ',') {
                if (status != 1) {
                    break;
                }
                status = 2;
            } else if (c == 'd') {
                if (status != 2) {
                    break;
                }
                status = 3;
            } else if (c == 'w') {
                if (status != 3) {
                    break;
                }
                status = 4;
            } else if (c == 's') {
                if (status != 4) {
                    break;
                }
                status = 5;
            } else if (c == 'c') {
                if (status != 5) {
                    break;
                }
                status = 6;
            } else if (status == 1) {
                sLogoMagnificationX.append(c);
            } else if (status == 2) {
                sLogoMagnificationY.append(c);
            } else if (status == 3) {
                sDotSize.append(c);
            } else if (status == 4) {
                sWth.append(c);
            } else if (status == 5) {
                sSheet.append(c);
            } else if (status == 6) {
                sLogo.append(c);
            } else {
                break;
            }
        }
        if ((sLogoMagnificationX.length() <= 0) || (sLogoMagnificationY.length() <= 0) || (sWth.length() <= 0)
                || (sLogo.length() <= 0)) {
            response.clear();
            return;
        }
        // Dot size must be "1" or "2" and sheet must be "1" to "4"; X, Y, width and logo only need
        // to be present. Example: p19,400d1w123s1cXYZ yields 19, 400, 1, 123, 1 and XYZ.
        if (!(sDotSize.toString().equals("1") || sDotSize.toString().equals("2"))) {
            response.clear();
            return;
        }
        if (!(sSheet.toString().equals("1") || sSheet.toString().equals("2") || sSheet.toString().equals("3")
                || sSheet.toString().equals("4"))) {
            response.clear();
            return;
        }
        response.add(sLogoMagnificationX.toString());
        response.add(sLogoMagnificationY.toString());
        response.add(sDotSize.toString());
        response.add(sWth.toString());
        response.add(sSheet.toString());
        response.add(sLogo.toString());
        return;
    }

    /**
     * グレースケール変換.
     * @param bitMap ビットマップ
     * @return  グレースケール変換
     */
    protected byte[] bmp2gray(final Bitmap bitMap) {
        byte[] destBuf;

        int bitmapHeight = bitMap.getHeight();
        int bitmapWidth = bitMap.getWidth();
        // Both dimensions must be multiples of 8 so that gray2imgX and gray2imgY can pack whole
        // bytes; otherwise an empty array is returned and no pixels are read.
        if (((bitmapWidth % 8) != 0) || ((bitmapHeight % 8) != 0)) {
            destBuf = new byte[0];
            return destBuf;
        }

        int[] srcBuf = new int[bitmapWidth * bitmapHeight];
        // Pixels are read row by row with a stride equal to the width, so pixel (x, y) sits at y *
        // width + x in both srcBuf and destBuf.
        bitMap.getPixels(srcBuf, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

        // 256階調群の配列
        destBuf = new byte[bitmapWidth * bitmapHeight];

        for (int i = 0; i < bitmapHeight; i++) {
            for (int k = 0; k < bitmapWidth; k++) {
                // RGB値の取り出し
                int scrclr = srcBuf[i * bitmapWidth + k];
                int r = Color.red(scrclr);
                int g = Color.green(scrclr);
                int b = Color.blue(scrclr);
                // 輝度の取得(グレースケール)
                int yuvY = (r * 299 + g * 587 + b * 114) / 1000;
                // The weights 299, 587 and 114 are the BT.601 luma coefficients scaled by 1000,
                // and alpha is ignored. Example: pure red (255, 0, 0) gives 76245 / 1000 = 76.
                if (yuvY < 0) {
                    yuvY = 0;
                } else if (yuvY > 255) {
                    yuvY = 255;
                }
                // Values above 127 become negative bytes, so readers must mask with 0xFF, as
                // gray2imgX and gray2imgY do.
                destBuf[i * bitmapWidth + k] = (byte) yuvY;
            }
        }
        return destBuf;
    }

    /**
     * モノクロ画像変換.
     * @param src  グレースケール画像
     * @param widht  画像の幅
     * @param height 画像の高さ
     * @param threshold  ２値化レベル
     * @return モノクロ変換結果
     */
    protected byte[] gray2imgX(final int widht, final int height, final byte[] src, final int threshold) {
        byte[] dst;
        // Only the width must be a multiple of 8, so each row ends on a byte boundary and no bits
        // carry into the next row. src must hold at least width * height bytes.
        if (widht % 8 != 0) {
            dst = new byte[0];
        } else {
            // Output is width / 8 bytes per row, rows in top-to-bottom order; a 16 by 2 image
            // gives 4 bytes.
            dst = new byte[widht / 8 * height];
            int dstIndex = 0;
            int srcIndex;
            int bits;
            int bitCount;
            int srcCount;

            for (int h = 0; h < height; h++) {
                bitCount = 8;
                bits = 0;
                srcCount = h * widht;
                for (int w = 0; w < widht; w++, srcCount++) {

                    srcIndex = (src[srcCount] & 0xFF);
                    // A gray value at or below the threshold becomes a 1 bit and a brighter one a
                    // 0 bit. With threshold 128, a value of 128 sets the bit and 129 clears it.
                    int pix = srcIndex > threshold ? 0 : 1;
                    bitCount--;
                    // Bits fill from the most significant end, so the leftmost of each group of 8
                    // pixels is bit 7. Example: a row 0, 255, 0, 255, 0, 255, 0, 255 with
                    // threshold 128 packs to 0xAA.
                    bits |= (pix << bitCount);
                    if (bitCount == 0) {
                        dst[dstIndex++] = (byte) bits;
                        bits = 0;
                        bitCount = 8;
                    }
                }
            }
        }
        return dst;
    }

    /**
     * 縦印字用.
     * @param src  グレースケール画像
     * @param widht  画像の幅
     * @param height 画像の高さ
     * @param threshold  ２値化レベル
     * @return モノクロ変換結果
     */
    protected byte[] gray2imgY(final int widht, final int height, final byte[] src, final int threshold) {
        byte[] dst;
        // Here the height must be a multiple of 8, because pixels are packed down each column
        // instead of across rows.
        if (height % 8 != 0) {
            dst = new byte[0];
        } else {
            // Output is ordered column by column: all height / 8 bytes of column 0, then column 1,
            // and so on. For width 2 and height 16, bytes 0 and 1 cover rows 0–7 and 8–15 of
            // column 0, and bytes 2 and 3 the same rows of column 1.
            dst = new byte[height / 8 * widht];
            int dstIndex = 0;
            int srcIndex;
            int srcCount;
            int temp;
            int bits;
            int bitCount;
            int srcOffset;

            for (int w = 0; w < widht; w++) {
                bitCount = 8;
                bits = 0;

                for (int h = 0; h < height; h++) {
                    srcOffset = h * widht;
                    srcCount = srcOffset + w;
                    srcIndex = (src[srcCount] & 0xFF);
                    temp = srcIndex > threshold ? 0 : 1;
                    bitCount--;
                    // The topmost pixel of each group of 8 goes into bit 7, with the same
                    // threshold rule as gray2imgX.
                    bits |= (temp << bitCount);
                    if (bitCount == 0) {
                        dst[dstIndex++] = (byte) bits;
                        bits = 0;
                        bitCount = 8;
                    }
                }
            }
        }
        return dst;
    }

    /**
     * 左印字マージンをセットする.
     * @param margin  左印字マージン値
     */
    public void setLeftMargin(final int margin) {
        // Any int is stored, including negatives; this class only stores and returns the value.
        mLeftMargin = margin;
    }

    /**
     * 左印字マージンを取得する.
     * @return margin 左印字マージン値
     */
    public int getLeftMargin() {
        return mLeftMargin;
    }

    /**
     * ロゴのみ左印字マージン（値の補正）フラグを取得する.
     * @return 左印字マージン（値の補正）フラグ
     */
    public boolean isChangeLogoMargin() {
        return mChangeLogoMargin;
    }

    /**
     * ロゴのみ左印字マージン（値の補正）フラグを設定する.
     * @param bChange 左印字マージン（値の補正）フラグ
     */
    public void setChangeLogoMargin(final boolean bChange) {
        // Like the margin, the flag is only stored and returned here; nothing in this class reads
        // it.
        mChangeLogoMargin = bChange;
    }
}
