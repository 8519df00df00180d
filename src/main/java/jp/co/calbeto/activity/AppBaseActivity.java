/*
 * Base activity shared by the app's screens. It keeps at most one alert dialog in mDialog and one
 * progress dialog in mProgressDialog, and dismisses both on back navigation, in onStop and in
 * onResume, so neither outlives a screen change. Subclasses show alerts through showMessage, which
 * builds a ScaleAlertDialog fragment from a Bundle, and override onDialogPositiveClick to react to
 * its button. The OnMain and AtMainThread helpers post through mHandler so background callbacks
 * can reach the dialogs. storeImage fills two per-activity image maps and the static ImageCache,
 * and onDestroy clears all three.
 */
package jp.co.calbeto.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;

import jp.co.calbeto.R;
import jp.co.calbeto.fragment.ScaleAlertDialog;
import jp.co.calbeto.view.AppTransparentDialog;

import org.zenbeno.android.util.ImageCache;

public class AppBaseActivity extends Activity implements
        ScaleAlertDialog.ScaleAlertListener {

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so posted runnables run there.
     */
    public final Handler mHandler = new Handler();

    protected ScaleAlertDialog mDialog;
    protected DialogInterface mProgressDialog;
    protected boolean mNowProgressFlag = false;
    protected String alertMessage;
    /**
     * Both maps are created in onCreate and cleared in onDestroy, so they are null before onCreate
     * runs.
     */
    public HashMap<String, String> mImageCache;
    public HashMap<String, Bitmap> mImageCacheBmp;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when each screen opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mImageCache = new HashMap<String, String>();
        mImageCacheBmp = new HashMap<String, Bitmap>();
    }

    public void clickNavBack(final View v) {
        dismissDialog();
        finish();
    }

    @Override
    public void onStop() {
        dismissDialog();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mImageCache.clear();
        mImageCacheBmp.clear();

        // The static counterpart of the ImageCache.setImage call in storeImage.
        ImageCache.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // ダイアログを消す
        dismissDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Empty default, so a subclass overrides this only if it must react to the alert's positive
     * button.
     */
    @Override
    public void onDialogPositiveClick(final long dialogId) {
        // 継承したクラスでダイアログ操作を行う

    }

    public void clickNaviTitle(final View v) {
        final Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP returns to the MainActivity already in the task and
        // closes the screens above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * 画像をキャッシュに保存する
     */
    protected void storeImage(final String imageUrl, final Bitmap image) {
        // The bitmap map uses a prefixed key while ImageCache gets the bare URL; for example
        // "a.png" is stored here as "img_a.png".
        mImageCacheBmp.put("img_" + imageUrl, image);
        ImageCache.setImage(imageUrl, image);
    }

    /**
     * 処理中ダイアログの終了
     * */
    protected void dismissDialog() {
        // アラートダイアログ終了
        if (null != mDialog) {
            mDialog.dismiss();
            // Nulling the field makes later calls skip the dismiss, and lets showMessage create a
            // fresh fragment.
            mDialog = null;
        }
        // プログレスダイアログ
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    protected void postHandler(final Runnable runnable) {
        if (mHandler != null) {
            mHandler.post(runnable);
        }
    }

    protected void showProgressDialog(final Runnable cancel, final int msgId) {
        // Closes any earlier progress dialog first, so only one is open at a time.
        closeProgressDialog();

        // With a null cancel the back key cannot close the dialog; with a non-null one, the
        // runnable runs when the user cancels.
        final boolean cancelable = (null != cancel);
        final View windowsView = this.getLayoutInflater().inflate(
                R.layout.loading, null);
        final AppTransparentDialog dialog = new AppTransparentDialog(this,
                windowsView);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                if (cancel != null) {
                    cancel.run();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {
                // Clears the field however the dialog goes away, including by cancel. A newer
                // dialog shown meanwhile stays.
                if (mProgressDialog == dialog) {
                    closeProgressDialog();
                }
            }
        });
        dialog.show();
        // The field is set after show(), and the dismiss listener compares against it.
        mProgressDialog = dialog;
    }

    protected void showProgressDialogOnMain(final Runnable cancel,
            final int msgId) {
        postHandler(new Runnable() {
            @Override
            public void run() {
                closeProgressDialog();
                showProgressDialog(cancel, msgId);
            }
        });
    }

    public void closeProgressDialog() {
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    // アラートダイアログ表示
    public void showMessage(final String message) {
        showMessage(message, true);
    }

    public void showMessage(final String message, final boolean cancelable) {
        // Keeps the text of the most recent alert.
        alertMessage = message;
        dismissDialog();
        final Bundle bundle = new Bundle();
        bundle.putString("message", message);
        // The cancelable argument reaches the fragment under the key "callback".
        bundle.putBoolean("callback", cancelable);
        try {
            final FragmentManager fm = getFragmentManager();
            mDialog = new ScaleAlertDialog();
            mDialog.setArguments(bundle);
            mDialog.show(fm, "dialog");
        } catch (final Exception e) {
            // If showing the fragment throws, for example after the activity state is saved, the
            // trace is printed and no alert appears.
            e.printStackTrace();
        }
    }

    public void showMessageAtMainThread(final String message) {
        // Lets code on other threads show an alert; showMessage then runs on mHandler's thread.
        postHandler(new Runnable() {
            @Override
            public void run() {
                showMessage(message);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
