/*
 * Central constants for the app: server endpoint names, terms and help document URLs, unit codes
 * and flags, plus a locale switch. setlocallocale updates localLocale, which getApiRequestUrl and
 * getHelpUrl read on every call, so URLs built later follow the latest setting. SERVER_API_URL
 * differs: it is computed once during class initialization, while localLocale is still 1, so it
 * always holds the Japanese API base. WebApi builds its URLs by appending the endpoint names below
 * to getApiRequestUrl().
 */
package jp.co.calbeto.app;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

public class AppConfig {
	/*** アプリの動作設定 *********
	 * サーバー接続設定
	 */
	public static final String POCKETNAVI_URL = "https://yappli.plus/sample-app"; //ナビアプリのURL

	/**
	 * 利用規約
	 */
	public static final String GET_TERM = "https://mixguide.example/tos/terms.txt";
	public static final String GET_TERMENG = "https://mixguide.example/tos/terms_eng.txt";

	//無塗装・一般塗装の場合の選択カラー
	public static final String COLOR_TYPE_MANY = "3";	//無塗装・一般塗装



	/*** アプリ動作設定End   */

    // 日付
	public static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	//PDFのファイルバージョン
	public static final String PREF_PDF_VERSION = "pref_pdf_version";

	//ロケール(1:日本)
	private static int localLocale = 1;  //日本
	public static final String SERVER_API_URL = getApiRequestUrl();

    /**
     * Any value other than 1 selects the English URLs, and only URLs built after this call see the
     * change.
     */
    public static final void setlocallocale(int loc) {
        localLocale = loc;
    }

    public static final String getApiRequestUrl() {
        if (localLocale == 1) {     //日本
            return "http://www4.vendor.example/api/v1/";
        } else {
            return "http://www4.vendor.example/api/v1/en/";    //Eng
        }
    }

    //ヘルプのURL
    public static final String getHelpUrl() {
        if (localLocale == 1) {
            return "https://mixguide.example/manual/guide_man_android.pdf";
        } else {
            return "https://mixguide.example/en/manual/guide_man_android.pdf";
        }
    }


    //単位系定義
    public static final int enScaleTypeG = 0;
    public static final int enScaleTypeMl = 1;
    public static final int enAmountTypeUse = 0;
    public static final int enAmountTypeTotal = 1;


	/**
	 * Endpoint file names that WebApi appends to the base returned by getApiRequestUrl().
	 */
	public static final String GET_PAINT_TYPE = "getPaintTypeMaster.asp";
	public static final String GET_MAKER = "getMakerMaster.asp";
	public static final String GET_COLOR_LIST = "getColorList.asp";
	public static final String GET_MIXING_DATA = "getMixingData.asp";
	public static final String GET_IMAGE = "getImage.asp";

	//ビープ音鳴動管理
    public static final boolean BEEP_TABLE = true;

	//サーバー接続設定
	public static final int ACCESE_TIMEOUT = 30;

    public static final boolean USE_LOG = false;
    public static final boolean DEBUG = false;

    //カラーを選択する画面での検索条件の状態を保持するフラグ
	public static int searchMode = 1;

	//ロケールに応じて文字列を数値に変換する
	public static double convertStringToDouble(Locale loc, String line)
	{
		// Parses with the given locale's separators and stops at the first character it cannot
		// use, so "2.5g" gives 2.5 under Locale.JAPAN.
		NumberFormat nf = NumberFormat.getNumberInstance(loc);

		ParsePosition pos = new ParsePosition(0);
		pos.setIndex(0);
		// Text that is not a number, such as "" or ".", counts as 0.
		Number number =  nf.parse(line, pos);
		// parse yields a Long for whole numbers and a Double otherwise, and doubleValue covers
		// both.
		return number == null ? 0 : number.doubleValue();
	}

	// PDF置きかえ
	public static	final int	PDF_REPLACE_V_1_0_1	=	1;

}
