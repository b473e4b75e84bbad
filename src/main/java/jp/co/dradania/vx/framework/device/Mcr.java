package jp.co.dradania.vx.framework.device;

/**
 * 磁気読み取りデバイス(MCR2) を利用するためのクラス。<br>
 * MCR2デバイスの制御では以下の処理を行うことができる。<br>
 * - 磁気カードのデータ読み取り<br>
 * - 磁気カードのスキャン時のコールバック制御<br>
 * <p>
 * MCR2を使用する場合はまず{@link #open(int, String)}でデバイスをオープン状態にする必要がある。
 * デバイスの使用が終了したらclose()でデバイスをクローズ状態にして制御を開放することに注意せよ。<br>
 */
public class Mcr implements DeviceCommon.DeviceCommonCallback {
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
	 * ローカルホストを意味する指定値。
	 * 同じ端末のサービス動作を指定する場合にこの値を指定する。
	 */
	public static final String DEVICE_HOST_LOCALHOST = "localhost";

	/**
	 * MCR2 トラック1 デコードデータの最大文字数。<br>
	 */
	public static final int MCR_LEN_TRACK1 = 78;

	/**
	 * MCR2 トラック2 デコードデータの最大文字数。<br>
	 */
	public static final int MCR_LEN_TRACK2 = 39;

	/**
	 * MCR2 トラック3 デコードデータの最大文字数。<br>
	 */
	public static final int MCR_LEN_TRACK3 = 71;

	/**
	 * MCR2 処理種別 open() を表す指定値。
	 */
	private static final int DEVICE_CMD_OPEN = 1;

	/**
	 * MCR2 処理種別 close() を表す指定値。
	 */
	private static final int DEVICE_CMD_CLOSE = 2;

	/**
	 * MCR2 処理種別 read() を表す指定値。
	 */
	private static final int DEVICE_CMD_READ = 3;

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
	 * onNotifyData carries no data; the receiver must call readData to get the tracks.
	 */
	public static interface StatCallback {
		/**
		 * MCRデバイスの状態通知を処理。
		 * <br>
		 * [発生要因]
		 * <br>DeviceCommonのデバイス状態通知受け取りで使用
		 */
		void onNotifyData();
	}

	/**
	 * MCR2制御用共通クラス。
	 */
	private DeviceCommon DevCom;

	/**
	 * DeviceCommon正常オープンフラグ。
	 */
	private int DevComFlag;


	/**
	 * データ通知を表す状態通知の値。
	 */
	private byte notifyDataFlag = (byte) 0x01;


	/**
	 * 状態通知のコンテキスト。
	 * 状態通知においてこのコンテキスト経由で通知を行う。
	 */
	StatCallback mStCB;

	/**
	 * コンストラクタ。
	 */
	public Mcr() {
		mcrinit();

		DevCom = new DeviceCommon();
	}

	/**
	 * フラグの初期化処理。初期化完了時は0を返す。
	 * @return 0
	 */
	private int mcrinit() {
		DevComFlag = 0;
		return 0;
	}

	/**
	 * MCR2デバイス(MCR2)オープン処理。
	 * <br>MCR2を使用する準備を行う。
	 * <br>MCR2を終了する場合は{@link #close()}を呼び出すこと。
	 * @param mode 共通モードする:OPENMODE_COMMON 占有モードする:OPENMODE_EXCLUSIVE
	 * @param hostname 対象機器のホスト名:ローカル DEVICE_HOST_LOCALHOST
	 * @return 実行結果 {@link Response}を参照せよ。
	 */
	public int open(int mode, String hostname) {
		// Opens through the shared device layer with fixed selector values 4, 2 and 1, on hostname.
		int response = DevCom.open(DEVICE_CMD_OPEN, 4, 2, 1, mode, hostname);

		if (response == Response.SUCCESS) {
			DevComFlag = 1;
		}

		return response;
	}

	/**
	 * MCR2デバイスクローズ処理。
	 * <br>{@link #open(int, String)}と対の処理で必ず呼び出すこと。
	 * @return 実行結果 {@link Response}を参照せよ。
	 */
	public int close(){
		int response = Response.SUCCESS;

		if(DevComFlag == 0){
			response = Response.ERR_NOTOPEN;
		} else {
			response = DevCom.close(DEVICE_CMD_CLOSE);

			// The open flag is cleared only when close succeeds, so after a failed close the
			// device still counts as open.
			if(response == Response.SUCCESS){
				mcrinit();
			}
		}

		return response;
	}

	/**
	 * 磁気読み取り処理。
	 * <br>カードリーダで読み取った磁気カードのデータを取得する。<br>
	 * <p>
	 * データを確実に取得するには、事前にコンテキストを登録して、
	 * <br>コンテキストのonNotifyData()が呼ばれたのを契機にこの関数を呼び出す。
	 * @param track1 第1 トラックの読み取り文字
	 * @param track2 第2 トラックの読み取り文字
	 * @param track3 第3 トラックの読み取り文字
	 * @return 実行結果 {@link Response}を参照せよ。 エラーの場合track1,2,3へのデータ設定は行われない。
	 */
	public int readData(final byte[] track1, final byte[] track2, final byte[] track3) {
		int response = Response.SUCCESS;

		if (DevComFlag == 0) {
			response = Response.ERR_NOTOPEN;
		} else {
			int len = 256;
			byte[] cmd = new byte[64];
			// The three tracks fill 78 + 39 + 71 = 188 bytes of the 256-byte reply.
			byte[] res = new byte[len];
			response = DevCom.ioctl(DEVICE_CMD_READ, cmd, 0, res);
			if(response == 0) {
				int i;
				// Tracks are copied back to back with no separators: track 2 starts at offset 78
				// and track 3 at 117. Each caller array must be at least its track's length, or
				// the copy throws ArrayIndexOutOfBoundsException, possibly after some tracks were
				// already filled.
				for(i = 0; i < MCR_LEN_TRACK1; i++) {
					track1[i] = res[i];
				}
				for(i = 0; i < MCR_LEN_TRACK2; i++) {
					track2[i] = res[i + MCR_LEN_TRACK1];
				}
				for(i = 0; i < MCR_LEN_TRACK3; i++) {
					track3[i] = res[i + MCR_LEN_TRACK1 + MCR_LEN_TRACK2];
				}
				response = Response.SUCCESS;
			}
        }

		return response;
	}
	
	
	/**
	 * MCR2デバイスのコンテキストを登録する。
	 * 先にコンテキストを登録しておくと、
	 * onNotifyData()をコンテキストで受け取ることができる。
	 * @param cb 通知に応じたonNotifyDataが呼ばれるクラス
	 * @return 実行結果 {@link Response}を参照せよ。
	 */
	public int setCallback(StatCallback cb) {
		int res = Response.SUCCESS;

		mStCB = cb;
		
		if(DevCom != null){
			if (cb != null) {
				// This object registers itself, so only events whose first byte equals
				// notifyDataFlag reach the caller's callback.
				res = DevCom.setEventCallback(this);
			} else {
				res = DevCom.setEventCallback(null);
			}
		}

		return res;
	}

	/**
	 * DeviceCommonのイベントを受け取り処理。
	 */
	@Override
	public void onDeviceCommonEvent(DeviceCommon dc, byte[] res) {
		if (
				(mStCB != null) 
				&& (res[0] == notifyDataFlag)
				) {
			mStCB.onNotifyData();
		}
	}
}
