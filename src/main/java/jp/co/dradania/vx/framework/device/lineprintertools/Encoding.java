/*
 * Turns text into bytes for a printer. getBytes first rewrites the characters listed in one lookup
 * table, chosen by the current mode, and then encodes the result with the charset name given to
 * the constructor. Each of the five static UTF8to* methods does the rewrite with its own table,
 * and the five set* methods choose which of them getBytes calls. Only one mode is held at a time:
 * the last enabling call wins, and any disabling call returns to NON even if it names another
 * mode, so setPC858(true) followed by setSJIS(false) leaves no rewrite. Each instance holds only
 * its charset name and mode, while the private tables are filled once and afterwards only read.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class Encoding {
    /**
     * NON makes getBytes encode the input without any rewrite.
     */
    private enum ChangeCode{
        NON,
        PC858,
        GB2312,
        BIG5,
        TIS620,
        SJIS
    }

    /**
     * Keys are Unicode characters, and each value is a char whose numeric value is the byte to
     * send. With ISO-8859-1, which maps U+0000 to U+00FF one-to-one, é (U+00E9) becomes char 0x82
     * and then byte 0x82. The first two entries turn a no-break space into a space and U+2212 into
     * an ASCII hyphen.
     */
    private final static HashMap<Character, Character> PC858TBL = new HashMap<Character, Character>(){
        {   //	nbspace			minus
            put((char)0x00A0, (char)' '); put((char)0x2212, (char)'-');
            //	Ç		ü		é		â		ä		à		å		ç
            put((char)0x00C7, (char)0x80); put((char)0x00FC, (char)0x81); put((char)0x00E9, (char)0x82); put((char)0x00E2, (char)0x83); put((char)0x00E4, (char)0x84); put((char)0x00E0, (char)0x85); put((char)0x00E5, (char)0x86); put((char)0x00E7, (char)0x87);
            //	ê		ë		è		ï		î		ì		Ä		Å
            put((char)0x00EA, (char)0x88); put((char)0x00EB, (char)0x89); put((char)0x00E8, (char)0x8A); put((char)0x00EF, (char)0x8B); put((char)0x00EE, (char)0x8C); put((char)0x00EC, (char)0x8D); put((char)0x00C4, (char)0x8E); put((char)0x00C5, (char)0x8F);
            //	É		æ		Æ		ô		ö		ò		û		ù
            put((char)0x00C9, (char)0x90); put((char)0x00E6, (char)0x91); put((char)0x00C6, (char)0x92); put((char)0x00F4, (char)0x93); put((char)0x00F6, (char)0x94); put((char)0x00F2, (char)0x95); put((char)0x00FB, (char)0x96); put((char)0x00F9, (char)0x97);
            //	ÿ		Ö		Ü		ø		£		Ø		×		ƒ
            put((char)0x00FF, (char)0x98); put((char)0x00D6, (char)0x99); put((char)0x00DC, (char)0x9A); put((char)0x00F8, (char)0x9B); put((char)0x00A3, (char)0x9C); put((char)0x00D8, (char)0x9D); put((char)0x00D7, (char)0x9E); put((char)0x0192, (char)0x9F);
            //	á		í		ó		ú		ñ		Ñ		ª		º
            put((char)0x00E1, (char)0xA0); put((char)0x00ED, (char)0xA1); put((char)0x00F3, (char)0xA2); put((char)0x00FA, (char)0xA3); put((char)0x00F1, (char)0xA4); put((char)0x00D1, (char)0xA5); put((char)0x00AA, (char)0xA6); put((char)0x00BA, (char)0xA7);
            //	¿		®		¬		½		¼		¡		«		»
            put((char)0x00BF, (char)0xA8); put((char)0x00AE, (char)0xA9); put((char)0x00AC, (char)0xAA); put((char)0x00BD, (char)0xAB); put((char)0x00BC, (char)0xAC); put((char)0x00A1, (char)0xAD); put((char)0x00AB, (char)0xAE); put((char)0x00BB, (char)0xAF);
            //	Á		Â		À		©		¢		¥
            put((char)0x00C1, (char)0xB5); put((char)0x00C2, (char)0xB6); put((char)0x00C0, (char)0xB7); put((char)0x00A9, (char)0xB8); put((char)0x00A2, (char)0xBD); put((char)0x00A5, (char)0xBE);
            //	ã		Ã				¤		ð		Ð		Ê		Ë		È
            put((char)0x00E3, (char)0xC6); put((char)0x00C3, (char)0xC7); put((char)0x00A4, (char)0xCF); put((char)0x00F0, (char)0xD0); put((char)0x00D0, (char)0xD1); put((char)0x00CA, (char)0xD2); put((char)0x00CB, (char)0xD3); put((char)0x00C8, (char)0xD4);
            //	euro	Í		Î		Ï		¦		Ì
            put((char)0x20AC, (char)0xD5); put((char)0x00CD, (char)0xD6); put((char)0x00CE, (char)0xD7); put((char)0x00CF, (char)0xD8); put((char)0x00A6, (char)0xDD); put((char)0x00CC, (char)0xDE);
            //	Ó		ß		Ô		Ò		õ		Õ		µ		Þ
            put((char)0x00D3, (char)0xE0); put((char)0x00DF, (char)0xE1); put((char)0x00D4, (char)0xE2); put((char)0x00D2, (char)0xE3); put((char)0x00F5, (char)0xE4); put((char)0x00D5, (char)0xE5); put((char)0x00B5, (char)0xE6); put((char)0x00DE, (char)0xE8);
            //	þ		Ú		Û		Ù		ý		Ý		¯		´
            put((char)0x00FE, (char)0xE7); put((char)0x00DA, (char)0xE9); put((char)0x00DB, (char)0xEA); put((char)0x00D9, (char)0xEB); put((char)0x00FD, (char)0xEC); put((char)0x00DD, (char)0xED); put((char)0x00AF, (char)0xEE); put((char)0x00B4, (char)0xEF);
            //	 legacy dec_symbol
            put((char)0x00B1, (char)0xF1); put((char)0x00BE, (char)0xF3); put((char)0x00B6, (char)0xF4); put((char)0x00A7, (char)0xF5); put((char)0x00F7, (char)0xF6); put((char)0x00B8, (char)0xF7); put((char)0x00B0, (char)0xF8); put((char)0x00A8, (char)0xF9);
            put((char)0x00B7, (char)0xFA); put((char)0x00B9, (char)0xFB); put((char)0x00B2, (char)0xFD); put((char)0x00B3, (char)0xFC);

            //	 legacy line_symbol
            put((char)0x2502, (char)0xB3); put((char)0x2524, (char)0xB4); put((char)0x2510, (char)0xBF); put((char)0x2514, (char)0xC0); put((char)0x2534, (char)0xC1); put((char)0x252C, (char)0xC2); put((char)0x251C, (char)0xC3); put((char)0x2500, (char)0xC4);
            // Together with the line above, this maps box-drawing characters from U+2500 to U+256C
            // onto values from 0xB3 to 0xDA.
            put((char)0x253C, (char)0xC5); put((char)0x2518, (char)0xD9); put((char)0x250C, (char)0xDA); put((char)0x2551, (char)0xBA); put((char)0x2563, (char)0xB9); put((char)0x2557, (char)0XBB); put((char)0x255A, (char)0xC8); put((char)0x2569, (char)0xCA);
            put((char)0x2566, (char)0xCB); put((char)0x2560, (char)0xCC); put((char)0x2550, (char)0xCD); put((char)0x256C, (char)0xCE); put((char)0x255D, (char)0xBC); put((char)0x2554, (char)0xC9);
        }
    };
    /**
     * The GB2312, BIG5 and TIS620 tables hold only the space and minus replacements, so every
     * other character reaches the charset encoder as it was.
     */
    private final static HashMap<Character, Character> GB2312TBL = new HashMap<Character, Character>() {
        {
            put((char)0x00A0, (char)' ');
            put((char)0x2212, (char)'-');
        }
    };
    private final static HashMap<Character, Character> BIG5TBL = new HashMap<Character, Character>() {
        {
            put((char)0x00A0, (char)' ');
            put((char)0x2212, (char)'-');
        }
    };
    private final static HashMap<Character, Character> TIS620TBL = new HashMap<Character, Character>() {
        {
            put((char)0x00A0, (char)' '); // non-breaking space
            put((char)0x2212, (char)'-'); // minus sign
        }
    };
    private final static HashMap<Character, Character> SJISTBL = new HashMap<Character, Character>(){
        {
            //	nbspace			minus
            put((char)0x00A0, (char)' ');
            put((char)0x2212, (char)'-');
            // This entry is unique to the SJIS table: ¥ (U+00A5) becomes a backslash before
            // encoding.
            put((char)0x00A5, (char)'\\');
        }
    };

    /**
     * The initializer value is always replaced, because the only constructor assigns this field.
     */
    private String mCharsetName = "ISO-8859-1";
    /**
     * A new instance starts with no rewrite until a set* method enables one.
     */
    private ChangeCode mChangeCode = ChangeCode.NON;

    public Encoding(String charsetName)
    {
        mCharsetName = charsetName;
    }
    public static String UTF8toPC858(String in){
        StringBuilder out = new StringBuilder(in);
        for(int i =0; i < in.length(); i++){
            char c = out.charAt(i);
            Character r = PC858TBL.get(c);
            if(r != null)
                out.setCharAt(i, r);
        }
        return out.toString();
    }
    public static String UTF8toGB2312(String in){
        StringBuilder out = new StringBuilder(in);
        for(int i =0; i < in.length(); i++){
            char c = out.charAt(i);
            Character r = GB2312TBL.get(c);
            if(r != null)
                out.setCharAt(i, r);
        }
        return out.toString();
    }
    public static String UTF8toBIG5(String in){
        StringBuilder out = new StringBuilder(in);
        for(int i =0; i < in.length(); i++){
            char c = out.charAt(i);
            Character r = BIG5TBL.get(c);
            if(r != null)
                out.setCharAt(i, r);
        }
        return out.toString();
    }
    public static String UTF8toTIS620(String in){
        StringBuilder out = new StringBuilder(in);
        for(int i =0; i < in.length(); i++){
            char c = out.charAt(i);
            Character r = TIS620TBL.get(c);
            if(r != null)
                out.setCharAt(i, r);
        }
        return out.toString();
    }
    /**
     * For example, "¥100" becomes "\100" before the charset encoder sees it.
     */
    public static String UTF8toSJIS(String in){
        StringBuilder out = new StringBuilder(in);
        for(int i =0; i < in.length(); i++){
            char c = out.charAt(i);
            Character r = SJISTBL.get(c);
            if(r != null)
                out.setCharAt(i, r);
        }
        return out.toString();
    }

    /**
     * Enabling replaces whatever mode was set before, and disabling resets to NON no matter which
     * mode is active. The other four setters follow the same rule.
     */
    public void setPC858(boolean enable){
        if(enable){
            mChangeCode = ChangeCode.PC858;
        }
        else{
            mChangeCode = ChangeCode.NON;
        }
    }
    public void setGB2312(boolean enable){
        if(enable){
            mChangeCode = ChangeCode.GB2312;
        }
        else{
            mChangeCode = ChangeCode.NON;
        }
    }
    public void setBIG5(boolean enable){
        if(enable){
            mChangeCode = ChangeCode.BIG5;
        }
        else{
            mChangeCode = ChangeCode.NON;
        }
    }
    public void setSJIS(boolean enable){
        if(enable){
            mChangeCode = ChangeCode.SJIS;
        }
        else{
            mChangeCode = ChangeCode.NON;
        }
    }
    public void setTIS620(boolean enable){
        if(enable){
            mChangeCode = ChangeCode.TIS620;
        }
        else{
            mChangeCode = ChangeCode.NON;
        }
    }
    /**
     * Applies the rewrite for the current mode and then encodes with mCharsetName. The result is
     * the empty array created above only when the charset name is not supported; that case is
     * logged and is not reported to the caller.
     */
    public byte[] getBytes(String in) {
        byte[] response = new byte[0];
        try {
            if (mChangeCode == ChangeCode.PC858) {
                response = UTF8toPC858(in).getBytes(mCharsetName);
            } else if (mChangeCode == ChangeCode.GB2312) {
                response = UTF8toGB2312(in).getBytes(mCharsetName);
            } else if (mChangeCode == ChangeCode.BIG5) {
                response = UTF8toBIG5(in).getBytes(mCharsetName);
            } else if (mChangeCode == ChangeCode.TIS620) {
                response = UTF8toTIS620(in).getBytes(mCharsetName);
            } else if (mChangeCode == ChangeCode.SJIS) {
                response = UTF8toSJIS(in).getBytes(mCharsetName);
            } else {
                response = in.getBytes(mCharsetName);
            }
        } catch (UnsupportedEncodingException e) {
            // Only the exception type is logged, not the charset name or the input text.
            Log.e(getClass().getSimpleName(), "UnsupportedEncodingException");
        }
        return response;
    }

    public String getCharsetName() {
        return mCharsetName;
    }

}
