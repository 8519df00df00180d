/*
 * Screen where the user enters the required amount and chooses grams or millilitres before mixing.
 * It reads a FixedColor array from the "fixList" extra into a typed array. When mixing starts, it
 * sends that array, the parsed amount, the unit and the amount type to MixDetaActivity. Before
 * that it requests any Bluetooth permissions for the device's API level that are not yet granted.
 * The unit defaults to grams in onCreate.
 */
package jp.co.calbeto.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.calbeto.R;
import jp.co.calbeto.app.AppConfig;
import jp.co.calbeto.model.FixedColor;

public class MixAmountSetActivity extends AppBaseActivity {

    private ImageView mScaleGView;
    private ImageView mScaleMlView;
    private EditText mAmountField;
    private ImageView mAmountUseView;
    private ImageView mAmountTotalView;
    private int mScaleType;
    private int mAmountType;
    private FixedColor[] mFixList;
    /**
     * Request code used for both permission requests below.
     */
    private int REQUEST_MULTI_PERMISSIONS = 1; 

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mix_amount_set);
        //色情報取得
        final Intent intent = getIntent();
        // The caller must supply "fixList", or tmpList is null. Each element is cast on its own
        // because a Parcelable[] cannot be cast to FixedColor[] as a whole.
        final Parcelable[] tmpList = intent
                .getParcelableArrayExtra("fixList");
        mFixList = new FixedColor[tmpList.length];

        for (int i = 0; i < tmpList.length; i++) {
            mFixList[i] = (FixedColor) tmpList[i];
        }

        //必要量変更
        mScaleGView = (ImageView) findViewById(R.id.mixAmountScaleG);
        mScaleMlView = (ImageView) findViewById(R.id.mixAmountScaleMl);
        mAmountField = (EditText) findViewById(R.id.mixAmountField);

        // Calls the click handler directly to set the initial unit and button images; the view
        // argument is not used.
        clickScaleG(mScaleGView);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void clickMixStart(final View v) {
        // The cast relies on the Editable from EditText being a SpannableStringBuilder, as the
        // platform's default Editable factory produces.
        final SpannableStringBuilder sb = (SpannableStringBuilder) mAmountField
                .getText();
        // Only an empty field is rejected here; any other text goes on to convertStringToDouble.
        if (sb.toString().equals("")) {
            showMessage(getString(R.string.enter_the_required_amount));
            return;
        }

        // The permission request is asynchronous; the next screen starts in this same call without
        // waiting for the user's answer.
        requestBlueToothPermission();

        // Parsed with the default locale, which MainActivity's setLocale or clickLanguageBtn set.
        final double amount = AppConfig.convertStringToDouble(
                Locale.getDefault(), sb.toString());
        final Intent intent = new Intent(MixAmountSetActivity.this,
                MixDetaActivity.class);
        intent.putExtra("amount", amount);
        intent.putExtra("dispScale", mScaleType);
        intent.putExtra("dispAmount", mAmountType);
        intent.putExtra("fixList", mFixList);
        startActivity(intent);
    }

    private void requestBlueToothPermission(){
        // SDK_INT above 30 means API 31 (Android 12) or later, where BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT are runtime permissions; older levels check the legacy Bluetooth
        // permissions.
        if (Build.VERSION.SDK_INT > 30) {
            //Android12 indicate permisions
            final List<String> permissions = new ArrayList<String>();
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            // Only missing permissions are requested; when all are granted, nothing is shown.
            if (!permissions.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), REQUEST_MULTI_PERMISSIONS);
            }
        } else {
            //Android11 indicate permisions
            final List<String> permissions = new ArrayList<String>();
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH);
            }
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.BLUETOOTH_PRIVILEGED) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_PRIVILEGED);
            }
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
            }
            if (!permissions.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), REQUEST_MULTI_PERMISSIONS);
            }
        }
    }
    /**
     * 検索画面へ遷移ボタン
     *
     * @param v
     */
    public void clickNextPage(final View v) {
        // Opens the search screen on top, without finishing this one.
        startActivity(new Intent(MixAmountSetActivity.this,
                SearchDetaActivity.class));
    }

    @Override
    public void clickNavBack(final View v) {
        finish();
    }

    public void clickScaleG(final View v) {
        // The unit is sent as "dispScale".
        mScaleType = AppConfig.enScaleTypeG;
        // Shows the active image for grams and the normal image for millilitres, so only the
        // chosen unit looks selected.
        mScaleGView.setImageResource(R.drawable.btn_g_active);
        mScaleMlView.setImageResource(R.drawable.btn_ml);
    }

    public void clickScaleMl(final View v) {
        // Mirror of clickScaleG for millilitres.
        mScaleType = AppConfig.enScaleTypeMl;
        mScaleMlView.setImageResource(R.drawable.btn_ml_active);
        mScaleGView.setImageResource(R.drawable.btn_g);
    }
}
