/*
 * Runs the app's server requests in the background. Each public method makes a new WebApi, stores
 * its arguments in mInParams in order, and starts a thread that builds a Request through
 * choiceRequest, sends it with HttpClient and passes a ResultItem to the listener. The listener
 * runs on that worker thread, not on the caller's thread. XML endpoints fill ResultItem.xml, the
 * terms endpoints keep the raw text and last-modified date, and getImage fills bitmap.
 */
package jp.co.calbeto.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.calbeto.app.WebApi.ResultItem.ResultStatus;
import org.zenbeno.java.network.HttpClient;
import org.w3c.dom.Document;

public class WebApi {

	// 通信種類
	private enum Type {
		/**
		 * One value per request kind; choiceRequest maps each to its builder, and only GetTerm and
		 * GetTermEng skip XML parsing.
		 */
		GetPaintTypeMaster, // 塗料種類と更新日の取得
		GetMakerMaster, // メーカーコードマスタ取得
		GetColorList, // カラーリスト取得
		GetMixingData, // 調合データ取得
		GetImage, // イメージ画像取得
		GetTerm,		//規約
		GetTermEng,	//英語の規約
	}

	public static void getPaintTypeMaster(final OnResponseListener callback) {
		new WebApi().connectAsync(Type.GetPaintTypeMaster, callback);
	}

	public static void getMakerMaster(final OnResponseListener callback) {
		new WebApi().connectAsync(Type.GetMakerMaster, callback);
	}

	/**
	 * Argument order matters: makeGetColorListRequest reads mInParams by index as painttype,
	 * maker_cd, color_cd and color_id, and a null argument is left out of the query.
	 */
	public static void getColorList(final String paintTypeCode, final String makerCode, final String colorCode, final String colorNo, final OnResponseListener callback) {
		WebApi api = new WebApi();
		api.addParam(paintTypeCode);
		api.addParam(makerCode);
		api.addParam(colorCode);
		api.addParam(colorNo);
		api.connectAsync(Type.GetColorList, callback);
	}

	public static void getMixingData(final String colorId, final OnResponseListener callback) {
		WebApi api = new WebApi();
		api.addParam(colorId);
		api.connectAsync(Type.GetMixingData, callback);
	}

	public static void getImage(final String colorId, final OnResponseListener callback) {
		WebApi api = new WebApi();
		api.addParam(colorId);
		// Images go through connectAsyncImage, which fetches with HttpClient.getImage instead of a
		// multipart post.
		api.connectAsyncImage(callback);
	}

	//利用規約
	public static void getTerm(final OnResponseListener callback) {
		new WebApi().connectAsync(Type.GetTerm, callback);
	}

	//英語の利用規約
	public static void getTermEng(final OnResponseListener callback) {
		new WebApi().connectAsync(Type.GetTermEng, callback);
	}


	public static class ResultItem {
		public enum ResultStatus {
			Non, // 未実行
			IntanalError, // 内部エラー
			JsonParseError, // パースエラー
			ConnectionErrror, // 接続エラー
			StatusError, // ステータスエラー
			ResponseError, // レスポンスエラー
			Successful, // 成功
		}

		public ResultStatus status = ResultStatus.Non;
		public int statusCode = 0; // ステータスコード(HTTP Status Code)
		public boolean isSuccessful = false;
		public String version = "";
		public int serverTimeStamp = 0;

		/**
		 * Filled for XML endpoints only; restext and lastmodified are filled for the terms
		 * endpoints, and bitmap for images.
		 */
		public Document xml = null;

		public Bitmap bitmap = null;
		public String restext = null;
		public Date lastmodified = null;

		@Override
		public String toString() {
			return status + ", " + statusCode + ", " + isSuccessful;
		}
	}

	public interface OnResponseListener{
		public void onResponse(ResultItem resultItem);
	}

	/**
	 * Filled before the thread starts and read only by the request builders, so each instance
	 * serves one request.
	 */
	private final ArrayList<String> mInParams = new ArrayList<String>();

	private WebApi() {
	}

	private void addParam(final String param) {
		mInParams.add(param);
	}

	// 画像取得
	private void connectAsyncImage(final OnResponseListener callback) {
		// A new thread per request, with no pooling or cancellation; a null callback discards the
		// result.
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				ResultItem item = connectToImage();
				if (callback != null) {
					callback.onResponse(item);
				}
			}
		}).start();
	}

	// 非同期通信
	private void connectAsync(final Type type, final OnResponseListener callback) {
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				ResultItem item = connect(type);
				if (callback != null) {
					callback.onResponse(item);
				}
			}
		}).start();
	}

	// 通信してレスポンスを解析
	private ResultItem connect(final Type type) {
		ResultItem item = new ResultItem();
		Request rest = choiceRequest(type);

		// choiceRequest returns null only for a Type with no case in its switch.
		if (rest == null) {
			item.status = ResultStatus.IntanalError;
			return item;
		}

		// True only for the two terms types; the flag is passed through to
		// HttpClient.postMultpart.
		boolean bParse = (type == Type.GetTerm || type == Type.GetTermEng) ? true : false;
		// rest.data is always the empty map from Request, so every parameter travels in the URL's
		// query string.
		HttpClient.Response response = HttpClient.postMultpart(rest.url, rest.data, bParse);

		Log.e("RequestUrl", "" + rest.url);

		// A code of -1 is reported as a connection error, and any other code except 200 as a
		// status error, before the body is looked at.
		if (response.code == -1) {
			item.status = ResultStatus.ConnectionErrror;
			return item;
		}

		if (response.code != HttpURLConnection.HTTP_OK) {
			item.status = ResultStatus.StatusError;
			return item;
		}

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 外部エンティティを読み込まない
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// 未対応のパーサーではそのまま
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// getBytes() re-encodes the decoded body with the platform default charset before the
			// parser reads it.
			InputStream in = new ByteArrayInputStream(response.body.getBytes());

			if (type != Type.GetTerm && type != Type.GetTermEng) {
				item.xml = builder.parse(in);
			} else {
				//bodyのみ格納
				item.restext = response.body;
				item.lastmodified = response.lastmodified;
			}

			if(!item.isSuccessful) {
				item.status = ResultStatus.ResponseError;
				return item;
			}

			item.status = ResultStatus.Successful;
		} catch (Exception e) {
			// Any exception here, including XML syntax errors from parse, is reported as
			// JsonParseError.
			item.status = ResultStatus.JsonParseError;
			return item;
		}

		return item;
	}

	private ResultItem connectToImage() {
		ResultItem item = new ResultItem();
		Request rest = choiceRequest(Type.GetImage);

		if (rest == null) {
			item.status = ResultStatus.IntanalError;
			return item;
		}

		HttpClient.Response response = HttpClient.getImage(rest.url);

		Log.e("RequestUrl", "" + rest.url);
		Log.e("ResponseBody", "" + response.body);

		if (response.code == -1) {
			item.status = ResultStatus.ConnectionErrror;
			return item;
		}

		if (response.code != HttpURLConnection.HTTP_OK) {
			item.status = ResultStatus.StatusError;
			return item;
		}

		// A 200 response without a decoded bitmap counts as a response error.
		if (response.bmp != null) {
			item.bitmap = response.bmp;
		} else {
			item.bitmap = null;
			item.status = ResultStatus.ResponseError;
			return item;
		}

		item.status = ResultStatus.Successful;
		return item;
	}

	// リクエスト作成
	private Request choiceRequest(final Type type) {
		Request request = null;

		// Every Type has a case, so a null result would need a new Type added without one.
		switch (type) {
			case GetPaintTypeMaster:
				request = makeGetPaintTypeMasterRequest();
				break;
			case GetMakerMaster:
				request = makeGetMakerMasterRequest();
				break;
			case GetColorList:
				request = makeGetColorListRequest();
				break;
			case GetMixingData:
				request = makeGetMixingDataRequest();
				break;
			case GetImage:
				request = makeGetImageRequest();
				break;
			case GetTerm:
				request = makeGetTerm();
				break;
			case GetTermEng:
				request = makeGetTermEng();
				break;
		}
		return request;
	}

	private static class  Request {
		public String url = "";
		public Map<String, String> data = new HashMap<String, String>();
	}

	private Request makeGetPaintTypeMasterRequest() {
		Request request = new Request();

		// The base URL is read when the request is built on the worker thread, so the locale set
		// at that moment applies.
		request.url = AppConfig.getApiRequestUrl() + AppConfig.GET_PAINT_TYPE;
		return request;
	}

	private Request makeGetMakerMasterRequest() {
		Request request = new Request();

		request.url = AppConfig.getApiRequestUrl() + AppConfig.GET_MAKER;
		return request;
	}

	/**
	 * Appends one query pair to a query string that starts empty: the first non-null value gets
	 * "?", later ones get "&", and a null value is skipped. For example, "" with color_id = "A 1"
	 * gives "?color_id=A%201", then type = "2" gives "?color_id=A%201&type=2".
	 */
	private String pushParam(String url, String param, final String connect) {
		if (connect == null){
			return url;
		}
		if(url.length() > 0){
			url = url + "&" + param + "=" + Uri.encode(connect);
		}else{
			url = url + "?" + param + "=" + Uri.encode(connect);
		}
		return url;
	}

	private Request makeGetColorListRequest() {
		Request request = new Request();
		String params = "";
		int paramPos = 0;

		params = pushParam(params, "painttype", mInParams.get(paramPos++));	//塗料種類コード
		params = pushParam(params, "maker_cd", mInParams.get(paramPos++));		//メーカーコード
		params = pushParam(params, "color_cd", mInParams.get(paramPos++));		//カラーコード
		params = pushParam(params, "color_id", mInParams.get(paramPos++));		//カラーNo
		// Page 1 with 101 per page is always requested; no other page is ever asked for.
		params = pushParam(params, "page", "1");						//リスト表示ページ
		params = pushParam(params, "per_page", "101");					//リストページあたり表示件数

		request.url = AppConfig.getApiRequestUrl() + AppConfig.GET_COLOR_LIST + params;
		return request;
	}

	private Request makeGetMixingDataRequest() {
		Request request = new Request();
		String params = "";
		int paramPos = 0;

		params = pushParam(params, "color_id", mInParams.get(paramPos++));
		request.url = AppConfig.getApiRequestUrl() + AppConfig.GET_MIXING_DATA + params;
		return request;
	}

	private Request makeGetImageRequest() {
		Request request = new Request();
		String params = "";
		int paramPos = 0;
		params = pushParam(params, "color_id", mInParams.get(paramPos++));
		params = pushParam(params, "type", "2");
		request.url = AppConfig.getApiRequestUrl() + AppConfig.GET_IMAGE + params;
		return request;
	}

	private Request makeGetTerm() {
		Request request = new Request();
		// The terms URLs are absolute and ignore localLocale; the caller picks Japanese or English
		// by calling getTerm or getTermEng.
		request.url = AppConfig.GET_TERM;
		return request;
	}

	private Request makeGetTermEng() {
		Request request = new Request();
		request.url = AppConfig.GET_TERMENG;
		return request;
	}
}
