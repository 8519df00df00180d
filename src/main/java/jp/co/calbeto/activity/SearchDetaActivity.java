/*
 * Runs a color search screen. On creation it loads the paint type list from the web API, and only
 * after that succeeds does it load the maker list, filling two spinners whose first entry is a
 * placeholder. Values saved in preferences preselect the spinners and refill the color code field.
 * A search reads the spinner positions, saves the choices back to preferences, wraps the color
 * code in wildcards according to the match mode, calls the color list API and, on an OK reply,
 * opens the result list with the parsed colors. Network replies arrive in listeners and reach the
 * UI through postHandler.
 */
package jp.co.calbeto.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import jp.co.calbeto.R;
import jp.co.calbeto.app.WebApi;
import jp.co.calbeto.model.ColorInfo;
import jp.co.calbeto.model.Maker;
import jp.co.calbeto.model.PaintType;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchDetaActivity extends AppBaseActivity {

	/**
	 * Match modes for the color code; searchAction turns each one into a wildcard pattern.
	 */
	private static final int enMatchTypeFront = 0;
	private static final int enMatchTypeAll   = 1;
	private static final int enMatchTypePart  = 2;

	private Spinner mTypeSpinner;
	private ArrayAdapter<CharSequence> mTypeAdapter;
	private ArrayAdapter<String> mTypeAdapter2;

	private Spinner mMakerSpinner;
	private ArrayAdapter<CharSequence> mMakerAdapter;
	private ArrayAdapter<String> mMakerAdapter2;

	private EditText mColorCodeField;
	private ImageView mMatchFrontView;
	private ImageView mMatchAllView;
	private ImageView mMatchPartView;

	/**
	 * Makers parsed from the server reply; mMakerNameList holds the same names shifted by one,
	 * with a placeholder at index 0.
	 */
	private Maker[] mMakerList;
	private String[] mMakerNameList;

	/**
	 * Current match mode, one of the three constants above; only the three click handlers change
	 * it.
	 */
	private int mMatchType;

	/**
	 * Selected paint type as an index into mPaintTypeList, which is the spinner position minus
	 * one, so -1 means the placeholder is selected.
	 */
	private int mPaintTypeIndex;
	private PaintType[] mPaintTypeList;
	private String[] mPaintTypeNameList;

	/**
	 * Selected maker index with the same offset as mPaintTypeIndex; -1 means no maker filter.
	 */
	private int mMakerIndex;

	private SharedPreferences mSharedPref;
	/**
	 * Saved choices used to preselect the spinners once their lists load; each update method then
	 * sets its value to null, so the preselection runs only once.
	 */
	private String mDefaultPaintType;
	private String mDefaultMaker;

	public SearchDetaActivity() {	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_deta);

		ImageView imgview;
		
		imgview = (ImageView) findViewById(R.id.searchbtn);
		imgview.setImageDrawable(null);
		imgview.destroyDrawingCache();
		imgview.setImageResource(R.drawable.btn_search);
		imgview = (ImageView) findViewById(R.id.clearbtn);
		imgview.setImageDrawable(null);
		imgview.destroyDrawingCache();
		imgview.setImageResource(R.drawable.btn_clear);
		
		// Until the server lists arrive, both spinners show the fixed resource arrays.
		mTypeSpinner = (Spinner)findViewById(R.id.search_type_spinner);
		mTypeAdapter =  ArrayAdapter.createFromResource(this,
						R.array.spinner_values, R.layout.spinner_item);
		mTypeAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
		mTypeSpinner.setAdapter(mTypeAdapter);

		mMakerSpinner = (Spinner)findViewById(R.id.search_maker_spinner);
		mMakerAdapter =  ArrayAdapter.createFromResource(this,
						 R.array.spinner_values2, R.layout.spinner_item);
		mMakerAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
		mMakerSpinner.setAdapter(mMakerAdapter);

		mColorCodeField = (EditText)findViewById(R.id.search_color_code);

		mMatchFrontView = (ImageView)findViewById(R.id.search_type_front);
		mMatchAllView = (ImageView)findViewById(R.id.search_type_all);
		mMatchPartView = (ImageView)findViewById(R.id.search_type_part);
		// Starts in front-match mode and paints the buttons to match it.
		mMatchType = enMatchTypeFront;
		clickMatchFront(mMatchFrontView);

		// There is no selection until the spinners get the server lists.
		mPaintTypeIndex = -1;
		mMakerIndex = -1;

		mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		mDefaultPaintType = mSharedPref.getString("paintType", "");
		mDefaultMaker = mSharedPref.getString("maker", "");

		// The progress dialog stays up across both master requests; the maker request's success
		// path or any failure path closes it.
		showProgressDialog(null, 0);
		getPaintTypeList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restores the color code field from the preference.
		String colorCode = mSharedPref.getString("colorCode", "");
		// onResume also runs right after onCreate, so the last searched code reappears whenever
		// the screen is shown.
		mColorCodeField.setText(colorCode);
	}
	
	public void clickSearch(View v) {
		searchAction();
	}
	
	public void clickClear(View v) {
	
		// Both spinners go back to the placeholder and the mode goes back to front match;
		// preferences keep their stored values until the next search.
		mTypeSpinner.setSelection(0);
		mMakerSpinner.setSelection(0);
		mColorCodeField.setText("");
		clickMatchFront(mMatchFrontView);
	
	}
	
	public void clickNextPage(View v) {
		Intent intent = new Intent(this, SearchDetaActivity.class);
		startActivity(intent);
	}

	@Override
	public void clickNavBack(View v) {

		dismissDialog();
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Runs on the main thread after a successful search. searchAction has already checked that
	 * mPaintTypeIndex is non-negative. The maker extra is left out when no maker is chosen, and
	 * the whole paint type list is sent along with the results.
	 */
	public void moveToResult(ColorInfo[] resultList) {
		PaintType paintType = mPaintTypeList[mPaintTypeIndex];
		Maker maker = null;
		if (mMakerIndex >= 0) {
			maker = mMakerList[mMakerIndex];
		}
		closeProgressDialog();
        Intent intent = new Intent(this, searchResultListActivity.class);
        intent.putExtra("paintType", paintType);
        if (maker != null) {
            intent.putExtra("maker", maker);
        }
        intent.putExtra("paintTypeList", mPaintTypeList);
        intent.putExtra("resultList", resultList);
        startActivity(intent);
	}

	/**
	 * Each of the three match handlers sets mMatchType, shows the chosen button as active and
	 * shows the other two as normal.
	 */
	public void clickMatchFront(View v) {
		mMatchType = enMatchTypeFront;
		mMatchFrontView.setImageResource(R.drawable.btn_front_active);
		mMatchAllView.setImageResource(R.drawable.btn_full_normal);
		mMatchPartView.setImageResource(R.drawable.btn_part_normal);
	}

	public void clickMatchAll(View v) {
		mMatchType = enMatchTypeAll;
		mMatchAllView.setImageResource(R.drawable.btn_full_active);
		mMatchFrontView.setImageResource(R.drawable.btn_front_normal);
		mMatchPartView.setImageResource(R.drawable.btn_part_normal);
	}

	public void clickMatchPart(View v) {
		mMatchType = enMatchTypePart;
		mMatchPartView.setImageResource(R.drawable.btn_part_active);
		mMatchAllView.setImageResource(R.drawable.btn_full_normal);
		mMatchFrontView.setImageResource(R.drawable.btn_front_normal);
	}

	/**
	 * Method to be executed when a positive button on the dialog was pushed.
	 *
	 * @param dlgid id of the dialog kind
	 */
	@Override
	public void onDialogPositiveClick(long dlgid) {
		// A positive answer in the dialog leaves this screen for the main screen.
		clickNavBack(null);
	}

	/**
	 * Runs on the main thread once mPaintTypeList and mPaintTypeNameList are filled. It replaces
	 * the placeholder adapter with the server names and preselects the saved paint type by code.
	 * For example, a stored code that matches mPaintTypeList[2] selects spinner position 3,
	 * because position 0 is the placeholder.
	 */
	private void updatePaintTypeList() {
		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(this, R.layout.spinner_item, mPaintTypeNameList);
		adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
		mTypeSpinner.setAdapter(adapter);
		mTypeAdapter2 = adapter;
		mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
	        public void onItemSelected(AdapterView<?> spinner, View v, int position, long id) {
	            // Position 0 is the placeholder, so it maps to -1.
	            mPaintTypeIndex = spinner.getSelectedItemPosition() - 1;
	        }
	        @Override
	        public void onNothingSelected(AdapterView<?> spinner) {
	    
			}
		});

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
				mTypeSpinner.setSelection(index + 1);
			}
		}
	}
	
	/**
	 * Requests the paint type master and reads the children of the reply's first child node. The
	 * first loop reads status, message and count, and it stops at count, so status and message are
	 * picked up only if they come before count. On OK, the arrays are sized from count and filled
	 * from painttype elements in document order. The UI update and the maker request are posted
	 * together, so getMakerList starts only after the paint type spinner is built.
	 */
	private void getPaintTypeList() {
		WebApi.getPaintTypeMaster(new WebApi.OnResponseListener() {
			@Override
			public void onResponse(WebApi.ResultItem result) {
				if (result.isSuccessful == false) {
					Node xml = result.xml;
					if (xml == null) {
						closeProgressDialog();
						showMessageAtMainThread(getString(R.string.failed_to_paint_type_list));
						return;
					}
					Node node = xml.getFirstChild();
					if (node == null) {
						closeProgressDialog();
						showMessageAtMainThread(getString(R.string.failed_to_paint_type_list));
						return;
					}
					NodeList nodeList = node.getChildNodes();
					
					int count = 0;
					String status = null;
					String message = null;
					
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node childNode = nodeList.item(i);
						if (childNode.getNodeName().equals("status")) {
							status = childNode.getTextContent();
						
						} else if (childNode.getNodeName().equals("message")) {
							message = childNode.getTextContent();
						
						} else if (childNode.getNodeName().equals("count")) {
							count = Integer.parseInt(childNode.getTextContent());
							break;
						}
					}
				
					if (status.equals("OK")) {
						mPaintTypeList = new PaintType[count];
						// The name list has one extra slot: index 0 is the placeholder, so type i
						// sits at name i + 1.
						mPaintTypeNameList = new String[count + 1];
						mPaintTypeNameList[0] = getString(R.string.painttype_default);
						
						int idxList = 0;
						for (int i = 0; i < nodeList.getLength(); i++) {
							Node childNode = nodeList.item(i);
							if (childNode.getNodeName().equals("painttype")) {
								PaintType paintType = new PaintType();
								paintType.setData(childNode);
								mPaintTypeList[idxList] = paintType;
								mPaintTypeNameList[idxList + 1] = paintType.getName();
								idxList++;
							}
						}

						postHandler(new Runnable() {
							@Override
							public void run() {
								updatePaintTypeList();
								getMakerList();
							}
						});

					} else {
						// alertMessage is an inherited field that carries the server message into
						// the posted Runnable.
						alertMessage = message;
						postHandler(new Runnable() {
							@Override
							public void run() {
								closeProgressDialog();
								showMessage(alertMessage);
							}
						});
					}
				}else{
					closeProgressDialog();
					showMessageAtMainThread(getString(R.string.failed_to_paint_type_list));
				}
			}
		});
	}

	/**
	 * Unlike the paint type lookup, the saved maker is matched by display name against
	 * mMakerNameList, which already includes the placeholder. The found index is therefore the
	 * spinner position itself: a name at mMakerNameList[4] selects position 4, which maps to
	 * mMakerList[3].
	 */
	private void updateMakerList() {
		ArrayAdapter<String> adapter =
								new ArrayAdapter<String>(this, R.layout.spinner_item, mMakerNameList);
		adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
		mMakerSpinner.setAdapter(adapter);
		mMakerAdapter2 = adapter;
		mMakerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> spinner, View v, int position, long id) {
				mMakerIndex = spinner.getSelectedItemPosition() - 1;
			}
			@Override
			public void onNothingSelected(AdapterView<?> spinner) {

			}
		});

		if (mDefaultMaker != null) {
			int index = -1;
			for (int i = 0; i < mMakerNameList.length; i++) {
				if (mMakerNameList[i].equals(mDefaultMaker)) {
					index = i;
					break;
				}
			}
			mDefaultMaker = null;
			if (index >= 0) {
				mMakerSpinner.setSelection(index);
			}
		}
	}
	
	/**
	 * Parses the reply the same way as getPaintTypeList but reads maker elements; its success path
	 * is the one that closes the progress dialog opened in onCreate.
	 */
	private void getMakerList() {
		WebApi.getMakerMaster(new WebApi.OnResponseListener() {
			@Override
			public void onResponse(WebApi.ResultItem result) {
				if (result.isSuccessful == false) {
					Node xml = result.xml;
					if (xml == null) {
						closeProgressDialog();
						showMessageAtMainThread(getString(R.string.failed_to_maker_list));
						return;
					}
					Node node = xml.getFirstChild();
					if (node == null) {
						closeProgressDialog();
						showMessageAtMainThread(getString(R.string.failed_to_maker_list));
						return;
					}
					NodeList nodeList = node.getChildNodes();

					int count = 0;
					String status = null;
					String message = null;
						
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node childNode = nodeList.item(i);
						if (childNode.getNodeName().equals("status")) {
							status = childNode.getTextContent();
						
						} else if (childNode.getNodeName().equals("message")) {
							message = childNode.getTextContent();
						} else if (childNode.getNodeName().equals("count")) {
							count = Integer.parseInt(childNode.getTextContent());
							break;	
						}
					}
					
					if (status.equals("OK")) {
						mMakerList = new Maker[count];
						mMakerNameList = new String[count + 1];
						mMakerNameList[0] = getString(R.string.maker_default);
						
						int idxList = 0;
						for (int i = 0; i < nodeList.getLength(); i++) {
							Node childNode = nodeList.item(i);
							if (childNode.getNodeName().equals("maker")) {
								Maker maker = new Maker();
								maker.setData(childNode);
								mMakerList[idxList] = maker;
								mMakerNameList[idxList + 1] = maker.getName();
								idxList++;
							}
						}

						postHandler(new Runnable() {
							@Override
							public void run() {
								updateMakerList();
								closeProgressDialog();
							}
						});
					} else {
						alertMessage = message;
						postHandler(new Runnable() {
							@Override
							public void run() {
								closeProgressDialog();
								showMessage(alertMessage);
							}
						});
					}
				}else {	
					closeProgressDialog();
					showMessageAtMainThread(getString(R.string.failed_to_maker_list));
				}
			}
		});
	}

	/**
	 * Spinner positions are read again here, so the indices match what is on screen. A paint type
	 * is required, a maker is optional and a color code is required. The paint type and maker are
	 * saved before the code check, so they persist even when the search stops because the code is
	 * empty.
	 */
	private void searchAction() {

		mPaintTypeIndex = mTypeSpinner.getSelectedItemPosition() - 1;
		mMakerIndex = mMakerSpinner.getSelectedItemPosition() - 1;
	
		if (mPaintTypeIndex < 0) {
			showMessage(getString(R.string.select_the_paint_type), false);
			return;
		}
		
		final String paintType = mPaintTypeList[mPaintTypeIndex].getCode();
		String maker = null;
		String makerName = "";
		if (mMakerIndex >= 0) {
			Maker select = mMakerList[mMakerIndex];
			maker = select.getCode();
			makerName = select.getName();
		}

		// Stores the paint type and maker.
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString("paintType", paintType);
		editor.putString("maker", makerName);
		editor.apply();

		String colorCode = mColorCodeField.getText().toString();
		if (colorCode.equals("")) {
			showMessage(getString(R.string.failed_because_color_cd), false);
			return;
		}

		// Stores the color code.
		editor.putString("colorCode", colorCode);
		editor.apply();

		// Builds the search pattern: for code A12, front match sends A12*, all match sends A12
		// unchanged and part match sends *A12*.
		switch (mMatchType) {

			case enMatchTypeFront:
				colorCode += "*";
				break;
			case enMatchTypeAll:
				break;
			case enMatchTypePart:
				colorCode = "*" + colorCode + "*";
				break;
		}
		
		showProgressDialog(null, 0);

		WebApi.getColorList(paintType, maker, colorCode, null, new WebApi.OnResponseListener() {
			@Override
			public void onResponse(WebApi.ResultItem result) {
				if (result.isSuccessful == false) {

					final ColorInfo[] resultList;
	
					// Initializes the variables to pick up the data.
					Node xml = result.xml;
					Node node = null;
					NodeList nodeList = null;
					int count = 0;
					String status = null;
					String message = null;

					// The assignment inside the condition sets node for the else branch; a missing
					// document or root child ends the search with an error message.
					if (xml == null || (node = xml.getFirstChild()) == null) {
						closeProgressDialog();
						showMessage(getString(R.string.failed_to_search), false);
						return;

					} else {
						nodeList = node.getChildNodes();

						for (int i = 0; i < nodeList.getLength(); i++) {
							Node childNode = nodeList.item(i);
							if (childNode.getNodeName().equals("status")) {
								status = childNode.getTextContent();
							} else if (childNode.getNodeName().equals("message")) {
								message = childNode.getTextContent();
							} else if (childNode.getNodeName().equals("returned_count")) {
								count = Integer.parseInt(childNode.getTextContent());
								break;
							}
						}
						// More than 100 hits becomes a local status, so the results are not parsed
						// and the user sees a limit message instead.
						if (count > 100) {
							status = "MAX_RESULTS_EXCEED";
						}
					}

					// A reply with no status element before returned_count is treated as a failed
					// search.
					if (status == null) {
						closeProgressDialog();
						showMessage(getString(R.string.failed_to_search), false);

					} else if (status.equals("OK")) {
						// Sized by returned_count and filled from color_cd elements in document
						// order.
						resultList = new ColorInfo[count];

						int idxList = 0;

						for (int i = 0; i < nodeList.getLength(); i++) {
							Node childNode = nodeList.item(i);
							if (childNode.getNodeName().equals("color_cd")) {
								ColorInfo color = new ColorInfo();
								color.setData(childNode);
								resultList[idxList] = color;
								idxList++;
							}
						}

						// moveToResult closes the progress dialog and starts the result screen on
						// the main thread.
						postHandler(new Runnable() {
							@Override
							public void run() {
								moveToResult(resultList);
							}
						});

					} else if (status.equals("MAX_RESULTS_EXCEED")) {
						alertMessage = getString(R.string.more_than_100);
						postHandler(new Runnable() {
							@Override
							public void run() {
								closeProgressDialog();
								showMessage(alertMessage, false);
							}
						});

					} else {
						alertMessage = message;
						postHandler(new Runnable() {
							@Override
							public void run() {
								closeProgressDialog();
								showMessage(alertMessage, false);
							}
						});
					}
				}
			}
		});
	}

}
