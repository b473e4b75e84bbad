package jp.co.dradania.vx.framework.device;

/**
 * 金庫を操作するためのクラス。
 * <p>
 * このクラス経由で金庫を制御するには本クラスのデバイスを使用前に
 * {@link #open(int, String)}でデバイスをオープン状態にする必要がある。
 * デバイスの使用が終了したら{@link #close()}でデバイスをクローズ状態にして制御を開放することに注意せよ。
 * <p>
 * 金庫の状態取得は関数{@link #getStatus(int, boolean[])}を使う。
 */
public class Drawer {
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
	 * 金庫番号 1 を表す指定値。
	 */
	public static final int DEVICE_DRAWER_NO1 = 1;
	/**
	 * 金庫番号 2 を表す指定値。
	 */
	public static final int DEVICE_DRAWER_NO2 = 2;
	/**
	 * 金庫番号 3 を表す指定値。
	 */
	public static final int DEVICE_DRAWER_NO3 = 3;
	/**
	 * 金庫番号 4 を表す指定値。
	 */
	public static final int DEVICE_DRAWER_NO4 = 4;

	/**
	 * 金庫1番状態判定用フラグ。
	 */
	public static final int DEVICE_DRAWER_STATUS_NO1 = 1;
	/**
	 * 金庫2番状態判定用フラグ。
	 */
	public static final int DEVICE_DRAWER_STATUS_NO2 = (1 << 1);
	/**
	 * 金庫3番状態判定用フラグ。
	 */
	public static final int DEVICE_DRAWER_STATUS_NO3 = (1 << 2);
	/**
	 * 金庫4番状態判定用フラグ。
	 */
	public static final int DEVICE_DRAWER_STATUS_NO4 = (1 << 3);

	/**
	 * close()処理。
	 */
	private static final int DEVICE_CMD_CLOSE = 2;

	/**
	 * open()処理。
	 */
	private static final int DEVICE_CMD_OPEN = 1;

	/**
	 * 金庫開閉処理コマンド。
	 */
	private static final int DEVICE_CMD_SET = 3;

	/**
	 * 状態取得処理コマンド。
	 */
	private static final int DEVICE_CMD_STATUS = 4;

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
	 * 金庫制御用共通クラス
	 */
	private DeviceCommon DevCom;

	/**
	 * DeviceCommon正常オープンフラグ。
	 */
	private int DevComFlag;

	/**
	 * 金庫1台分の制御クラス
	 */
	private class DrawerUnit {
		/**
		 * DeviceCommon正常オープンフラグ。
		 */
		private int UnitDevComFlag;

		/**
		 * 金庫制御用共通クラス
		 */
		private DeviceCommon mDevCom;

		private int mDrawerNo;

		/**
		 * コンストラクタ。
		 */
		public DrawerUnit() {
			resetFlg();
			mDevCom = new DeviceCommon();
		}

		/**
		 * フラグリセット処理。
		 * @return 0
		 */
		private int resetFlg() {
			UnitDevComFlag = 0;
			mDrawerNo = 0;
			return 0;
		}

		/**
		 * @param drawerNo 金庫番号
		 * @param mode 共通モードする:OPENMODE_COMMON 占有モードする:OPENMODE_EXCLUSIVE
		 * @param hostname 対象機器のホスト名
		 * @return 実行結果
		 */
		public int open(int drawerNo, int mode, String hostname) {
			int response;
			// Opens this unit through the shared device layer with the drawer number 1 to 4 as the
			// unit selector.
			response = mDevCom.open(DEVICE_CMD_OPEN, 3, drawerNo, mode, hostname);
			if (response != Response.SUCCESS) {
				// On failure the flags are reset and the unit stays closed.
				resetFlg();
				return response;
			}
			UnitDevComFlag = 1;
			mDrawerNo = drawerNo;
			return response;
		}

		/**
		 * @return 実行結果
		 */
		public int close() {
			int response;
			if (UnitDevComFlag == 0) {
				response = Response.ERR_NOTOPEN;
			} else {
				response = mDevCom.close(DEVICE_CMD_CLOSE);
				resetFlg();
			}
			return response;
		}

		/**
		 * @return 実行結果
		 */
		public int setOpen() {
			int response;
			if (UnitDevComFlag == 0) {
				response = Response.ERR_NOTOPEN;
			} else {
				byte[] cmd = new byte[64];
				byte[] res = new byte[64];

				// Both buffers are 64 bytes and cmd is sent all zero; the drawer number is not in
				// the command, because each unit holds its own DeviceCommon opened for one drawer.
				response = mDevCom.ioctl(DEVICE_CMD_SET, cmd, 0, res);
			}
			return response;
		}

		/**
		 * @param stat 現在の状態
		 * @return 実行結果
		 */
		public int getStatus(boolean[] stat) {
			int response;
			if (stat == null) {
				response = Response.ERR_PARAMETER;
			} else if (UnitDevComFlag == 0) {
				response = Response.ERR_NOTOPEN;
			} else {
				byte[] cmd = new byte[64];
				byte[] res = new byte[64];
				response = mDevCom.ioctl(DEVICE_CMD_STATUS, cmd, 0, res);
				if (response == Response.SUCCESS) {
					// Only bit 0 of the first reply byte is read; 0x03 gives true and 0x02 gives
					// false. stat[0] is written only on success, so on error the caller's value
					// stays as it was.
					if ((res[0] & 0x01) == 1)  {
						stat[0] = true;
					} else {
						stat[0] = false;
					}
				}
			}
			return response;
		}
	}

	private int MAX_DRAWER_NUM = 4;
	private DrawerUnit[] drw;
	private int[] UnitResponse;

	/**
	 * コンストラクタ。
	 */
	public Drawer() {
		drinit();
	}

	/**
	 * フラグ初期化処理。
	 * @return 0
	 */
	private int drinit() {
		DevComFlag = 0;
		return 0;
	}

	/**
	 * デバイスオープン処理。<br>
	 * @param mode 共通モードする:OPENMODE_COMMON 占有モードする:OPENMODE_EXCLUSIVE
	 * @param hostname 対象機器のホスト名:ローカル DEVICE_HOST_LOCALHOST
	 * @return 実行結果
	 */
	public int open(int mode, String hostname) {
		int response = Response.SUCCESS;
		// Each open() builds new arrays of four units, so units from an earlier open that were
		// never closed are dropped without close().
		UnitResponse = new int[MAX_DRAWER_NUM];
		drw = new DrawerUnit[MAX_DRAWER_NUM];
		for (int i = 0; i < MAX_DRAWER_NUM; i++) {
			drw[i] = new DrawerUnit();
			// Drawer numbers are 1-based: index i opens drawer i + 1, so drw[0] is drawer 1.
			UnitResponse[i] = drw[i].open(i + 1, mode, hostname);
			// Only open conflict and power failure make the whole open fail; any other unit error
			// is kept in UnitResponse and that drawer is later skipped. If both occur, the later
			// drawer's code wins.
			switch (UnitResponse[i]) {
			case Response.ERR_OPENCONFLICT:
				response = Response.ERR_OPENCONFLICT;
				break;
			case Response.ERR_POWER_FAILURE:
				response = Response.ERR_POWER_FAILURE;
				break;
			}
		}
		
		if (response == Response.SUCCESS) {
			DevComFlag = 1;
		} else {
			// The drawers that did open are closed again, since close() will not reach them.
			for (int i = 0; i < MAX_DRAWER_NUM; i++) {
				drw[i].close();
			}
		}
		
		return response;
	}

	/**
	 * デバイスクローズ処理。<br>
	 * 終了時に必ず呼び出すこと。
	 * @return 実行結果
	 */
	public int close() {
		int response = Response.SUCCESS;
		if (DevComFlag == 0) {
			response = Response.ERR_NOTOPEN;
		} else {
			for(int i = 0; i < MAX_DRAWER_NUM; i++) {
				if(drw[i] != null) {
					int responsew = drw[i].close();
					if(responsew != Response.SUCCESS) {
						//オープンに成功していた金庫のエラーを返す
						if(UnitResponse[i] == Response.SUCCESS){
							response = responsew;
						}
					}
				}
			}
			// The units are dropped below whatever their close returned, so the drawer counts as
			// closed even when a close failed.
			drinit();
			UnitResponse = null;
			drw = null;
		}
		return response;
	}

	/**
	 * 金庫の開錠要求を行う。<br>
	 * @param drawerNo 金庫番号
	 * @return 実行結果
	 */
	public int setOpen(int drawerNo) {
		int response = Response.SUCCESS;
		if (DevComFlag == 0) {
			response = Response.ERR_NOTOPEN;
		} else if ((drawerNo < 1) || (drawerNo > MAX_DRAWER_NUM)) {
			response = Response.ERR_PARAMETER;
		} else {
			// A drawer whose open failed is not open.
			if((drw[drawerNo - 1] != null) && (UnitResponse[drawerNo - 1] == Response.SUCCESS)){
				response = drw[drawerNo - 1].setOpen();
			} else {
				response = Response.ERR_NOTOPEN;
			}
		}
		return response;
	}

	/**
	 * 金庫の現在状態取得処理。
	 * @param drawerNo 金庫番号
	 * @param stat 現在の状態
	 * @return 実行結果
	 */
	public int getStatus(int drawerNo, boolean[] stat) {
		int response = Response.SUCCESS;
		if (stat == null) {
			response = Response.ERR_PARAMETER;
		} else if (DevComFlag == 0) {
			response = Response.ERR_NOTOPEN;
		} else if ((drawerNo < 1) || (drawerNo > MAX_DRAWER_NUM)) {
			response = Response.ERR_PARAMETER;
		} else {
			// As in setOpen, a drawer that failed to open is not open and stat is left untouched.
			if((drw[drawerNo - 1] != null) && (UnitResponse[drawerNo - 1] == Response.SUCCESS)){
				response = drw[drawerNo - 1].getStatus(stat);
			} else {
				response = Response.ERR_NOTOPEN;
			}
		}
		return response;
	}

}
