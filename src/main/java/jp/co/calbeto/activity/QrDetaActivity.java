/*
 * Lets the user pick a paint type from a list fetched as XML from WebApi, then opens
 * QrCameraActivity with that choice once camera permission is granted. onCreate shows a progress
 * dialog and starts the fetch, and the response callback fills mPaintTypeList and
 * mPaintTypeNameList before the spinner is rebuilt through postHandler. The spinner listener keeps
 * mPaintTypeIndex in step with the selection, and clickReadQrCode reads both fields. The chosen
 * type's code is saved under the "paintType" preference so that the next load can preselect it.
 */
package jp.co.calbeto.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import jp.co.calbeto.R;
import jp.co.calbeto.app.WebApi;
import jp.co.calbeto.model.PaintType;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QrDetaActivity extends AppBaseActivity {

    private ArrayAdapter<CharSequence> mTypeAdapter;
    private ArrayAdapter<String> mTypeAdapter2;

    private String[] mPaintTypeNameList;
    /**
     * Filled only by the web response and null until then; clickReadQrCode treats null as a failed
     * load.
     */
    private PaintType[] mPaintTypeList;
    private Spinner mTypeSpinner;
    /**
     * Index into mPaintTypeList, not a spinner position; -1 means nothing or the placeholder is
     * selected.
     */
    private int mPaintTypeIndex;

    private SharedPreferences mSharedPref;
    /**
     * Code saved by the last scan; it is consumed once by updatePaintTypeList and then nulled.
     */
    private String mDefaultPaintType;

    /**
     * Must match the code checked in onRequestPermissionsResult so the camera answer is told apart
     * from others.
     */
    private int REQUEST_CODE_CAMERA_PERMISSION = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_deta);

        ImageView btn = (ImageView) findViewById(R.id.scanbtn);
        btn.setImageDrawable(null);
        btn.setImageResource(R.drawable.btn_qr);

        /*---- ドロップダウンリスト ----*/
        mTypeSpinner = (Spinner) findViewById(R.id.qr_deta_spinner);
        // This resource-backed adapter only fills the spinner until updatePaintTypeList replaces
        // it with the fetched names.
        mTypeAdapter = ArrayAdapter.createFromResource(this, R.array.spinner_values,
                R.layout.spinner_item);
        mTypeAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        mTypeSpinner.setAdapter(mTypeAdapter);

        mPaintTypeIndex = -1;

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The default "" means there is no saved code, and no fetched code is expected to equal
        // it.
        mDefaultPaintType = mSharedPref.getString("paintType", "");

        // The dialog is closed on every response path of getPaintTypeList, success or error.
        showProgressDialog(null, 0);
        getPaintTypeList();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void clickNextPage(View view) {
        Intent intent = new Intent(this, QrCameraActivity.class);
        startActivity(intent);
    }

    /** 後に戻る */
    @Override
    public void clickNavBack(View view) {
        dismissDialog();
        finish();
    }

    /** QR スキャン開始 */
    public void clickReadQrCode(View view) {
        // Without permission it asks and returns; if permission is later granted, this method is
        // called again with a null view.
        int ret = PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (ret != PackageManager.PERMISSION_GRANTED) {
            // 権限なし
            requestCameraPermission();
            return;
        }

        // The list is checked first, because a failed fetch leaves it null and no selection can
        // exist.
        if (mPaintTypeList == null) {
            showMessage(getString(R.string.can_not_search));
        } else if (mPaintTypeIndex < 0) {
            showMessage(getString(R.string.select_the_paint_type), false);
        } else {
            PaintType paintType = mPaintTypeList[mPaintTypeIndex];
            SharedPreferences.Editor editor = mSharedPref.edit();
            // Storing only the code lets the next visit's load match it against freshly fetched
            // entries.
            editor.putString("paintType", paintType.getCode());
            editor.apply();

            Intent intent = new Intent(this, QrCameraActivity.class);
            intent.putExtra("paintType", paintType);
            intent.putExtra("paintTypeList", mPaintTypeList);
            startActivity(intent);
        }
    }

    //メソッドを作ってリクエストするようにしておきます
    private void requestCameraPermission() {
        // 権限の許可を求める
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                REQUEST_CODE_CAMERA_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // A granted result goes back through clickReadQrCode, so the list and selection checks
        // still apply; a refusal closes the screen.
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            int grantCamera = 0;
            if ((grantResults.length == 1) && (grantResults[grantCamera] == PackageManager.PERMISSION_GRANTED)) {
                // 権限あり
                clickReadQrCode(null);
            } else {
                // Camera権限なし
                dismissDialog();
                finish();
            };
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onDialogPositiveClick(long checkedId) {
        // Confirming any dialog on this screen leaves it the same way as the back button.
        clickNavBack(null);
    }


    /*---- ドロップダウンリスト ----*/
    private void updatePaintTypeList()
    {
        // The name array has the placeholder at slot 0, so spinner position p maps to
        // mPaintTypeList[p - 1].
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.spinner_item, mPaintTypeNameList
        );
        adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        mTypeSpinner.setAdapter(adapter);

        mTypeAdapter2 = adapter;
        mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Example: selecting spinner position 3 sets mPaintTypeIndex to 2, and the placeholder
            // at 0 gives -1, which clickReadQrCode rejects.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // the first entry is the placeholder, so shift by one
                mPaintTypeIndex = parent.getSelectedItemPosition() - 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Searches for the saved code only on the first update; nulling it afterwards stops later
        // rebuilds from overriding the user's choice.
        if (mDefaultPaintType != null) {
            int index = -1;
            for (int i = 0; i < mPaintTypeList.length; i++) {
                if (mPaintTypeList[i].getCode().equals(mDefaultPaintType)) {
                    index = i;
                    break;
                }
            }
            mDefaultPaintType = null;

            if (index >= 0) {
                // The +1 skips the placeholder: a match at mPaintTypeList[2] selects position 3,
                // and the listener then sets the index back to 2.
                mTypeSpinner.setSelection(1 + index);
            }
        }
    }

    /** ペイントの種類項目の取得 */
    private void getPaintTypeList() {
        WebApi.getPaintTypeMaster(new WebApi.OnResponseListener() {
            @Override
            public void onResponse(WebApi.ResultItem result) {
                if (result.isSuccessful) {
                    closeProgressDialog();
                    showMessageAtMainThread(getString(R.string.failed_to_paint_type_list));
                    return;
                }

                Node realtree = result.xml;
                if (realtree == null) {
                    closeProgressDialog();
                    showMessageAtMainThread(getString(R.string.failed_to_paint_type_list));
                    return;
                }
                if (realtree.getFirstChild() == null) {
                    closeProgressDialog();
                    showMessageAtMainThread(getString(R.string.failed_to_paint_type_list));
                    return;
                }

                // The root's first child holds status, message, count and the painttype entries as
                // siblings.
                NodeList nodes = realtree.getFirstChild().getChildNodes();
                String cs_status = null;
                String cs_message = null;
                int cs_count = 0;
                // The scan stops at count, so status and message are read only if they come before
                // it.
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeName().equals("status")) {
                        cs_status = node.getTextContent();
                    } else if (node.getNodeName().equals("message")) {
                        cs_message = node.getTextContent();
                    } else if (node.getNodeName().equals("count")) {
                        cs_count = Integer.parseInt(node.getTextContent());
                        break;
                    }
                }

                if (cs_status.equals("OK")) {
                    // The count sizes both arrays, so it is limited to the number of child nodes,
                    // which bounds the allocation even if the server reports a larger value.
                    if (cs_count < 0 || cs_count > nodes.getLength()) {
                        closeProgressDialog();
                        showMessageAtMainThread(getString(R.string.failed_to_paint_type_list));
                        return;
                    }
                    mPaintTypeList = new PaintType[cs_count];
                    // One slot longer than the type list to hold the placeholder at index 0.
                    mPaintTypeNameList = new String[cs_count + 1];
                    mPaintTypeNameList[0] = getString(R.string.painttype_default);
                    int c = 0;
                    // Rescans from the first child and takes only painttype nodes, stopping once
                    // cs_count entries are filled.
                    for (int i = 0; i < nodes.getLength() && c < cs_count; i++) {
                        Node node = nodes.item(i);
                        if (node.getNodeName().equals("painttype")) {
                            PaintType paintType = new PaintType();
                            paintType.setData(node);
                            mPaintTypeList[c] = paintType;
                            mPaintTypeNameList[1 + c] = paintType.getName();
                            c++;
                        }
                    }
                    // The spinner is rebuilt inside postHandler, and the progress dialog is closed
                    // after the new list is in place.
                    postHandler(new Runnable() {
                        @Override
                        public void run() {
                            updatePaintTypeList();

                            closeProgressDialog();
                        }
                    });
                } else {
                    // The server's message is kept in a field so the posted Runnable can show it.
                    alertMessage = cs_message;
                    postHandler(new Runnable() {
                        @Override
                        public void run() {
                            closeProgressDialog();

                            showMessage(alertMessage);
                        }
                    });
                }
            }
        });
    }

}
