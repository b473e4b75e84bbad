package jp.co.dradania.vx.framework.device;

/**
 * IButtonを利用するためのクラス。<br>
 * <p>
 * IButtonにデータセット済みのデバイスからIDデータを読み込む。<br>
 * IButtonデータの読み込みを行う場合はまず{@link #open(int, String)}でデバイスをオープン状態にし、
 * 次にsetCallback()でコンテキストを渡してコンテキストからonChangeIbutton()で状態変化を取得する。
 * データの取得はreadData()で行うこともできる。<br>
 * 以下の手順を実行すること。<br>
 * <ol>
 * <li>open()でデバイスを「共用」モードで開く。</li>
 * <li>setCallback(StatCallback cb)でコンテキストを渡す。</li>
 * <li>コンテキストからonChangeIbutton()で状態変化を取得する。</li>
 * <li>readData()データを利用する場合、事前に初期化した変数に値を渡す。</li>
 * <li>データの読み取りが終了したらclose()を実行する。</li>
 * </ol>
 */
public class IButton implements DeviceCommon.DeviceCommonCallback {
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
	 * IButtonデータ有効無効(無効データ)。
	 */
	public static final int IBUTTON_DATA_OFF = 0;

	/**
	 * IButtonデータ有効無効(有効データ)。
	 */
	public static final int IBUTTON_DATA_ON = 1;

	/**
	 * IButton有効データの文字数。
	 */
	public static final int IBUTTON_LEN_DATA = 9;

	/**
	 * open()処理。
	 */
	private static final int DEVICE_CMD_OPEN = 1;

	/**
	 * close()処理。
	 */
	private static final int DEVICE_CMD_CLOSE = 2;

	/**
	 * 読み取り用ioctl()処理。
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
	 * Callback for iButton presence changes; present is bit 0 of the first event byte, and data is
	 * the raw event buffer, which may be null.
	 */
	public interface StatCallback {
		void onChangeIbutton(boolean present, byte[] data);
	}

	/**
	 * IButton制御用共通クラス。
	 */
	private DeviceCommon DevCom;

	/**
	 * DeviceCommon正常オープンフラグ。
	 */
	private int DevComFlag;

	/**
	 * コンテキスト。
	 */
	private StatCallback mStCB;

	/**
	 * コンストラクタ。
	 */
	public IButton(){
		ibinit();

		DevCom = new DeviceCommon();
	}

	/**
	 * フラグの初期化処理。初期化完了時は0を返す。
	 * @return 0
	 */
	private int ibinit() {
		DevComFlag = 0;
		mStCB = null;

		return Response.SUCCESS;
	}

	/**
	 * IButtonデバイスオープン処理。<br>
	 * デバイスを使用するための準備。<br>
	 * デバイスの利用を終了する場合は{@link #close()}を呼び出す。<br>
	 * @param mode		共通モードする:OPENMODE_COMMON 占有モードする:OPENMODE_EXCLUSIVE
	 * @param hostname	対象機器のホスト名:ローカル DEVICE_HOST_LOCALHOST
	 * @return			実行結果
	 */
	public int open(int mode, String hostname){
		int response = Response.SUCCESS;

		// The mode and hostname arguments go to the shared device layer.
		response = DevCom.open(DEVICE_CMD_OPEN, 4,
								4, 1,
								mode, hostname);

		if(response == Response.SUCCESS){
			DevComFlag = 1;
		}

		return response;
	}

	/**
	 * IButtonデバイスクローズ処理。<br>
	 * {@link #open(int, String)}と対の処理で必ず呼び出すこと。
	 * @return 実行結果
	 */
	public int close(){
		int response = Response.SUCCESS;

		if(DevComFlag == 0){
			response = Response.ERR_NOTOPEN;

		} else {
			response = DevCom.close(DEVICE_CMD_CLOSE);

			// The flags and callback are cleared only when close succeeds; after a failed close
			// the object still counts as open.
			if (response == Response.SUCCESS) {
				ibinit();
			}
		}

		return response;
	}

	/**
	 * デバイスコールバック関数登録処理。
	 * @param cb 通知に応じたcommonEventが呼ばれるクラス
	 * @return 実行結果
	 */
	public int setCallback(StatCallback cb) {
		int res = Response.SUCCESS;

		// The callback is stored even when DevCom is null or registration fails, so the stored
		// callback and the registration on DevCom can differ.
		mStCB = cb;
		
		if(DevCom != null){
			if (cb != null) {
				// This object registers itself rather than cb, so events first pass through
				// onDeviceCommonEvent, which works out the presence flag.
				res = DevCom.setEventCallback(this);
			} else {
				res = DevCom.setEventCallback(null);
			}
		}

		return res;
	}

	/**
	 * IButtonデバイスの状態通知を処理、
	 * setCallback()で登録したコンテキストへIButtonの状態を通知する。
	 */
	@Override
	public void onDeviceCommonEvent(DeviceCommon dc, byte[] res) {
		if (mStCB != null) {
			boolean exist = false;
			// A null event buffer is reported as absent, but it is still passed on to the callback
			// as null.
			if ((res != null) && ((res[0] & 0x01) != 0)) {
				exist = true;
			}

			mStCB.onChangeIbutton(exist, res);
		}
	}

	/**
	 * デバイスに該当するIButtonのデータを読み込む。<br>
	 * IButtonコネクタからデータを取得する。<br>
	 * @param data IButton 有効データ(9byte)
	 * @param exist IButtonデータの有効無効
	 * true:データあり
	 * false:データなし
	 * @return 実行結果
	 */
	public int readData(byte[] data, boolean[] exist) {
		int response = Response.SUCCESS;

		if(DevComFlag == 0){
			response = Response.ERR_NOTOPEN;
		} else {
			byte[] cmd = new byte[64];
			byte[] res = new byte[64];
			//　IButton制御用DeviceCommon呼び出し
			response = DevCom.ioctl(DEVICE_CMD_READ, cmd, 0, res);

			if(response == Response.SUCCESS){
				// Only bit 0 of res[0] is tested. The 9 data bytes are copied from res[0] onward,
				// so data[0] also holds that status byte. data must hold at least 9 bytes and
				// exist at least 1, or the copy throws.
				if((res[0] & 0x01) == IBUTTON_DATA_OFF){
					exist[0] = false;
				}else{
					exist[0] = true;
					for(int i = 0; i < IBUTTON_LEN_DATA; i++){
						data[i] = res[i];
					}
				}
			}else{
				// On an ioctl error exist[0] is cleared but data is left as it was.
				exist[0] = false;
			}
		}
		return response;
	}
}
