/*
 * Drives a three-line serial line display through a SerialCom port. open validates the port
 * number, opens and connects the port with the settings held in fields, and raises control lines
 * before it marks the object open through DevComFlag. Each output method except openInit checks
 * that flag, builds an ESC-prefixed frame in a ByteArrayOutputStream and sends it with writeData.
 * setText and setBacklight record what they sent successfully in a LastSetData. setSleep uses that
 * record either to switch the backlight off, or to restore the last non-off colour or the last
 * text.
 */
package jp.co.dradania.vx.framework.device;

import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * LINE表示デバイスを利用するためのクラス。<br>
 * LINE表示デバイスの制御では一列毎に以下を設定できる。<br>
 * - 表示内容<br>
 * - 点滅<br>
 * <p>
 * LINE表示を使用する場合はまず{@link #open(int, String)}でデバイスをオープン状態にする必要がある。
 * デバイスの使用が終了したらclose()でデバイスをクローズ状態にして制御を開放することに注意せよ。<br>
 * 以下の手順を実行すること。<br>
 * <ol>
 * <li>open()でデバイスを「共用」モードで開く。</li>
 * <li>{@link #clear()}でディスプレイの文字を消す。</li>
 * <li>デバイスの使用を終了</li>
 * <li>{@link #close()}で閉じる。</li>
 * </ol>
 */
public class LineDisplay {
	/**
	 * デバイスのオープンモード(共通利用)。
	 * この指定でデバイスの共通利用が可能。
	 */
	public static final int OPENMODE_COMMON = 1;

	/**
	 * デバイスのオープンモード(独占利用)。
	 * この指定でデバイスの独占利用が可能。<br>
	 * 占有モードでオープンした場合はcloseするまではその他のデバイスからは使用不可となる。
	 */
	public static final int OPENMODE_EXCLUSIVE = 2;

	/**
	 * Port numbers accepted by open(type, mode, hostname); any other value makes it return
	 * ERR_PARAMETER before any port is touched.
	 */
	public static final int SERIAL_TYPE_COM1 = 1;
	public static final int SERIAL_TYPE_COM2 = 2;
	public static final int SERIAL_TYPE_COM3 = 3;
	public static final int SERIAL_TYPE_COM4 = 4;
	public static final int SERIAL_TYPE_COM5 = 5;
	public static final int SERIAL_TYPE_COM6 = 6;

	/**
	 * ローカルホストを意味する指定値。
	 * 同じ端末のサービス動作を指定する場合にこの値を指定する。
	 */
	public static final String DEVICE_HOST_LOCALHOST = "localhost";


	/*
	 * 制御文字定数
	 * 内部設定用
	 */
	private static final byte ESC = 0x1b;
	private static final byte CR = 0x0d;
	private static final byte SQ = 0x27;


	public static final int LCD_CONTROL_NORMAL = 0x00;
	public static final int LCD_CONTROL_SCROLL = 0x04;

	/**
	 * Byte values sent after ESC and SQ by setBacklight. They are reached only through the switch
	 * that maps the public LCD_BACKLIGHT_* selectors onto them.
	 */
	private static final byte BACKLIGHT_OFF = 0x00;
	private static final byte BACKLIGHT_GREEN = 0x04;
	private static final byte BACKLIGHT_PINK = 0x02;
	private static final byte BACKLIGHT_WHITE = 0x03;
	private static final byte BACKLIGHT_EMEGREEN = 0x01;

	/**
	 * Public backlight selectors; their numbering differs from the bytes sent, for example
	 * LCD_BACKLIGHT_GREEN (1) is sent as BACKLIGHT_GREEN (0x04).
	 */
	public static final int LCD_BACKLIGHT_OFF = 0x00;
	public static final int LCD_BACKLIGHT_GREEN = 0x01;
	public static final int LCD_BACKLIGHT_WHITE = 0x02;
	public static final int LCD_BACKLIGHT_EMEGREEN = 0x03;
	public static final int LCD_BACKLIGHT_PINK = 0x04;

	/**
	 * スリープモード変更の指定定数（ON)。
	 * setSleepメソッドの引数に設定する。
	 */
	public static final int LCD_SLEEP_ON = 2;
	/**
	 * スリープモード変更の指定定数（OFF)。
	 * setSleepメソッドの引数に設定する。
	 */
	public static final int LCD_SLEEP_OFF = 1;

	/**
	 *
	 * 最後に設定された表示状態。
	 * <p>
	 * このクラス経由で制御した各行の表示内容とバックライトの状態を保持している。
	 * バックライトや表示を復帰させる際に利用される。
	 */
	private class LastSetData{
		/**
		 * Marker for "never set". It is compared against int fields as -1, which none of the
		 * LCD_BACKLIGHT_* selectors (0 to 4) equal.
		 */
		public static final byte notdefined = -1;

		public byte[] line1;
		public byte[] line2;
		public byte[] line3;
		public int control1;
		public int control2;
		public int backlight;

		/**
		 * バックライト消灯以外で最後に設定したバックライト設定を保持。
		 * バックライトを復帰させる場合はこのデータが保持されているバックライトの設定状態に戻す。
		 */
		public int backlight_notOff;

		/**
		 * 初期化メソッド。
		 */
		public void init(){
			line1 = null;
			line2 = null;
			line3 = null;
			control1 = 0;
			control2 = 0;
			// Both backlight fields start as the marker, so setSleep(LCD_SLEEP_ON) can tell that
			// no colour has been set since construction.
			backlight = notdefined;
			backlight_notOff = notdefined;
		}
	}


	/**
	 * メソッド処理結果提示用の定数データ。
	 */
	public class Response {
		/**
		 * 成功。
		 */
		public static final int SUCCESS = 0;
		
		/**
		 * 引数不正。
		 */
		public static final int ERR_PARAMETER = -1;
		
		/**
		 * 未オープン。
		 */
		public static final int ERR_NOTOPEN = -2;
		
		/**
		 * オープンコンフリクト。
		 */
		public static final int ERR_OPENCONFLICT = -3;
		
		/**
		 * サービス未起動、未登録エラー。
		 */
		public static final int ERR_SERVICE_NOTRUNNING = -4;
		
		/**
		 * サービス接続エラー。
		 */
		public static final int ERR_SERVICE_CONNECTION = -5;
		
		/**
		 * 対象機器未稼働エラー。
		 */
		public static final int ERR_BOARD_NOTRUNNING = -6;
		
		/**
		 * 対象機器接続エラー。
		 */
		public static final int ERR_BOARD_CONNECTION = -7;
		
		/**
		 * 停電検知エラー。
		 */
		public static final int ERR_POWER_FAILURE = -8;
		
		/**
		 * タイムアウトエラー。
		 */
		public static final int ERR_TIMEOUT = -9;
	}

	/**
	 * シリアル通信用ラインディスプレイ制御オブジェクト。
	 */
	private SerialCom mCom = null;

	/**
	 * デバイス制御オブジェクトの接続状態フラグ。
	 * 1:接続状態、0：未接続状態
	 */
	private int DevComFlag;

	/**
	 * 最後に設定されたLINE表示の文字情報。
	 */
	private LastSetData mLastData;


	/**
	 * 接続時のボーレート
	 */
	private int mBaudRate;
	/**
	 * 接続時のビット長
	 */
	private int mBitLen;
	/**
	 * 接続時のパリティ設定
	 */
	private int mParityBit;
	/**
	 * 接続時のストップビット設定
	 */
	private int mStopBit;
	/**
	 * 接続時のフロー制御
	 */
	private int mFlowCntl;


	/**
	 * コンストラクタ。
	 */
	public LineDisplay(){
		ldinit();
	}

	/**
	 * フラグの初期化処理。初期化完了時は0を返す。
	 * @return 0
	 */
	private int ldinit() {
		DevComFlag = 0;
		mCom = null;

		// 19200 baud, 8N1, no flow control.
		mBaudRate = SerialCom.SERIAL_BAUDRATE_19200;
		mBitLen = SerialCom.SERIAL_BITLEN_8;
		mParityBit = SerialCom.SERIAL_PARITY_NON;
		mStopBit = SerialCom.SERIAL_STOP_1;
		mFlowCntl = SerialCom.SERIAL_FLOW_NON;

		// The last-set record is created only here, in the constructor path, so close() and a
		// later open() keep the previously recorded text and backlight.
		mLastData = new LastSetData();
		mLastData.init();

		return 0;
	}
	
	/**
	 * 該当するLINEデバイスをオープン状態にする。<br>
	 * デバイスを使用するための準備を行う。<br>
	 * デバイスの利用を終了する場合は{@link #close()}を呼び出す。<br>
	 * @param mode 共通モードする:OPENMODE_COMMON 占有モードする:OPENMODE_EXCLUSIVE
	 * @param hostname 対象機器のホスト名:ローカル DEVICE_HOST_LOCALHOST
	 * @return 実行結果
	 */
	public int open(int mode, String hostname){
		// The two-argument form always uses COM3.
		return open(SERIAL_TYPE_COM3, mode, hostname);
	}
	
	/**
	 * LINEデバイスをオープン
	 * @param type シリアルポート番号。以外のものが指定された場合はERR_PARAMETERを返す。
	 * <p>指定できる値：
	 * <br>SERIAL_TYPE_COM1 COM1
	 * <br>SERIAL_TYPE_COM2 COM2
	 * <br>SERIAL_TYPE_COM3 COM3
	 * <br>SERIAL_TYPE_COM4 COM4
	 * <br>SERIAL_TYPE_COM5 COM5
	 * <br>SERIAL_TYPE_COM6 COM6
	 * @param mode 共通モードする:OPENMODE_COMMON 占有モードする:OPENMODE_EXCLUSIVE 
	 * @param hostname 対象機器のホスト名:ローカル DEVICE_HOST_LOCALHOST
	 * @return 実行結果
	 */
	public int open(int type, int mode, String hostname){
		int response = Response.SUCCESS;
		SerialCom com = new SerialCom();
		switch(type){
		case SERIAL_TYPE_COM1:
		case SERIAL_TYPE_COM2:
		case SERIAL_TYPE_COM3:
		case SERIAL_TYPE_COM4:
		case SERIAL_TYPE_COM5:
		case SERIAL_TYPE_COM6:
			break;
		default:
			response = Response.ERR_PARAMETER;
		}
		// Zero here means the port number passed the switch above.
		if(response == 0){
			response = com.open(type, mode, hostname);
			if(response == Response.SUCCESS){
				//シリアル通信接続
				response = com.connectCom(mBaudRate, mBitLen, mParityBit, mStopBit, mFlowCntl);
				if(response == Response.SUCCESS){
					mCom = com;
					// DTR and RTS are raised after the port connects. If that fails, the port is
					// closed directly, because DevComFlag is still 0 and close() would return
					// ERR_NOTOPEN.
					response = mCom.setControl(SerialCom.SERIAL_IO_DTR | SerialCom.SERIAL_IO_RTS);
					if(response != 0){
						Log.e(this.getClass().getSimpleName(), "open() error "+response);
						// まだオープン状態ではないのでポートを直接閉じる
						mCom.close();
					}else{
						if(response != 0){
							close();
						}
					}
				} else {
					// まだオープン状態ではないのでポートを直接閉じる
					com.close();
				}
				// DevComFlag becomes 1 only when open, connect and setControl all succeed; on any
				// failure the object stays closed.
				if(response == Response.SUCCESS){
					DevComFlag = 1;
				}
			}
		}
		return response;
	}

	/**
	 * 該当するLINEデバイスをクローズ状態にする。<br>
	 * {@link #open(int, String)}と対の処理で必ず呼び出すこと。<br>
	 * @return 実行結果
	 */
	public int close(){
		int response = Response.SUCCESS;
		
		if(DevComFlag == 0){
			response = Response.ERR_NOTOPEN;
		} else {
			// After a successful close the object no longer counts as open.
			response = mCom.close();
			if(response == Response.SUCCESS){
				DevComFlag = 0;
			}
		}
		return response;
	}


	/**
	 * ディスプレイの文字クリア処理。<br>
	 * ディスプレイの文字を消す。<br>
	 * @return 実行結果
	 */
	public int clear(){
		int response = 0;
		
		if(DevComFlag == 0){ 
			response = Response.ERR_NOTOPEN;
		} else {
			// Sends empty text for all three lines with both controls 0, so the result is whatever
			// setText returns.
			String clearStr = "";
			response = setText(clearStr.getBytes(), clearStr.getBytes(),
					clearStr.getBytes(), 0, 0);
			
			if(response != 0){
				Log.e(this.getClass().getSimpleName(), "clear() error "+response);
			}
		}
		return response;
	}

	/**
	 * LINE表示デバイスの表示制御、点滅処理。<br>
	 * LINE表示に文字の表示とその表示の点滅制御を行う。<br>
	 * @param line1　1行目表示文字
	 * @param line2 2行目表示文字
	 * @param line3 3行目表示文字
	 * @param control1 1行目の点滅制御用のフラグ<br>
	 * 点滅するように設定。<br>
	 * 以下よりいずれかを指定。<br>
	 * LCD_CONTROL_NORMAL：点滅指定なし<br>
	 * LCD_CONTROL_SCROLL：点滅<br>
	 * @param control2 2行目の点滅制御用のフラグ<br>
	 * 点滅するように設定。<br>
	 * 以下よりいずれかを指定。<br>
	 * LCD_CONTROL_NORMAL：点滅指定なし<br>
	 * LCD_CONTROL_SCROLL：点滅<br>
	 * @return 実行結果
	 */
	public int setText(byte[] line1, byte[] line2, byte line3[], int control1, int control2){
		// Holds the last non-zero writeData result. Each line is still sent when an earlier one
		// fails, and a later failure overwrites an earlier code.
		int rastErrorResponse = Response.SUCCESS;
		
		if(DevComFlag == 0){
			rastErrorResponse = Response.ERR_NOTOPEN;
		} else {
			String nullStr = "";
			byte[] line1tmp = line1; 
			byte[] line2tmp = line2;
			byte[] line3tmp = line3;
			// A null line is treated as empty text, which lets setSleep resend lines that were
			// never set.
			if(line1tmp == null){
				line1tmp = nullStr.getBytes();
			}
			if(line2tmp == null){
				line2tmp = nullStr.getBytes();
			}
			if(line3tmp == null){
				line3tmp = nullStr.getBytes();
			}
			int response = 0;
			byte[] out;
			
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			data.write(ESC);//コントロールシーケンス開始
			data.write(0x51);//Qの文字コード（コントロールシーケンス）
			//点滅設定
			if ( (control1 & LCD_CONTROL_SCROLL) == 0 )
				data.write(0x41);//Aの文字コード（1行目表示）
			else
				data.write(0x44);//Dの文字コード（1行目点滅表示）
			int len = 256;
			if(line1tmp.length < len){
				len = line1tmp.length;
			}
			data.write(line1tmp, 0, len);
			data.write(CR);
			
			out = data.toByteArray();
			response = mCom.writeData(out,out.length);
			if(response == 0){
				// The full array is cloned, not only the bytes sent, so later changes by the
				// caller do not alter the record used by setSleep.
				mLastData.line1 = line1tmp.clone();
				mLastData.control1 = control1;
			} else {
				rastErrorResponse = response;
				Log.e(this.getClass().getSimpleName(), "setText error "+response);
			}

			// A new stream is made so each line goes out as its own ESC-prefixed frame ended by
			// CR, in a separate writeData call.
			data = new ByteArrayOutputStream();
			data.write(ESC);//コントロールシーケンス開始
			data.write(0x51);//Qの文字コード（コントロールシーケンス）
			//点滅設定
			if ( (control2 & LCD_CONTROL_SCROLL) == 0 )
				data.write(0x42);//Bの文字コード（2行目表示）
			else
				data.write(0x45);//Eの文字コード（2行目点滅表示）
			len = 256;
			if(line2tmp.length < len){
				len = line2tmp.length;
			}
			data.write(line2tmp, 0, len);
			data.write(CR);
			
			out = data.toByteArray();
			response = mCom.writeData(out,out.length);
			if(response == 0){
				mLastData.line2 = line2tmp.clone();
				mLastData.control2 = control2;
			} else {
				rastErrorResponse = response;
				Log.e(this.getClass().getSimpleName(), "setText error "+response);
			}

			data = new ByteArrayOutputStream();
			data.write(ESC);//コントロールシーケンス開始
			data.write(0x51);//Qの文字コード（コントロールシーケンス）
			data.write(0x43);//Cの文字コード（3行目表示）

			len = 20;
			if(line3tmp.length < len){
				len = line3tmp.length;
			}
			data.write(line3tmp, 0, len);
			data.write(CR);

			out = data.toByteArray();
			response = mCom.writeData(out,out.length);
			if(response == 0){
				mLastData.line3 = line3tmp.clone();
			} else {
				rastErrorResponse = response;
				Log.e(this.getClass().getSimpleName(), "setText error "+response);
			}
			
		}
		return rastErrorResponse;
	}


	/**
	 * LINE表示のバックライト設定処理。<br>
	 * バックライト部分の設定を行う。<br>
	 * @param backlightStatus バックライト(またはLED)の設定値
	 * 以下よりいずれかを指定。<br>
	 * LCD_BACKLIGHT_OFF：バックライトの消灯<br>
	 * LCD_BACKLIGHT_GREEN：緑色<br>
	 * LCD_BACKLIGHT_WHITE：白色<br>
	 * LCD_BACKLIGHT_EMEGREEN：薄緑色<br>
	 * LCD_BACKLIGHT_PINK：桃色<br>
	 *@return 実行結果
	 */
	public int setBacklight(int backlightStatus){
		int response = Response.SUCCESS;
		
		if(DevComFlag == 0){
			response = Response.ERR_NOTOPEN;
		} else {
			byte realcolor = BACKLIGHT_OFF;
			switch(backlightStatus) {
			case LCD_BACKLIGHT_OFF:
				realcolor = BACKLIGHT_OFF;
				break;
			case LCD_BACKLIGHT_GREEN:
				realcolor = BACKLIGHT_GREEN;
				break;
			case LCD_BACKLIGHT_WHITE:
				realcolor = BACKLIGHT_WHITE;
				break;
			case LCD_BACKLIGHT_EMEGREEN:
				realcolor = BACKLIGHT_EMEGREEN;
				break;
			case LCD_BACKLIGHT_PINK:
				realcolor = BACKLIGHT_PINK;
				break;
			// Returns before anything is written, so an unknown selector leaves the display and
			// the record unchanged.
			default:
				return Response.ERR_PARAMETER;
			}
			
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			data.write(ESC);//コントロールシーケンス開始
			data.write(SQ);//'の文字コード（コントロールシーケンス：ＬＥＤ設定）
			data.write(realcolor);//LEDの色
			
			
			byte out[] = data.toByteArray();
			response = mCom.writeData(out,out.length);
			if(response == 0){
				mLastData.backlight = backlightStatus;
				// Off is never stored here, so this field keeps the colour that
				// setSleep(LCD_SLEEP_ON) restores after a sleep.
				if(realcolor != BACKLIGHT_OFF){
					mLastData.backlight_notOff = backlightStatus;
				}
			} else {
				Log.e(this.getClass().getSimpleName(), "setBacklight error "+response);
			}
			
		}
		return response;
	}


	/**
	 * LINE表示をスリープ制御するための関数。<br>
	 * LINE表示ディスプレイのバックライトを消灯、または最後の状態に復帰させる。<br>
	 * <p>
	 * @param mode 制御モードの指定子。<br>
	 * <br>
	 * LCD_SLEEP_OFF：バックライト消灯<br>
	 * LCD_SLEEP_ON：最後に設定したバックライト、または表示内容に復帰<br>
	 * @return 実行結果
	 */
	public int setSleep(int mode){
		// The switch has no default, so a mode other than LCD_SLEEP_OFF or LCD_SLEEP_ON returns
		// this value without sending anything.
		int response = Response.ERR_PARAMETER;
		
		if(DevComFlag == 0){
			response = Response.ERR_NOTOPEN;
		} else {
			switch(mode){
			case LCD_SLEEP_OFF:
				//バックライト消灯
				response = setBacklight(LCD_BACKLIGHT_OFF);
				break;
			case LCD_SLEEP_ON:
				//点灯
				if(mLastData.backlight_notOff != LastSetData.notdefined){
					response = setBacklight(mLastData.backlight_notOff);
				} else {
					//バックライトを１度もONにする指示を出されてないのでとりあえず初期化
					openInit();

					//最後に設定した文字を再設定
					response = setText(mLastData.line1, mLastData.line2, mLastData.line3
							, mLastData.control1, mLastData.control2);
				}
				break;
			}
		}
		
		return response;
	}

	/**
	 * LINEディスプレイの初期化処理を行う。<br>
	 * LINEディスプレイへ初期化コマンドを送信する。<br>
	 * @return 処理結果
	 */
	protected int openInit(){
		int response = Response.SUCCESS;
		byte[] out;
		
		// Does not check DevComFlag and writes to mCom directly. Here it is called only from
		// setSleep, after that method has checked that the display is open.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(ESC);//コントロールシーケンス開始
		data.write(0x40);//@の文字コード（コントロールシーケンス）
		out = data.toByteArray();

		response = mCom.writeData(out,out.length);
		if(response != 0){
			Log.e(this.getClass().getSimpleName(), "open initialize error "+response);
		}
		
		return response;
	}
}
