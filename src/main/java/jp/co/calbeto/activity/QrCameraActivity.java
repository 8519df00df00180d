/*
 * Reads QR codes from the back camera preview, cuts fixed-width fields out of the decoded text,
 * and looks up matching paint colors through WebApi. onCreate takes the paint type list from the
 * intent and loads a maker table from an XML asset. The surface callbacks open the camera, size
 * the preview and start autofocus. Each finished autofocus installs the preview callback, so one
 * frame is decoded with ZXing: a hit stops the preview and goes to analyzeQRCode, a miss
 * refocuses. nowCameraPreview gates autofocus and stops surfaceChanged from reconfiguring a
 * running preview.
 */
package jp.co.calbeto.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.calbeto.R;
import jp.co.calbeto.app.WebApi;
import jp.co.calbeto.model.ColorInfo;
import jp.co.calbeto.model.Maker;
import jp.co.calbeto.model.PaintType;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QrCameraActivity extends AppBaseActivity {
	/**
	 * One instance serves as surface, autofocus, picture and preview callback; it exists from
	 * construction so onPostCreate can register it.
	 */
	private CameraListener mCameraListener = new CameraListener();
	/**
	 * Paint type sent with each search; starts as the intent extra and is replaced when the gloss
	 * field of a QR code matches another type.
	 */
	private PaintType mPaintType;
	private PaintType[] mPaintTypeList;
	/**
	 * Sized from the asset's count element and filled from its maker elements.
	 */
	private Maker[] mQrMakerList;
	/**
	 * Last maker whose name was found in a scanned code; forwarded to the result list screen when
	 * set.
	 */
	private Maker mQrMaker;
	private SurfaceView mSurfaceView;
	private Camera mCamera;
	/**
	 * True once startPreview has run and cleared just before a decoded frame stops it; autoFocus
	 * does nothing while it is false.
	 */
	private boolean nowCameraPreview;
	private OrientationEventListener mOrientationEventListener;
	/**
	 * Holds only 90 or 270 (0 before the first landscape reading); 90 selects display rotation
	 * 180.
	 */
	private int mOrientation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_camera);

		ImageView imageView = (ImageView) findViewById(R.id.qrcancelbtn);
		imageView.setImageDrawable(null);
		imageView.destroyDrawingCache();
		imageView.setImageResource(R.drawable.btn_cancel);
		nowCameraPreview = false;
		mPaintType = getIntent().getParcelableExtra("paintType");
		Parcelable[] typelist = getIntent().getParcelableArrayExtra("paintTypeList");
		// The array extra comes back as Parcelable[], which cannot be cast to PaintType[] as a
		// whole, so elements are cast one at a time.
		mPaintTypeList = new PaintType[typelist.length];
		for(int i = 0; i < typelist.length; i++) {
			mPaintTypeList[i] = (PaintType) typelist[i];
		}
		mSurfaceView = (SurfaceView) findViewById(R.id.cameraSurface);
		// The dialog stays until analyzeQrMakerXml finishes or loading fails.
		showProgressDialog(null, 0);
		loadQrMakerList();
	}

	@Override
	public void onResume(){
		super.onResume();

		mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				// Integer division snaps the reading to a quarter turn, e.g. 300 gives 345/90 = 3,
				// so 270; 350 gives 4*90 = 360, so 0.
				int currentDegree = (int)(Math.round((orientation+45)/90)*90)%360;
				// Portrait readings are not stored, so mOrientation keeps the last landscape side.
				if(currentDegree == 90 || currentDegree == 270){
					mOrientation = currentDegree;
				}
				if(mCameraListener != null){
					// The size arguments are unused; surfaceChanged returns at once while the
					// preview runs, so this only reconfigures a stopped preview.
					mCameraListener.surfaceChanged(mSurfaceView.getHolder(), 0, 0, 0);
					if(mCamera != null){
						if(getOrientation() == Configuration.ORIENTATION_PORTRAIT){
							mCamera.setDisplayOrientation(90);
						}else{
							if(mOrientation == 90){
								mCamera.setDisplayOrientation(180);
							}else{
								mCamera.setDisplayOrientation(0);
							}
						}
					}
				}
			}
		};
		// onPause disables the listener, so a new one is built on every resume.
		if(mOrientationEventListener.canDetectOrientation()) {
			mOrientationEventListener.enable();
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		mOrientationEventListener.disable();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onPostCreate(Bundle saveInstanceState) {
		super.onPostCreate(saveInstanceState);
		// surfaceCreated opens the camera once the surface exists, and surfaceChanged then starts
		// the preview.
		mSurfaceView.getHolder().addCallback(mCameraListener);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

		if(mCamera != null)
		{
			// The preview callback is cleared before release so no frame is delivered to a
			// released camera.
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	private void loadQrMakerList() {
		AssetManager assetManager = getResources().getAssets();
		try {
			InputStream in = assetManager.open("qr_maker.xml");
			// readLine drops line terminators, so the lines are joined without newlines before
			// parsing.
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String xmlString;
			StringBuilder xmlStringBuilder = new StringBuilder();
			while((xmlString = br.readLine()) != null) {
				xmlStringBuilder.append(xmlString);
			}
			br.close();
			try {
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document document = builder.parse(new ByteArrayInputStream(xmlStringBuilder.toString().getBytes()));
				analyzeQrMakerXml(document);
			} catch (Exception e) {
				e.printStackTrace();
				closeProgressDialog();
				showMessage(getString(R.string.failed_to_maker_list));
			}
		} catch (IOException e) {
			e.printStackTrace();
			closeProgressDialog();
			showMessage(getString(R.string.failed_to_maker_list));
		}
	}

	// マ\u30fcカ\u30fcリストを解析.
	private void analyzeQrMakerXml(Document document) {
		// The first child of the document is taken as the root; its count element sizes the array,
		// so the number of maker elements must match count.
		NodeList nodeList = document.getFirstChild().getChildNodes();
		int count = 0;
		for(int i=0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if(node.getNodeName().equals("count")) {
				count = Integer.parseInt(node.getTextContent());
				break;
			}
		}
		mQrMakerList = new Maker[count];
		int index = 0;
		for(int i=0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if(node.getNodeName().equals("maker")) {
				Maker maker = new Maker();
				maker.setData(node);
				mQrMakerList[index] = maker;
				index++;
			}
		}
		// The dialog is closed here only on success; failures close it in loadQrMakerList.
		closeProgressDialog();
	}

	public void clickNextPage(View view) {
		Intent intent = new Intent(this, MixTableDetaActivity.class);
		startActivity(intent);
	}

	@Override
	public void clickNavBack(View view) {
		// The camera is released before finishing, like in onDestroy.
		if(mCamera != null)
		{
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
		dismissDialog();
		finish();
	}

	private int getOrientation(){
		return (QrCameraActivity.this.getResources().getConfiguration().orientation);
	}


	/**========================*/
	/** QR\u30b3\u30fc\u30c9解析  */
	/**========================*/
	private void analyzeQRCode(String result) {
		// Layout: characters 2 to 17 hold the maker, 18 to 33 the color code, and 34 to 49 the
		// gloss type, which is optional; shorter text restarts the preview.
		if(result.length() >= 34)
		{
			String maker =			result.substring(2, 18);
			String colorCode =		result.substring(18,34);
			String glossType =	(result.length() >= 50) ? result.substring(34,50) : null;

			String makerCode = null;
			for(int i = 0; i < mQrMakerList.length; i++) {
				Maker qrMaker = mQrMakerList[i];
				// The loop does not stop at a match, so the last maker whose name occurs in the
				// field wins; without a match makerCode stays null.
				if(maker.indexOf(qrMaker.getName()) >= 0) {
					makerCode = qrMaker.getCode();
					mQrMaker = qrMaker;
				}
			}

			// Spaces are removed and "-CB-" or "-PB-" shrink to a dash, e.g. "12-CB-34 " becomes
			// "12-34".
			colorCode = colorCode.replace(" ", "").replaceAll("-CB-", "-").replaceAll("-PB-", "-");
			if(glossType != null) {
				for(int i = 0; i < mPaintTypeList.length; i++) {
					PaintType paintType = mPaintTypeList[i];
					// As with makers, the last matching type wins; no match keeps the current
					// type.
					if(glossType.indexOf(paintType.getCode()) >= 0) {
						mPaintType = paintType;
					}
				}
			}
			if(!colorCode.equals("") && colorCode.length() < 20) {
				searchAction(colorCode, makerCode);
			} else {
				// nowCameraPreview is set before autoFocus because autoFocus checks it.
				mCamera.startPreview();
				nowCameraPreview = true;
				autoFocus(mCameraListener);
			}
		}
		else
		{
			mCamera.startPreview();
			nowCameraPreview = true;
			autoFocus(mCameraListener);
		}
	}

	@Override
	public void onDialogPositiveClick(long dialogKey) {
		// Confirming a dialog leaves the screen through the same path as the back button.
		clickNavBack(null);
	}

	private void searchAction(String colorCode, String makerCode) {
		String typeCode = mPaintType.getCode();
		showProgressDialog(null, 0);
		WebApi.getColorList(typeCode, makerCode, colorCode, null, new WebApi.OnResponseListener() {
			@Override
			public void onResponse(WebApi.ResultItem item) {
				if(!item.isSuccessful) {
					if(item.xml == null) {
						showMessage(getString(R.string.failed_to_search));
						return;
					}
					NodeList nodeList = item.xml.getFirstChild().getChildNodes();
					String status = null;
					String message = null;
					int count = 0;
					// Status and message are only picked up if they come before returned_count,
					// since the loop stops there.
					for(int i=0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						if(node.getNodeName().equals("status")) {
							status = node.getTextContent();
							continue;
						}
						if(node.getNodeName().equals("message")) {
							message = node.getTextContent();
							continue;
						}
						if(node.getNodeName().equals("returned_count")) {
							count = Integer.parseInt(node.getTextContent());
							break;
						}
					}
					if(status.equals("OK")) {
						// Array is sized by returned_count and filled in order from color_cd
						// elements, so the two counts must agree.
						final ColorInfo[] resultList = new ColorInfo[count];
						int index = 0;
						for(int i=0; i < nodeList.getLength(); i++) {
							Node node = nodeList.item(i);
							if(node.getNodeName().equals("color_cd")) {
								ColorInfo info = new ColorInfo();
								info.setData(node);
								resultList[index] = info;
								index++;
							}
						}
						postHandler(new Runnable(){
							public void run() {
								closeProgressDialog();
								refreshWithResultList(resultList);
							}
						});
					} else {
						// The message is stored on the activity so the posted runnable can show
						// it.
						QrCameraActivity.this.alertMessage = message;
						postHandler(new Runnable(){
							public void run() {
								closeProgressDialog();
								showMessage(QrCameraActivity.this.alertMessage);
								try {
									autoFocus(mCameraListener);
								} catch (Exception e) {
								}
							}
						});
					}
				}
			}
		});
	}

	private void refreshWithResultList(ColorInfo[] resultList) {
		if(resultList.length > 0) {
			ColorInfo firstResult = resultList[0];

			// The camera is released before another screen opens; mCamera is nulled in any case.
			if(mCamera != null)
			{
				mCamera.setPreviewCallback(null);
				mCamera.release();
			}
			mCamera = null;
			// Several matches open the list screen, carrying the maker only when one matched; a
			// single match opens the detail screen directly.
			if(resultList.length > 1) {
				Intent intent = new Intent(this, searchResultListActivity.class);
				intent.putExtra("paintType", mPaintType);
				if(mQrMaker != null) {
					intent.putExtra("maker", mQrMaker);
				}
				intent.putExtra("paintTypeList", mPaintTypeList);
				intent.putExtra("resultList", resultList);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, MixTableDetaActivity.class);
				intent.putExtra("colorInfo", firstResult);
				intent.putExtra("paintType", mPaintType);
				intent.putExtra("paintTypeList", mPaintTypeList);
				startActivity(intent);
			}
		} else {
			showMessage(getString(R.string.no_data_available_for_this_search));
			// Refocus is tried only while a camera is still held.
			if(mCamera == null) return;
			autoFocus(mCameraListener);
		}
	}


	/**===========================================*/
	/** オートフォーカス対応端末かどうか               */
	/**===========================================*/
	public static boolean hasFeatureAutoFocus(Context context){
		Context appContext = context.getApplicationContext();
		PackageManager pm = appContext.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
	}

	public void autoFocus(CameraListener cl){
		// Requires both the device autofocus feature and a running preview; exceptions from the
		// camera call are swallowed.
		if(hasFeatureAutoFocus(this) && nowCameraPreview){
			try {
				mCamera.autoFocus(cl);
			} catch (Exception e) {
			}
		}
	}


	/**===========================================*/
	/** CameraListener
	/**===========================================*/
	private class CameraListener implements SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PictureCallback, Camera.PreviewCallback {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// カ\u30e1ラの取得
			int index = -1;
			// The first back-facing camera is used; its index is passed to Camera.open.
			Camera.CameraInfo info = new Camera.CameraInfo();
			for(int i = 0; i < Camera.getNumberOfCameras(); i++)
			{
				Camera.getCameraInfo(i, info);
				if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					index = i;
					break;
				}
			}
			if(index >= 0)
			{
				try {
					mCamera = Camera.open(index);
					try {
						mCamera.setPreviewDisplay(holder);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					// A failed open leaves mCamera null, so the other callbacks return early.
					showMessage(getString(R.string.failed_to_start_the_camera));
				}
			}
			else
			{
				showMessage(getString(R.string.no_out_camera));
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Returns while a preview runs, so orientation events do not restart it.
			if(mCamera == null) return;
			if(nowCameraPreview) return;
			// プレビューサイズの選択
			mCamera.stopPreview();

			Camera.Parameters parameters = mCamera.getParameters();
			// The largest size by width plus height wins, e.g. 1280x720 (2000) beats 640x480
			// (1120); the first entry seeds the comparison.
			Camera.Size maxSize = parameters.getSupportedPreviewSizes().get(0); 

			List<Camera.Size>applicableSize = parameters.getSupportedPreviewSizes();
			int maxPos = 0;
			for(int i=0; i < applicableSize.size(); i++) {
				if((applicableSize.get(i).width + applicableSize.get(i).height) > (maxSize.width + maxSize.height)) {
					maxSize = applicableSize.get(i);
					maxPos = i;
				}
			}
			Camera.Size spec = parameters.getSupportedPreviewSizes().get(maxPos);

			parameters.setPreviewSize(spec.width, spec.height);
			mCamera.setParameters(parameters);
			// プレビューサイズにSurfaceViewを合わせる.
			ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
			// The current surface height is the base for scaling the width.
			int heightByFixedHeightSurPort = (mSurfaceView.getHeight());
			if(getOrientation() == Configuration.ORIENTATION_PORTRAIT)
			{
				// 端末が縦向き時
				mCamera.setDisplayOrientation(90);
				// Portrait, e.g. height 1000 and preview 1280x720: width = 1000*720/1280 = 562
				// (integer division), height = 1280.
				params.width = heightByFixedHeightSurPort * spec.height / spec.width;
				params.height = spec.width;
			} else {
				// 端末が横向き時
				if(mOrientation == 90){
					mCamera.setDisplayOrientation(180);
				}else{
					mCamera.setDisplayOrientation(0);
				}
				// Landscape, same numbers: width = 1000*1280/720 = 1777, height = 720.
				params.width = heightByFixedHeightSurPort * spec.width / spec.height;
				params.height = spec.height;
			}
			mSurfaceView.setLayoutParams(params);
			mCamera.startPreview();
			// The flag is set before autoFocus, which checks it.
			nowCameraPreview = true;
			autoFocus(mCameraListener);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if(mCamera == null) return;
			autoFocus(null);
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Installed after every focus whether it succeeded or not; onPreviewFrame removes it
			// again, so each focus gives one decode attempt.
			camera.setPreviewCallback(mCameraListener);
		}

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			onPreviewFrame(data, camera);
		}

		/**==================================*/
		/** QR\u30b3\u30fc\u30c9の解析  								*/
		/**==================================*/
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.CameraInfo camInfo = new Camera.CameraInfo();
			// Mirroring follows camera 0's facing.
			Camera.getCameraInfo(0, camInfo);

			int width = camera.getParameters().getPreviewSize().width;
			int height = camera.getParameters().getPreviewSize().height;
			int facing = camInfo.facing;
			boolean reverseHorizontal = (facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

			// The whole frame is the crop area; the first width*height bytes of the preview data
			// are read as luminance.
			LuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
					0, 0, width, height, reverseHorizontal);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

			Map<DecodeHintType, Object> hintsMap = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
			decodeFormats.add(BarcodeFormat.QR_CODE);

			hintsMap.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
			// Only QR codes are searched for, without the slower TRY_HARDER mode.
			hintsMap.put(DecodeHintType.TRY_HARDER, false);

			Result qrcode = null;
			Reader reader = new MultiFormatReader();
			try {
				// Cleared before decoding so no further frames arrive while this one is handled; a
				// failed decode refocuses, and onAutoFocus installs it again.
				camera.setPreviewCallback(null);
				qrcode = reader.decode(bitmap, hintsMap);
				String result = qrcode.getText();
				autoFocus(null);
				// Cleared before analyzeQRCode, which sets it again when it restarts the preview.
				nowCameraPreview = false;
				camera.stopPreview();
				analyzeQRCode(result);
			} catch (Exception e) {
				Log.e("err","QRコ\u30fcド認識失敗");
				autoFocus(mCameraListener);
				e.printStackTrace();
				return;
			}
		}
	}
}
