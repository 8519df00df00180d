/*
 * Guides weighing a colour mix on a Bluetooth scale. Each FixedColor from the launching intent
 * becomes one table row with a target amount, and the rows are filled from scale readings in
 * order. onResume calls prepareBluetooth, which finds a bonded device by name prefix;
 * ConnectThread opens an RFCOMM socket off the main thread, and RealTimeThread reads replies and
 * posts each complete chunk to onWholeResponse through mHandler. onWholeResponse moves mNowState
 * forward and routes weight replies to onSchedule, which credits the rise since mRealPrevAmount to
 * the selected row, and to onFinish, which fixes that row and selects the next. setSelectedCell
 * picks the threshold row that adjustBeepPercent uses to choose a looping sound, and instance
 * state keeps the rows and running totals across a rebuild.
 */
package jp.co.calbeto.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import jp.co.calbeto.R;
import jp.co.calbeto.app.AppConfig;
import jp.co.calbeto.model.FixedColor;
import jp.co.calbeto.model.Line;

import me.grantland.widget.AutofitHelper;

public class MixDetaActivity extends AppBaseActivity {
	
	/**
	 * Pass counter for RealTimeThread.run. A socket read happens only on passes where it reaches a
	 * multiple of 4, and it goes back to 0 then.
	 */
	private long mMabikiCount;
	
	/**
	 * Set once the scale answers the connection check with a first byte of 0x06. It is saved with
	 * instance state, so after a restore didConnectDevice skips checkBluetooth.
	 */
	private boolean mNowConnected;
	/**
	 * While true, onSchedule and onFinish drop every reading. It starts true; onFutai clears it
	 * when a row is selected, clickMixRecalcButton clears it, and onFinish sets it after the last
	 * row.
	 */
	private boolean mNowFinishedFlag;
	/**
	 * Latest absolute reading parsed by onSchedule.
	 */
	private double mRealTotalAmount;
	/**
	 * Reading at which the selected row started. onFinish moves it to mRealTotalAmount, so the
	 * next row counts from zero.
	 */
	private double mRealPrevAmount;
	
	private FixedColor[] mFixList;
	/**
	 * Rows restored from saved instance state. It is null on a fresh start, which is how onResume
	 * tells the two cases apart.
	 */
	private FixedColor[] mSavedFixList;
	private Line[] mLineList;
	
	/**
	 * Row views in mFixList order. setSelectedCell replaces every entry with a newly inflated
	 * view, so references taken before that call go stale.
	 */
	private View[] mCellList;
	/**
	 * Upper bounds on a row's target amount. The first index whose bound exceeds mTargetVal picks
	 * the row of mInnerTableList used for sound thresholds.
	 */
	private double mOuterTableList[];
	/**
	 * Per-size thresholds on the remaining amount (target minus measured); adjustBeepPercent maps
	 * the matching index to a sound.
	 */
	private double mInnerTableList[][];
	private int mNowHorPage;
	private int mMaxHorPage;
	
	private boolean mScaleLiving;
	private Timer mScaleTimer;
	private BluetoothAdapter mBtAdapter;
	private List<BluetoothDevice> mDeviceList;
	private BluetoothSocket mSocket;
	private BroadcastReceiver mBcReceiver;
	/**
	 * Row of mInnerTableList for the selected colour; null until setSelectedCell first selects a
	 * row.
	 */
	private double[] mNowTable;
	private RealTimeThread mRealTimeThread;
	private byte[] mBytes;
	
	/**
	 * Index of the selected row in mFixList and mCellList, or -1 when no row is selected.
	 */
	private int mSelectedIndex;
	
	private final int STATE_WAIT_ANSWER = 1;
	private final int STATE_WAIT_FUTAI = 2;
	private final int STATE_SCHEDULE = 3;
	/**
	 * Read by RealTimeThread to decide how many characters make a complete reply, and written by
	 * onWholeResponse as the handshake advances.
	 */
	private int mNowState;
	
	private MediaPlayer mPlayer1;
	private MediaPlayer mPlayer2;
	private MediaPlayer mPlayer3;
	private MediaPlayer mPlayer4;
	private MediaPlayer mPlayerLack;
	private MediaPlayer mPlayerOk;
	private MediaPlayer mPlayerOver;
	
	/**
	 * Target total from the intent; clickMixRecalcButton replaces it with the scaled sum of
	 * targets.
	 */
	private double mTotalAmount;
	/**
	 * Sum of the density-corrected targets from refreshTable, used as the reference total in ml
	 * mode.
	 */
	private double mTotalMlAmount;
	private TextView mBigShowTextView;
	private int mMeterHeight;
	
	private int mScaleType;
	private int mAmountType;
	
	private final int REQUEST_ENABLE_BLUETOOTH = 1;
	/**
	 * Serial Port Profile service UUID used by ConnectThread to create the RFCOMM socket.
	 */
	private String mSPPuuid = "00001101-0000-1000-8000-00805F9B34FB";
	/**
	 * A device is used only if its name starts with this text.
	 */
	private String mBtDeviceName = "SD1000";
	
	
	/**
	 * Builds the sound threshold tables and reads the colours and amounts from the intent. It then
	 * either redraws the restored rows, when saved state exists, or computes fresh targets with
	 * refreshTable. Bluetooth is not touched here; onResume starts it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mix_deta);
		
		// 右側ボタンを表示し、拡大表示エリアを消す
		findViewById(R.id.navigation_button_right).setVisibility(View.VISIBLE);
		findViewById(R.id.dialog_bigshow_area).setVisibility(View.GONE);
		
		mBigShowTextView = (TextView)findViewById(R.id.bigShowText);
		
		mNowState = STATE_WAIT_ANSWER;
		mMabikiCount = 0;
		
		// テーブルのセットアップをする
		mOuterTableList = new double[6];
		mInnerTableList = new double[6][6];
		
		// Example: a target of 25.0 is not below 3, 11 or 21 but is below 41, so row 3 of
		// mInnerTableList applies. Any target at or above 61 falls to the last row through
		// Double.MAX_VALUE.
		mOuterTableList[0] = 3;
		mOuterTableList[1] = 11;
		mOuterTableList[2] = 21;
		mOuterTableList[3] = 41;
		mOuterTableList[4] = 61;
		mOuterTableList[5] = Double.MAX_VALUE;

		// Each row starts at 0, so an overshoot (remaining below 0) matches index 0, which
		// silences the sounds. Each row ends with Double.MAX_VALUE, so any finite remaining amount
		// finds an index.
		mInnerTableList[0][0] = 0;
		mInnerTableList[0][1] = 0.5;
		mInnerTableList[0][2] = 1.0;
		mInnerTableList[0][3] = 2.9;
		mInnerTableList[0][4] = Double.MAX_VALUE;
		mInnerTableList[0][5] = Double.MAX_VALUE;

		mInnerTableList[1][0] = 0;
		mInnerTableList[1][1] = 0.5;
		mInnerTableList[1][2] = 1.0;
		mInnerTableList[1][3] = 2.9;
		mInnerTableList[1][4] = 8.0;
		mInnerTableList[1][5] = Double.MAX_VALUE;

		mInnerTableList[2][0] = 0;
		mInnerTableList[2][1] = 1.0;
		mInnerTableList[2][2] = 3.5;
		mInnerTableList[2][3] = 8.0;
		mInnerTableList[2][4] = 15.0;
		mInnerTableList[2][5] = Double.MAX_VALUE;

		mInnerTableList[3][0] = 0;
		mInnerTableList[3][1] = 1.4;
		mInnerTableList[3][2] = 5.0;
		mInnerTableList[3][3] = 11.0;
		mInnerTableList[3][4] = 21.0;
		mInnerTableList[3][5] = Double.MAX_VALUE;

		mInnerTableList[4][0] = 0;
		mInnerTableList[4][1] = 2.0;
		mInnerTableList[4][2] = 7.5;
		mInnerTableList[4][3] = 15.0;
		mInnerTableList[4][4] = 30.0;
		mInnerTableList[4][5] = Double.MAX_VALUE;

		mInnerTableList[5][0] = 0;
		mInnerTableList[5][1] = 3.0;
		mInnerTableList[5][2] = 11.0;
		mInnerTableList[5][3] = 20.0;
		mInnerTableList[5][4] = 50.0;
		mInnerTableList[5][5] = Double.MAX_VALUE;
		
		// The intent must carry a fixList array; its FixedColor entries define the rows in order,
		// and a missing extra leaves list null.
		Parcelable[] list = getIntent().getParcelableArrayExtra("fixList");
		mFixList = new FixedColor[list.length];
		for(int i = 0 ; i < list.length ; i++) {
			mFixList[i] = (FixedColor)list[i];
		}
		
		mNowHorPage = 0;
		mMaxHorPage = 0;
		
		mScaleLiving = false;
		
		mNowFinishedFlag = true;
		mNowConnected = false;
		mRealTotalAmount = 0;
		mRealPrevAmount = 0;
		
		mSelectedIndex = 0;
		
		mTotalAmount = getIntent().getDoubleExtra("amount", 0);
		mScaleType = getIntent().getIntExtra("dispScale", AppConfig.enScaleTypeG);
		mAmountType = getIntent().getIntExtra("dispAmount", AppConfig.enAmountTypeTotal);
		
		// This replaces the intent's dispAmount value, so rows show each colour's own amount and
		// error rather than running totals.
		mAmountType = AppConfig.enAmountTypeUse;
		
		mLineList = null;	
		Parcelable[] list2 = null;
		// Values stored by onSaveInstanceState replace the intent's values, including recalculated
		// totals and which row was selected.
		if(savedInstanceState != null) {
			list2 = savedInstanceState.getParcelableArray("fixList");
			mSelectedIndex = savedInstanceState.getInt("selectedIndex", 0);
			mRealPrevAmount = savedInstanceState.getDouble("realPrevAmount");
			mRealTotalAmount = savedInstanceState.getDouble("realTotalAmount");
			mTotalAmount = savedInstanceState.getDouble("totalAmount");
			mTotalMlAmount = savedInstanceState.getDouble("totalMlAmount");
			mNowConnected = savedInstanceState.getBoolean("nowConnected");
		}
		
		if(list2 != null) {
			mSavedFixList = new FixedColor[list2.length];
			for(int i = 0 ; i < list2.length ; i++) {
				mSavedFixList[i] = (FixedColor)list2[i];
			}
			// applySavedFixList shows the saved targets and measured values as they are instead of
			// recomputing targets from the ratios, so a recalculation survives the rebuild.
			applySavedFixList();
			
			// From here on, readings update the restored objects, whose mFixedRealVal and mRealVal
			// carry on from before.
			mFixList = mSavedFixList;
		}
		else {
			// Fresh start: targets are derived from mTotalAmount and each colour's ratio, and the
			// first row is selected.
			refreshTable();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Keys here must match those read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArray("fixList", mFixList);
		outState.putInt("selectedIndex", mSelectedIndex);
		outState.putDouble("realPrevAmount", mRealPrevAmount);
		outState.putDouble("realTotalAmount", mRealTotalAmount);
		outState.putDouble("totalAmount", mTotalAmount);
		outState.putDouble("totalMlAmount", mTotalMlAmount);
		outState.putBoolean("nowConnected", mNowConnected);
	}
	
	/**
	 * Cancels a pending response timer so its alert cannot fire after the screen is gone, and
	 * closes the socket if onPause has not already done so.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mScaleTimer != null) {
			mScaleTimer.cancel();
		}
		if(mSocket != null) {
			try {
				mSocket.close();
				mSocket = null;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Releases the four sound players; onResume recreates them each time the screen returns.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		if(mPlayer1 != null) {
			mPlayer1.stop();
			mPlayer1.release();
			mPlayer1 = null;
		}
		if(mPlayer2 != null) {
			mPlayer2.stop();
			mPlayer2.release();
			mPlayer2 = null;
		}
		if(mPlayer3 != null) {
			mPlayer3.stop();
			mPlayer3.release();
			mPlayer3 = null;
		}
		if(mPlayer4 != null) {
			mPlayer4.stop();
			mPlayer4.release();
			mPlayer4 = null;
		}
		// Closing the socket makes RealTimeThread's blocking read throw, so that thread returns.
		// The reference is dropped, and a new thread is created after the next connection.
		if(mSocket != null) {
			try {
				mSocket.close();
				mSocket = null;
				mRealTimeThread = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Recreates the looping players, then starts the Bluetooth connection only while the base
	 * activity's mDialog and mProgressDialog are both null.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		AssetFileDescriptor fd1 = null;
		AssetFileDescriptor fd2 = null;
		AssetFileDescriptor fd3 = null;
		AssetFileDescriptor fd4 = null;
		
		AssetManager ra = getResources().getAssets();

		try {
			fd3 = ra.openFd("ok.wav");
			fd2 = ra.openFd("lack.wav");
			fd4 = ra.openFd("over.wav");
			fd1 = ra.openFd("add.wav");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Player mapping used by adjustBeepPercent: mPlayer1 plays add.wav, mPlayer2 lack.wav,
		// mPlayer3 ok.wav and mPlayer4 over.wav. All four loop, so a sound repeats until
		// adjustBeepPercent pauses it.
		mPlayer1 = new MediaPlayer();
		mPlayer2 = new MediaPlayer();
		mPlayer3 = new MediaPlayer();
		mPlayer4 = new MediaPlayer();
		
		try {
				mPlayer1.setDataSource(fd1.getFileDescriptor(),
						fd1.getStartOffset(), fd1.getLength());
				mPlayer1.setLooping(true);
				mPlayer1.prepare();

				
				mPlayer2.setDataSource(fd2.getFileDescriptor(),
						fd2.getStartOffset(), fd2.getLength());
				mPlayer2.setLooping(true);
				mPlayer2.prepare();

				
				mPlayer3.setDataSource(fd3.getFileDescriptor(),
						fd3.getStartOffset(), fd3.getLength());
				mPlayer3.setLooping(true);
				mPlayer3.prepare();

				mPlayer4.setDataSource(fd4.getFileDescriptor(),
						fd4.getStartOffset(), fd4.getLength());
				mPlayer4.setLooping(true);
				mPlayer4.prepare();

				fd1.close();
				fd2.close();
				fd3.close();
				fd4.close();
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		if(mDialog == null && mProgressDialog == null) {
			prepareBluetooth();
		}
		
		// On a restored screen the scale is assumed ready and readings are accepted at once,
		// unless every colour was already finished.
		if(mSavedFixList != null) {
			onFutai();
		}

		
	}
	
	/**
	 * Views have no height until they are laid out, so the meter frame is measured once the window
	 * has focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		mMeterHeight = findViewById(R.id.bigShowBarFrame).getHeight();
	}
	
	private void showScaleAlert() {
		showScaleAlert(null);
	}
	
	/**
	 * Closes the progress dialog and any open dialog, then shows the not-found text with str as an
	 * optional second line.
	 */
	private void showScaleAlert(String str) {
		closeProgressDialog();
		dismissDialog();
		
		if(str == null) {
			showMessage(getString(R.string.ScaleNotFound));
		}
		else {
			showMessage(getString(R.string.ScaleNotFound) + "\n" + str);
		}
		
	}
	
	/**
	 * Handles the base activity's positive dialog callback by leaving through clickNavBack, which
	 * also closes the scale link.
	 */
	@Override
	public void onDialogPositiveClick(long id) {
		clickNavBack(null);
	}

	/**
	 * Sends the same four-byte command as clickNavBack, closes the link, and opens the screen
	 * chosen by AppConfig.searchMode.
	 */
	public void clickNextPage(View v) {
		if(mRealTimeThread != null) {
			byte[] bytes = {0x4f, 0x30, 0x0d, 0x0a};
			mRealTimeThread.write(bytes);
			// cancel closes the thread's socket, which is the same object as mSocket, so the read
			// loop ends.
			mRealTimeThread.cancel();
		}
		if(mSocket != null) {
			try {
				mSocket.close();
				mSocket = null;
				mRealTimeThread = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent intent;
		if(AppConfig.searchMode == 2) {
			intent = new Intent(this, QrDetaActivity.class);
		}
		else {
			intent = new Intent(this, SearchDetaActivity.class);
		}
		// If that screen is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes the activities
		// above it, this one included.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(intent);
	}

	/**
	 * Performs the same shutdown as clickNextPage, then dismisses any dialog and finishes this
	 * screen.
	 */
	@Override
	public void clickNavBack(View v) {
		if(mRealTimeThread != null) {
			byte[] bytes = {0x4f, 0x30, 0x0d, 0x0a};
			mRealTimeThread.write(bytes);
			mRealTimeThread.cancel();
		}
		if(mSocket != null) {
			try {
				mSocket.close();
				mSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		dismissDialog();


		finish();
	}
	
	/**
	 * OK sends the four-byte command and cancels the reader; clickNextPage then sends the command
	 * again and closes the socket.
	 */
	public void clickMixDoneButton(View v) {
		// 調合完了の確認をさせる
		new AlertDialog.Builder(MixDetaActivity.this)
			.setTitle(R.string.mixDoneAlert)
			.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(mRealTimeThread != null) {
						byte[] bytes = {0x4f, 0x30, 0x0d, 0x0a};
						mRealTimeThread.write(bytes);
						mRealTimeThread.cancel();
					}
					clickNextPage(null);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.show();

	}
	
	/**
	 * Scales every target by the largest mErrorVal from FixedColor.calcErrorVal, never below 1.0,
	 * which keeps the colours' proportions, then redraws the rows and totals. Example: a factor of
	 * 1.2 turns targets 30.9 and 20.0 into 37.08 and 24.0, total 61.08. At least one colour is
	 * required because mCellList[0] is selected afterwards.
	 */
	public void clickMixRecalcButton(View v) {
		// 一番多い誤差量を取得する
		double maxErrorVal = 0.0;
		for(int i = 0 ; i < mFixList.length ; i++) {
			FixedColor f = mFixList[i];
			f.calcErrorVal();
			if(f.mErrorVal > maxErrorVal) {
				maxErrorVal = f.mErrorVal;
			}
		}

		if(maxErrorVal < 1.0) {
			maxErrorVal = 1.0;		// 最低でも100%は入れる
		}
		
		
		double calcdTotalAmount = 0.0;
		double realTotal = 0.;
		// テーブルを再計算する
		for(int i = 0 ; i < mFixList.length ; i++) {
			FixedColor f = mFixList[i];
			
			
			// Measured values are kept, so after scaling the error column shows each colour's
			// shortfall against its new target.
			f.mTargetVal *= maxErrorVal;
			// 各セルの残量を再計算
			f.calcErrorVal();
			calcdTotalAmount += f.mTargetVal;
			
			realTotal += f.mRealVal;
			
			//テーブルを更新する
			View cell = mCellList[i];
			TextView amountText = (TextView)cell.findViewById(R.id.mixTableListTargetAmount);
			TextView errorText = (TextView)cell.findViewById(R.id.mixTableListRealAmount);
			
			amountText.setText(String.format("%.1f", f.mTargetVal));
			errorText.setText(String.format("%.2f", f.mRealVal - f.mTargetVal));
		}
		
		// 合計値も再計算
		double targetTotal = calcdTotalAmount;
		TextView targetTotalText = (TextView)findViewById(R.id.mixDataTargetTotal);
		TextView realTotalText = (TextView)findViewById(R.id.mixDataRealTotal);
		targetTotalText.setText(String.format("%.1f", calcdTotalAmount));
		realTotalText.setText(String.format("%.2f", realTotal - targetTotal));

		// 比率から入れるべき量を計算する
		double totalRatio = targetTotal / mTotalAmount;
		mTotalAmount = targetTotal;
		mTotalMlAmount *= totalRatio;
		
		// 最初のセルを選択状態にする
		setSelectedCell(mCellList[0]);
		
		// Readings are applied again, starting with the first row selected above.
		mNowFinishedFlag = false;
	}
	
	/**
	 * Shows the progress dialog. It then either asks the user to enable Bluetooth, which continues
	 * in onActivityResult, or goes straight to the bonded-device search. Without an adapter, the
	 * alert is shown instead.
	 */
	private void prepareBluetooth() {
		showProgressDialog(null, 0);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		
		mDeviceList = new ArrayList<BluetoothDevice>();
		
		if(mBtAdapter != null) {
			// Bluetoothが無効にされていたら有効にするように要求する
			if(!mBtAdapter.isEnabled()) {
				closeProgressDialog();
				Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(i, REQUEST_ENABLE_BLUETOOTH);
			}
			else {
				getPairedDevices();
			}
		}
		else {
			closeProgressDialog();
			showScaleAlert(getString(R.string.bluetooth_is_not_supported));
		}
		
		
	}
	
	/**
	 * Any result other than RESULT_OK, including a refused enable request, leaves the screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			if(requestCode == REQUEST_ENABLE_BLUETOOTH) {
				getPairedDevices();
			}
		}
		else {
			closeProgressDialog();
			clickNavBack(null);
		}
	}
	
	/**
	 * Only bonded devices are searched. The first whose name begins with mBtDeviceName is
	 * connected and the search stops, and every device checked is added to mDeviceList. With no
	 * match, the not-found alert appears.
	 */
	private void getPairedDevices() {
		// すでにペアリングしたデバイスのリスト
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

		if(pairedDevices.size() > 0) {
			for(BluetoothDevice device : pairedDevices) {
				mDeviceList.add(device);
				// 端末が見つかった時
				if(device.getName().indexOf(mBtDeviceName) == 0) {
					didFindDevice(device);
					return;
				}
			}
		}
		
		closeProgressDialog();
		showScaleAlert(getString(R.string.paired_device_was_not_found));
	}
	
	/**
	 * Cancels any running discovery so only one is in progress, then registers a new receiver from
	 * setReceiver before starting discovery.
	 */
	private void doDiscovery() {
		if(mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		
		setReceiver();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mBcReceiver, filter);
		
		mBtAdapter.startDiscovery();
	}
	
	/**
	 * The receiver stops discovery and connects the first found device that is not yet bonded and
	 * whose name starts with mBtDeviceName.
	 */
	private void setReceiver() {
		mBcReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if(BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if(device.getBondState() != BluetoothDevice.BOND_BONDED) {
						mDeviceList.add(device);
						// 端末が見つかった時
						if(device.getName().indexOf(mBtDeviceName) == 0) {
							mBtAdapter.cancelDiscovery();
							didFindDevice(device);
						}
					}
				}
				else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					// TODO:SD1000が見つからなかった旨をアラートする
				}
			}
		};
	}
	
	/**
	 * Connecting blocks, so it runs on ConnectThread; the result comes back through mHandler to
	 * didConnectDevice or to an alert.
	 */
	private void didFindDevice(BluetoothDevice device) {
		ConnectThread t = new ConnectThread(device);
		t.start();
	}
	
	/**
	 * Starts the reader on the connected socket. On a first connection, checkBluetooth sends a
	 * query and arms a 10-second timer.
	 */
	private void didConnectDevice(BluetoothSocket soc) {
		mRealTimeThread = new RealTimeThread(soc);
		mRealTimeThread.start();
		
		if(!mNowConnected) {
			checkBluetooth();
		}
	}
	
	// テーブルを取得後表示する（シーンが変わった後に使用）
	private void applySavedFixList() {
		// Nothing changes when no rows were restored.
		if(mSavedFixList == null) return;
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.mixDataTable);
		ll.removeAllViews();
		
		mCellList = new View[mSavedFixList.length];
		View createdCell = null;
		
		double realTotalAmount = 0.;
		
		int madeListCount = 0;
		
		
		for(int j = 0 ; j < mSavedFixList.length ; j++) {
			FixedColor f = mSavedFixList[j];
			
			LayoutInflater inflater = getLayoutInflater();
			View v = inflater.inflate(R.layout.mix_list, null);
			TextView colorNoText = (TextView)v.findViewById(R.id.mixTableListColorNo);
			TextView colorNameText = (TextView)v.findViewById(R.id.mixTableListColorName);
			TextView ratioText = (TextView)v.findViewById(R.id.mixTableListRatio);
			TextView amountText = (TextView)v.findViewById(R.id.mixTableListTargetAmount);
			TextView errorText = (TextView)v.findViewById(R.id.mixTableListRealAmount);
			
			AutofitHelper.create(colorNoText);
			AutofitHelper.create(colorNameText);
			
			double ratio = f.mRatioVal;
			
			double tamount;
			double tamount2;
			
			// Both scale types take the stored target and measured values unchanged.
			switch(mScaleType) {
			case AppConfig.enScaleTypeG: 		// dot
				tamount = f.mTargetVal;
				tamount2 = f.mRealVal;
				break;
			case AppConfig.enScaleTypeMl: 	// ml
				tamount = f.mTargetVal;
				tamount2 = f.mRealVal;
				break;
			default:
				tamount = 0;
				tamount2 = 0;
				break;
			}
			
			realTotalAmount += tamount2;
			
			colorNoText.setText(f.getColorNo());
			colorNameText.setText(f.getName());
			ratioText.setText(String.format("%.2f", ratio));
			switch(mAmountType) {
			case AppConfig.enAmountTypeUse:
				amountText.setText(String.format("%.1f", tamount));
				errorText.setText(String.format("%.2f", tamount2 - tamount));
				break;
			case AppConfig.enAmountTypeTotal:
				amountText.setText(String.format("%.1f", realTotalAmount));
				errorText.setText(String.format("%.2f", realTotalAmount));
				break;
			default:
				break;
			}
			
			v.setTag(f);
			ll.addView(v);
			mCellList[madeListCount] = v;
			madeListCount++;
			
			// The previously selected row is selected again. With mSelectedIndex at -1 no row
			// matches, and setSelectedCell(null) leaves every row plain and stops the sounds.
			if(j == mSelectedIndex) {
				createdCell = v;
			}
		}
		

		TextView targetText = (TextView)findViewById(R.id.mixDataTargetTotal);
		TextView realText = (TextView)findViewById(R.id.mixDataRealTotal);
		realText.setText("0.0");
		
		// Gram mode shows the whole target as still missing; ml mode shows the density-corrected
		// total with the ml amount in brackets.
		switch(mScaleType) {
		case AppConfig.enScaleTypeG: 		// dot
			targetText.setText(String.format("%.1f", mTotalAmount));
			realText.setText(String.format("%.2f", -1.0 * mTotalAmount));
			break;
		case AppConfig.enScaleTypeMl: 	// ml
			targetText.setText(String.format("%.1f", mTotalMlAmount) + "\n(" + String.format("%.1f", mTotalAmount) + "ml)");
			break;
		}
		
		setSelectedCell(createdCell);

	}
	
	/**
	 * Computes each colour's target from mTotalAmount and its ratio, stores it in mTargetVal, and
	 * builds one row per colour showing the whole target as missing, then selects the first row.
	 * In ml mode, a second pass replaces the targets with density-corrected values and sets
	 * mTotalMlAmount.
	 */
	private void refreshTable() {
		ImageView leftButton = (ImageView)findViewById(R.id.leftButton);
		ImageView rightButton = (ImageView)findViewById(R.id.rightButton);
		leftButton.setVisibility(View.INVISIBLE);
		rightButton.setVisibility(View.INVISIBLE);
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.mixDataTable);
		ll.removeAllViews();
		
		mCellList = new View[mFixList.length];
		View createdCell = null;
		
		int madeListCount = 0;
		
		double calcdTotalAmount = 0.;
		// ml
		double calcdMlTotalAmount = 0.;
		
		
		for(int j = 0 ; j < mFixList.length ; j++) {
			FixedColor f = mFixList[j];
			
			LayoutInflater inflater = getLayoutInflater();
			View v = inflater.inflate(R.layout.mix_list, null);
			TextView colorNoText = (TextView)v.findViewById(R.id.mixTableListColorNo);
			TextView colorNameText = (TextView)v.findViewById(R.id.mixTableListColorName);
			TextView ratioText = (TextView)v.findViewById(R.id.mixTableListRatio);
			TextView amountText = (TextView)v.findViewById(R.id.mixTableListTargetAmount);
			TextView errorText = (TextView)v.findViewById(R.id.mixTableListRealAmount);
			
			AutofitHelper.create(colorNoText);
			AutofitHelper.create(colorNameText);
			
			double ratio = f.mRatioVal;
			double density = f.mDensityVal;
			
			// 量を計算する
			double tamount;
			double tamount2;
			
			switch(mScaleType) {
			case AppConfig.enScaleTypeG: 		// dot
				// The ratio is a percentage. The shown target is rounded to one decimal, while
				// tamount2 keeps full precision for the sum. Example: total 250 and ratio 12.34
				// give 30.85 in the sum and 30.9 as the target.
				tamount = (double)Math.round((mTotalAmount * ratio / 10.0)) / 10.0;
				tamount2 = mTotalAmount * ratio / 100.0;
				break;
			case AppConfig.enScaleTypeMl: 	// ml
				// First estimate of each colour's share divided by its density; the second pass
				// below needs the sum of these in calcdTotalAmount.
				tamount = mTotalAmount * ratio / 100.0 / density;
				tamount2 = tamount;
				break;
			default:
				tamount = 0;
				tamount2 = 0;
				break;
			}
			
			calcdTotalAmount += tamount2;
			
			colorNoText.setText(f.getColorNo());
			colorNameText.setText(f.getName());
			ratioText.setText(String.format("%.2f", ratio));
			switch(mAmountType) {
			case AppConfig.enAmountTypeUse:
				amountText.setText(String.format("%.1f", tamount));
				errorText.setText(String.format("%.2f", -1.0 * tamount));
				break;
			case AppConfig.enAmountTypeTotal:
				amountText.setText(String.format("%.1f", calcdTotalAmount));
				errorText.setText(String.format("%.2f", -1.0 * calcdTotalAmount));
				break;
			default:
				break;
			}
			
			// mErrorVal is reset because no weight has been taken yet.
			f.mTargetVal = tamount;
			
			f.mErrorVal = 0.0;
			
			v.setTag(f);
			ll.addView(v);
			mCellList[madeListCount] = v;
			madeListCount++;
			
			// The first row built is the one selected.
			if(createdCell == null) {
				createdCell = v;
			}
		}
		
		// ミリリットルの場合の補正を行う
		// ここでテーブルをもう一周する必要がある
		if(mScaleType == AppConfig.enScaleTypeMl) {
			for(int i = 0 ; i < mFixList.length ; i++) {
				// Each row is found again by its tag. Shares are scaled so their sum matches
				// mTotalAmount, then multiplied by density. Example: total 100, ratios 50 and 50,
				// densities 1.0 and 2.0 give first estimates 50 and 25 (sum 75), then
				// 50×100×1.0/75 and 25×100×2.0/75, both 66.7, so mTotalMlAmount becomes 133.4.
				FixedColor f = mFixList[i];
				View v = ll.findViewWithTag(f);
				TextView amountText = (TextView)v.findViewById(R.id.mixTableListTargetAmount);
				TextView errorText = (TextView)v.findViewById(R.id.mixTableListRealAmount);
				
				// ミリリットルに変換したものの、小数第一位までにしないと正しい値とならない
				double dAmount = Math.round((f.mTargetVal * mTotalAmount * f.mDensityVal / calcdTotalAmount) * 10.0) / 10.0;
				
				calcdMlTotalAmount += dAmount;
				
				switch(mAmountType) {
				case AppConfig.enAmountTypeUse:
					amountText.setText(String.format("%.1f", dAmount));
					errorText.setText(String.format("%.2f", -1.0 * dAmount));
					break;
				case AppConfig.enAmountTypeTotal:
					amountText.setText(String.format("%.1f", calcdMlTotalAmount));
					errorText.setText(String.format("%.2f", -1.0 * calcdMlTotalAmount));
					break;
				default:
					break;
				}
				
				f.mTargetVal = dAmount;
			}
		}
		

		TextView targetText = (TextView)findViewById(R.id.mixDataTargetTotal);
		TextView realText = (TextView)findViewById(R.id.mixDataRealTotal);
		realText.setText("0.0");
		
		switch(mScaleType) {
		case AppConfig.enScaleTypeG: 		// dot
			targetText.setText(String.format("%.1f", mTotalAmount));
			break;
		case AppConfig.enScaleTypeMl: 	// ml
			targetText.setText(String.format("%.1f", calcdMlTotalAmount) + "\n(" + String.format("%.1f", mTotalAmount) + "ml)");
			// In ml mode, onSchedule compares the real total against this sum.
			mTotalMlAmount = calcdMlTotalAmount;
			break;
		}
		
		setSelectedCell(createdCell);
		
	}
	
	
	/**
	 * Rebuilds every row: the row equal to v gets the active layout and the others the plain
	 * layout, copying the shown amount and error texts across. Each new view takes its old view's
	 * place in the table and in mCellList. Passing null or a view not in mCellList leaves no row
	 * selected. For a selected row, it also fills the enlarged display and picks mNowTable from
	 * the row's target.
	 */
	private void setSelectedCell(View v) {
		LinearLayout ll = (LinearLayout)findViewById(R.id.mixDataTable);

		mSelectedIndex = -1;		// 範囲外の値を設定する
		
		for(int i = 0 ; i < mCellList.length ; i++) {
			View targetCell = mCellList[i];
			// View equality is identity, so v must be the current entry in mCellList.
			if(targetCell.equals(v)) {
				
				LayoutInflater inflater = getLayoutInflater();
				View cell = inflater.inflate(R.layout.mix_list_active, null);
				TextView selAmountText = (TextView)v.findViewById(R.id.mixTableListTargetAmount);
				TextView selErrorText = (TextView)v.findViewById(R.id.mixTableListRealAmount);

				TextView colorNoText = (TextView)cell.findViewById(R.id.mixTableListColorNo);
				TextView colorNameText = (TextView)cell.findViewById(R.id.mixTableListColorName);
				TextView ratioText = (TextView)cell.findViewById(R.id.mixTableListRatio);
				TextView amountText = (TextView)cell.findViewById(R.id.mixTableListTargetAmount);
				TextView errorText = (TextView)cell.findViewById(R.id.mixTableListRealAmount);
				
				AutofitHelper.create(colorNoText);
				AutofitHelper.create(colorNameText);
				
				FixedColor f = (FixedColor)v.getTag();
				double ratio = f.mRatioVal;
				
				colorNoText.setText(f.getColorNo());
				colorNameText.setText(f.getName());
				ratioText.setText(String.format("%.2f", ratio));
				amountText.setText(selAmountText.getText());
				errorText.setText(selErrorText.getText());
				
				cell.setTag(f);
				
				ll.removeViewAt(i);
				ll.addView(cell,i);
				mCellList[i] = cell;
				
				mSelectedIndex = i;
			}
			else {
				LayoutInflater inflater = getLayoutInflater();
				View cell = inflater.inflate(R.layout.mix_list, null);
				TextView selAmountText = (TextView)targetCell.findViewById(R.id.mixTableListTargetAmount);
				TextView selErrorText = (TextView)targetCell.findViewById(R.id.mixTableListRealAmount);
				
				
				TextView colorNoText = (TextView)cell.findViewById(R.id.mixTableListColorNo);
				TextView colorNameText = (TextView)cell.findViewById(R.id.mixTableListColorName);
				TextView ratioText = (TextView)cell.findViewById(R.id.mixTableListRatio);
				TextView amountText = (TextView)cell.findViewById(R.id.mixTableListTargetAmount);
				TextView errorText = (TextView)cell.findViewById(R.id.mixTableListRealAmount);
				
				AutofitHelper.create(colorNoText);
				AutofitHelper.create(colorNameText);
				
				FixedColor f = (FixedColor)targetCell.getTag();
				double ratio = f.mRatioVal;
				
				colorNoText.setText(f.getColorNo());
				colorNameText.setText(f.getName());
				ratioText.setText(String.format("%.2f", ratio));
				amountText.setText(selAmountText.getText());
				errorText.setText(selErrorText.getText());
				
				cell.setTag(f);
				
				ll.removeViewAt(i);
				ll.addView(cell,i);
				mCellList[i] = cell;
			}
		}
		
		if(mSelectedIndex >= 0) {
			FixedColor f = mFixList[mSelectedIndex];
			
			TextView colorNoText = (TextView)findViewById(R.id.bigShowTitle);
			colorNoText.setText(f.getColorNo() + "\n" + f.getName());
			
			TextView textText = (TextView)mCellList[mSelectedIndex].findViewById(R.id.mixTableListRealAmount);
			String amountText = textText.getText().toString();
			
			mBigShowTextView.setText(amountText);
			
			double targetAmount = f.mTargetVal;
			// The first bound above the target wins. Example: a target of 8.0 is not below 3 but
			// is below 11, so row 1 is used; a NaN target matches no bound and keeps the previous
			// table.
			for(int i = 0 ; i < mOuterTableList.length ; i++) {
				if(targetAmount < mOuterTableList[i]) {
					mNowTable = mInnerTableList[i];
					break;
				}
			}
		}
		else {
			// 選択されている物を持たない場合、stopせざるを得ない
			if(mPlayer1 != null) {
				// Once these are null, adjustBeepPercent returns early until onResume creates new
				// players.
				mPlayer1.stop();
				mPlayer1 = null;
			}
			if(mPlayer2 != null) {
				mPlayer2.stop();
				mPlayer2 = null;
			}
			if(mPlayer3 != null) {
				mPlayer3.stop();
				mPlayer3 = null;
			}
			if(mPlayer4 != null) {
				mPlayer4.stop();
				mPlayer4 = null;
			}
		}
		
	}
	
	/**
	 * Toggles the enlarged display of the selected row.
	 */
	public void clickTable(View v) {
		View targetView = findViewById(R.id.dialog_bigshow_area);
		
		if(targetView.isShown()) {
			targetView.setVisibility(View.GONE);
		}
		else {
			targetView.setVisibility(View.VISIBLE);
		}
	}
	
	// ランプを動かす
	private void adjustMeterPercent(double bar, double total) {
		// Sets the bar's height to the share bar/total of the usable frame height, clamped, then
		// updates the sound. Example at 480 dpi with a 600 px frame: halfPadding 3, padding 12,
		// inner 72, usable 516; bar 2.5 of total 5.0 gives 258, plus 6, so 264 px.
		double dpi = getResources().getDisplayMetrics().densityDpi;
		
		int height = mMeterHeight = findViewById(R.id.bigShowBarFrame).getHeight();
		int fullHeight = height;
		
		int halfPadding = (int)(dpi / 160);
		int padding = halfPadding * 4;
		int innerDefaultHeight = halfPadding * 24;
		
		int meterHeight = fullHeight - padding - innerDefaultHeight;
		
		// あとは印字されている値の差分でpx値を動かす
		int newMeterHeight = (int)(bar / total * meterHeight);
		
		// The cap is fullHeight minus padding, so an overshoot can grow the bar past the usable
		// span up to the frame edge. A zero total gives infinity, which casts to Integer.MAX_VALUE
		// and is capped; 0/0 gives NaN, which casts to 0.
		if(newMeterHeight >= fullHeight - padding) {
			newMeterHeight = fullHeight - padding;
		}
		else {
			if(newMeterHeight < 0) {
				newMeterHeight = 0;
			}
		}
		
		// Two half-paddings are always added, so the bar's minimum height is 2 × halfPadding.
		newMeterHeight += (halfPadding * 2);
		View iv = this.findViewById(R.id.bigShowBar);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
		// New LayoutParams keep the old width and pin the bar to the bottom, so it grows upward.
		params = new RelativeLayout.LayoutParams(params.width, newMeterHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		iv.setLayoutParams(params);
		
		adjustBeepPercent(bar, total);
		
	}
	
	/**
	 * With remaining = total - bar, the first threshold in mNowTable above remaining selects the
	 * sound: index 1 plays mPlayer4, 2 mPlayer3, 3 mPlayer2, 4 mPlayer1, and any other index
	 * pauses all. The others are paused only when the chosen player is not already playing.
	 * Example with row 1 and target 5.0: measured 3.5 leaves 1.5, index 3, mPlayer2; 4.8 leaves
	 * 0.2, index 1, mPlayer4; 5.2 leaves -0.2, index 0, silence.
	 */
	private void adjustBeepPercent(double bar, double total) {
		if(mPlayer1 == null || mPlayer2 == null || mPlayer3 == null || mPlayer4 == null) return;
		if(mNowTable == null) return;
		
		for(int i = 0 ; i < mNowTable.length ; i++) {
			if(total - bar < mNowTable[i]) {
				if(i == 1) {		// over.wav
					if(!mPlayer4.isPlaying()) {
						if(mPlayer1.isPlaying()) {
							mPlayer1.pause();
						}
						if(mPlayer2.isPlaying()) {
							mPlayer2.pause();
						}
						if(mPlayer3.isPlaying()) {
							mPlayer3.pause();
						}
						mPlayer4.start();
					}					
				}
				else if(i == 3) {	// lack.wav
					if(!mPlayer2.isPlaying()) {
						if(mPlayer1.isPlaying()) {
							mPlayer1.pause();
						}
						if(mPlayer3.isPlaying()) {
							mPlayer3.pause();
						}
						if(mPlayer4.isPlaying()) {
							mPlayer4.pause();
						}
						mPlayer2.start();
					}
				}
				else if(i == 2) {	// ok.wav
					if(!mPlayer3.isPlaying()) {
						if(mPlayer1.isPlaying()) {
							mPlayer1.pause();
						}
						if(mPlayer2.isPlaying()) {
							mPlayer2.pause();
						}
						if(mPlayer4.isPlaying()) {
							mPlayer4.pause();
						}
						mPlayer3.start();
					}
				}
				else if(i == 4) {	// add.wav
					if(!mPlayer1.isPlaying()) {
						if(mPlayer2.isPlaying()) {
							mPlayer2.pause();
						}
						if(mPlayer3.isPlaying()) {
							mPlayer3.pause();
						}
						if(mPlayer4.isPlaying()) {
							mPlayer4.pause();
						}
						mPlayer1.start();
					}
				}
				else {				// それ以外は全部消す
					if(mPlayer1.isPlaying()) {
						mPlayer1.pause();
					}
					if(mPlayer2.isPlaying()) {
						mPlayer2.pause();
					}
					if(mPlayer3.isPlaying()) {
						mPlayer3.pause();
					}
					if(mPlayer4.isPlaying()) {
						mPlayer4.pause();
					}
				}
				break;
			}
		}
		
	}
	
	// いっぺんに受信したバイト配列を処理
	private void onWholeResponse(byte[] bytes) {
		// Runs for each chunk posted by RealTimeThread and chooses a branch from the chunk's start
		// only: S05, T00 or A00, or a first byte of 0x06 or 0x15. Anything else is ignored.
		String str = "";
		try {
			str = new String(bytes, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Moves to STATE_SCHEDULE, after which the reader waits for more than 13 characters per
		// chunk.
		if(str.indexOf("S05") == 0) {
			
			onFutai();
			mNowState = STATE_SCHEDULE;
			
		}
		else if(str.indexOf("T00") == 0) {
			
			onSchedule(bytes);
			
		}
		else if(str.indexOf("A00") == 0) {
			
			onFinish(bytes);
			
		}
		else if(bytes[0] == 0x06) {
			// Acceptance of the connection check: sends the next four-byte command, marks the
			// scale as answering so the 10-second timer stays silent, and moves to
			// STATE_WAIT_FUTAI.
			closeProgressDialog();
			byte[] command = {0x4f, 0x31, 0x0d, 0x0a};
			mRealTimeThread.write(command);
			mScaleLiving = true;
			
			mNowConnected = true;
			
			mNowState = STATE_WAIT_FUTAI;
			
		}
		else if(bytes[0] == 0x15) {
			// Rejection: mScaleLiving is still set, so the timer does not add a second alert.
			closeProgressDialog();
			mScaleLiving = true;
			showScaleAlert(getString(R.string.response_of_the_scale_was_NG));
		}
		
	}
	
	
	// BTが接続できているかチェックする
	private void checkBluetooth() {
		// Sends a five-byte query and arms the response timer; the reply arrives in
		// onWholeResponse.
		byte[] command = {0x50, 0x30, 0x30, 0x0d, 0x0a};
		mRealTimeThread.write(command);
		try {
			timerDelay();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	// タイマーを起動する(止まった時はscaleLivingで)
	public void timerDelay() throws InterruptedException{
		// The task runs once, ten seconds later, on the Timer's own thread. Each call replaces
		// mScaleTimer, and onDestroy cancels whichever timer it holds.
		ScaleLivingTask task = new ScaleLivingTask();
		mScaleTimer = new Timer("遅延タイマー");
		mScaleTimer.schedule(task, TimeUnit.SECONDS.toMillis(10));
	}
	
	private void onFutai() {
		// Hides the instruction text.
		findViewById(R.id.dialog_text_description_area).setVisibility(View.GONE);
		// With every colour finished no row is selected, and readings stay ignored.
		mNowFinishedFlag = mSelectedIndex < 0;
	}
	
	
	
	// 量を取得する
	private void onSchedule(byte[] bytes) {
		
		// プログレスを消す
		closeProgressDialog();
		
		// Readings are ignored while finished, after the progress dialog has been closed. The flag
		// is kept in step with mSelectedIndex by onFutai, clickMixRecalcButton and onFinish, so
		// the index used below is valid.
		if(mNowFinishedFlag) {
			return;
		}
		
		String str = new String(bytes);
		// Characters 4 to 12 hold the reading, so shorter replies are skipped. A parse failure
		// shows a message and leaves the row unchanged.
		if(str.length() >= 13) {
			
			double dAmount = 0.0;
			
			try {
				dAmount = Double.parseDouble(str.substring(4, 13));
				mRealTotalAmount = dAmount;
			} catch (Exception e) {
				e.printStackTrace();
				showMessage(getString(R.string.unable_to_get_the_weight), false);
				return;
			}
			
			FixedColor f = mFixList[mSelectedIndex];
			
			// The row's amount is the rise since mRealPrevAmount plus what it held before.
			// Example: if the previous row ended at 30.9, a reading of 35.0 credits 4.1 to a row
			// whose mFixedRealVal is 0.
			f.mRealVal = dAmount - mRealPrevAmount + f.mFixedRealVal;
			
			double errAmount = f.mRealVal - f.mTargetVal;
			
			TextView errorText = (TextView)mCellList[mSelectedIndex].findViewById(R.id.mixTableListRealAmount);
			errorText.setText(String.format("%.2f", errAmount));
			
			
			mBigShowTextView.setText(String.format("%.2f", errAmount));
			// The meter shows measured against target and also drives the sounds.
			adjustMeterPercent(f.mRealVal, f.mTargetVal);

			// 合計値も更新する
			TextView totalText = (TextView)findViewById(R.id.mixDataRealTotal);
			
			double calcdTotalAmount = 0.;
			
			switch(mScaleType) {
			case AppConfig.enScaleTypeG: 		// dot
				calcdTotalAmount = mTotalAmount;
				break;
			case AppConfig.enScaleTypeMl: 	// ml
				calcdTotalAmount = mTotalMlAmount;
				break;
			}
			
			// Shows the absolute reading minus the whole target (mTotalAmount in gram mode,
			// mTotalMlAmount in ml mode), which is zero when the reading equals that total.
			totalText.setText(String.format("%.2f", mRealTotalAmount - calcdTotalAmount));
		
		}
		
		
	}
	
	// スクロールが完了したものとして処理を行う
	private void onFinish(byte[] bytes) {
		// Applies the final reading, moves the baseline so the next row starts from zero, and
		// selects the next row. After the last row no row is selected, and further readings are
		// ignored.
		if(mNowFinishedFlag) return;
		
		onSchedule(bytes);
		
		mRealPrevAmount = mRealTotalAmount;
		
		FixedColor f = mFixList[mSelectedIndex];
		// mFixedRealVal accumulates the row's amount, and onSchedule adds it to later readings for
		// the same row, such as after a recalculation selects it again.
		f.mFixedRealVal += f.mRealVal;
		
		if(mSelectedIndex + 1 < mCellList.length) {
			mSelectedIndex = mSelectedIndex + 1;
			View cell = mCellList[mSelectedIndex];
			setSelectedCell(cell);
		}
		else {
			setSelectedCell(null);
			mNowFinishedFlag = true;
		}
	}
	
	public void clickLeftButton(View v) {
	}
	
	public void clickRightButton(View v) {
	}
	
	/**
	 * Runs on the Timer's thread ten seconds after checkBluetooth. If no 0x06 or 0x15 reply has
	 * set mScaleLiving, it posts the not-responding alert through mHandler.
	 */
	class ScaleLivingTask extends TimerTask {
		public void run() {
			if(!mScaleLiving) {
				closeProgressDialog();
				mHandler.post(new Runnable() {
					
					public void run() {
						showScaleAlert(getString(R.string.the_scale_is_not_responded));
					}
				});
			}
		}
	}
	
	/**
	 * Opens the RFCOMM socket off the main thread and posts the outcome through mHandler.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mDevice;

		public ConnectThread(BluetoothDevice device) {
			// ソケットを取得する
			BluetoothSocket tmp = null;
			mDevice = device;
			
			// SPPのUUIDでソケットを作成
			try {
				// If creation throws, tmp stays null and so does mmSocket.
				tmp = device.createRfcommSocketToServiceRecord(UUID.fromString(mSPPuuid));
			} catch (IOException e) {
				e.printStackTrace();
			}
			mmSocket = tmp;
		}
		
		public void run() {
			// Discovery is cancelled before connecting because a running discovery slows the
			// connection.
			mBtAdapter.cancelDiscovery();
			// 端末とソケット接続します
			// 接続が成功、もしくは例外が出力されるまでブロッキングします
			try {
				mmSocket.connect();
			} catch (IOException connectException) {
				try {
					mmSocket.close();
				} catch (IOException closeException) {
					closeException.printStackTrace();
				}
				mHandler.post(new Runnable() {
					public void run() {
						showScaleAlert(getString(R.string.failed_to_connect_socket));
					}
				});
				return;
			}
			
			// mSocket is written on this thread and then read by the posted didConnectDevice.
			mSocket = mmSocket;
			
			// 通信を処理するスレッドの開始などを行うメソッド
			mHandler.post(new Runnable() {
				public void run() {
					didConnectDevice(mSocket);
				}
			});
		}
		
		
		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Owns the connected socket's streams: run collects replies and posts them, write sends
	 * commands from the activity's methods, and cancel closes the socket.
	 */
	private class RealTimeThread extends Thread {
		private final BluetoothSocket mmSocket;
		
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		
		public RealTimeThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}
		
		/**
		 * Loops until a read fails or the stream ends. Each pass gathers bytes into baos until the
		 * length rule for mNowState is met, then posts a copy to onWholeResponse.
		 */
		public void run() {
			int bytes;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			String str;
			
			while(true) {	
				// Three passes in four go straight back to the top without reading; only every
				// fourth pass reaches the socket.
				mMabikiCount++;
				if(mMabikiCount % 4L != 0){
					continue; // 次のループへ処理をスキップ
				}
				else {
					mMabikiCount = 0;
				}
				
				// バッファーを再利用する
				baos.reset();
				
				while(true) {
					byte[] buffer = new byte[256];
					
					try {
						// Blocks until data arrives; closing the socket from another thread makes
						// it throw and ends this thread.
						bytes = mmInStream.read(buffer);
					} catch (IOException e) {
						e.printStackTrace();
						bytes = 0;
						cancel();
						// ソケットが閉じられたので受信を終える
						return;
					}
					
					
					// End of stream means the scale closed the connection, so receiving ends as
					// for a read error.
					if(bytes == -1) {
						cancel();
						return;
					}
					else {
						
						baos.write(buffer, 0, bytes);
						
						try {
							str = baos.toString("US-ASCII");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
							str = "";
						}
						
						// 最低限データが取れたかどうかを判定する
						if( 
								( mNowState == STATE_WAIT_ANSWER && str.length() > 0 )
								|| ( mNowState == STATE_WAIT_FUTAI && str.length() > 2 )
								|| str.length() > 13
								) {
							// A chunk is complete at the first character while in
							// STATE_WAIT_ANSWER, at three characters in STATE_WAIT_FUTAI, and at
							// fourteen characters in any state.
							break;
						}
						else {
							continue;
						}
						
					}	
					
				}
				
				// toByteArray returns a new array, so resetting baos below leaves the posted bytes
				// intact.
				final byte[] byteArray = baos.toByteArray();				// 全体の配列を取得
				
				
				try {
					str = new String(byteArray, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					cancel();
				}
				
				baos.reset();
				
				mHandler.post(new Runnable() {
					public void run() {
						onWholeResponse(byteArray);
					}
				});

			}
		}
		
		/**
		 * Write errors are only logged.
		 */
		public void write(byte[] bytes) {
			try {
				mmOutStream.write(bytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
