package jp.co.calbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import jp.co.calbeto.activity.MixTableDetaActivity;
import jp.co.calbeto.activity.searchResultListActivity;

@RunWith(RobolectricTestRunner.class)
public class QrTest {

	@After
	public void settle() {
		Screens.settle();
	}

	@Before
	public void backCameraWithAutofocus() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
	}

	/** The QR screen from the top screen, with its paint types loaded. */
	private static Activity qrScreen() {
		Activity top = Screens.launchAgreed();
		top.findViewById(R.id.start_qr_button).performClick();
		Activity qr = Screens.next(top);
		Spinner types = qr.findViewById(R.id.qr_deta_spinner);
		Screens.waitUntil(() -> types.getCount() == 4);
		return qr;
	}

	/** Fields of 16 characters after two leading ones: maker, colour code, gloss type. */
	private static String label(String maker, String code, String gloss) {
		return String.format("QR%-16s%-16s%-16s", maker, code, gloss);
	}

	/** Opens the camera screen for paint type 573, whose surface then appears. */
	private static Activity cameraScreen() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Activity qr = qrScreen();
		((Spinner) qr.findViewById(R.id.qr_deta_spinner)).setSelection(1);
		qr.findViewById(R.id.scanbtn).performClick();
		Activity cameraScreen = Screens.next(qr);
		SurfaceView surface = cameraScreen.findViewById(R.id.cameraSurface);
		SurfaceHolder holder = surface.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 0, 0);
		}
		return cameraScreen;
	}

	/** Shows the camera screen a frame holding the label. */
	private static Activity scan(String text) throws Exception {
		Activity cameraScreen = cameraScreen();
		Camera camera = ReflectionHelpers.getField(cameraScreen, "mCamera");
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
		return cameraScreen;
	}

	/** A YUV preview frame whose luminance plane shows the text as a QR code. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
		byte[] yuv = new byte[width * height * 3 / 2];
		Arrays.fill(yuv, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				yuv[y * width + x] = x < height && code.get(x, y) ? 0 : (byte) 255;
			}
		}
		return yuv;
	}

	@Test
	public void scanOpensTheRecipeOfTheMakersColour() throws Exception {
		Activity camera = scan(label("ALPHA", "CD-CB-34", "573"));
		assertTrue(Screens.await(camera) instanceof MixTableDetaActivity);
	}

	@Test
	public void unknownMakerSearchesEveryMakerAndListsSeveralHits() throws Exception {
		Activity camera = scan(label("ZULU", "CD-34", "573"));
		Activity list = Screens.await(camera);
		assertTrue(list instanceof searchResultListActivity);
		assertEquals(2, ((ListView) list.findViewById(R.id.resultListTable)).getCount());
	}

	@Test
	public void noHitShowsTheMessageAndLeaves() throws Exception {
		Activity camera = scan(label("ALPHA", "ZZ-99", "573"));
		Screens.waitUntil(() -> Screens.message() != null);
		assertEquals("No colour matches.", Screens.message());
		Screens.ok();
		assertTrue(camera.isFinishing());
	}

	@Test
	public void noBackCameraShowsItsMessage() {
		ShadowCamera.clearCameraInfo();
		cameraScreen();
		assertEquals("This device has no back camera.", Screens.message());
	}

	@Test
	public void qrScreenNeedsAPaintTypeAndTheCamera() {
		Activity qr = qrScreen();
		qr.findViewById(R.id.scanbtn).performClick();
		assertEquals(Manifest.permission.CAMERA, shadowOf(qr).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(qr).clearNextStartedActivities();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		qr.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("Select a paint type.", Screens.message());
		assertNull(shadowOf(qr).getNextStartedActivity());

		qr.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(qr.isFinishing());
	}
}
