/*
 * Lists the colour search results passed in the launching intent and lets the user open a result's
 * detail screen or run a follow-up search for one of its tones. onCreate copies the paint type,
 * the optional maker, the paint type list and the result list out of the intent. ResultAdapter
 * then renders mResultList with one row per ColorInfo, loading each row's image through
 * getImageAction and appending touchable tone rows for COLOR_TYPE_MANY entries. Touching a tone
 * row calls searchAction, which queries WebApi, parses the XML reply and, inside a posted
 * Runnable, swaps in the new list. Tapping a row sends the colour to MixTableDetaActivity.
 */
package jp.co.calbeto.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.calbeto.R;
import jp.co.calbeto.app.AppConfig;
import jp.co.calbeto.app.WebApi;
import jp.co.calbeto.model.ColorInfo;
import jp.co.calbeto.model.Maker;
import jp.co.calbeto.model.PaintType;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class searchResultListActivity extends AppBaseActivity implements View.OnTouchListener {
    private PaintType mPaintType;
    private Maker mMaker;
    private ColorInfo[] mResultList;
    private PaintType[] mPaintTypeList;

    private ListView mListView;
    private ResultAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
		
		
        setContentView(R.layout.search_result_list);
        
        {
            Intent intent = getIntent();

            mPaintType = intent.getParcelableExtra("paintType");

            if (getIntent().hasExtra("maker")) {
                mMaker = intent.getParcelableExtra("maker");
            }

            // Parcelable arrays come back from the intent as Parcelable[], so both lists are
            // copied element by element into typed arrays, and a cast fails if an element is of
            // another class. Both extras are required, because their length is read without a null
            // check.
            Parcelable[] _paintTypeList = intent.getParcelableArrayExtra("paintTypeList");
            {
                mPaintTypeList = new PaintType[_paintTypeList.length];
                for (int i=0; i<_paintTypeList.length; i++) {
                    mPaintTypeList[i] = (PaintType)_paintTypeList[i];
                }
            }

            Parcelable[] _resultList = intent.getParcelableArrayExtra("resultList");
            {
                mResultList = new ColorInfo[_resultList.length];
                for (int i=0; i<_resultList.length; i++) {
                    mResultList[i] = (ColorInfo)_resultList[i];
                }
            }
        }
        ((TextView) findViewById(R.id.resultTitleLabel)).setText(getString(R.string.painttypeTitlePre) + mPaintType.getName());

        mListView = (ListView) findViewById(R.id.resultListTable);
        setAdapters();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
        }

    /**
     * Builds a fresh adapter instead of notifying the old one, so the ListView rereads
     * mResultList, including its new length.
     */
    private void setAdapters() {
        mAdapter = new ResultAdapter();
        mListView.setAdapter(mAdapter);
    }

    /**
     * The row's tag is the ColorInfo set in getView. A non-empty popup text is shown first, with
     * each ASCII or full-width vertical bar turned into a line break. The dialog cannot be
     * cancelled, and the detail screen opens only when OK is pressed. With an empty popup, the
     * detail screen opens directly with the same extras, and the maker is included only when one
     * was given.
     */
    public void clickSearchList(View v) {
    	
        final ColorInfo info = (ColorInfo)v.getTag();

        if (! info.getPopup().equals("")) {
	        AlertDialog dlg = new AlertDialog.Builder(this)
		            .setTitle("")
		            .setCancelable(false)
		            .setMessage(info.getPopup().replace("|", "\n").replace("\uff5c", "\n"))
		            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	                    	
                    	Intent intent = new Intent(searchResultListActivity.this, MixTableDetaActivity.class);
                    	intent.putExtra("colorInfo", info);
                    	intent.putExtra("paintType", mPaintType);
                    	if (mMaker != null) {
                    	    intent.putExtra("maker", mMaker);
                    	}
                    	intent.putExtra("paintTypeList", mPaintTypeList);
                    	startActivity(intent);

		                }
		            }).create();

	        dlg.show();
        } else {
        	Intent intent = new Intent(this, MixTableDetaActivity.class);
        	intent.putExtra("colorInfo", info);
        	intent.putExtra("paintType", mPaintType);
        	if (mMaker != null) {
        	    intent.putExtra("maker", mMaker);
        	}
        	intent.putExtra("paintTypeList", mPaintTypeList);
        	startActivity(intent);    	
        }
    }

    public void clickNextPage(View v) {
        Intent intent = new Intent(this, SearchDetaActivity.class);
        startActivity(intent);
    }

    @Override
    public void clickNavBack(View v) {
        finish();
    }

    /**
     * Each tone row carries its tone code as its tag. A tap searches once, when the finger is
     * lifted. Returning true consumes the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        String toneCode = (String)v.getTag();

        if (event.getAction() == MotionEvent.ACTION_UP) {
            searchAction(toneCode);
        }
        return true;
    }

    /**
     * Runs inside the posted Runnable after a tone search and replaces the displayed list
     * wholesale.
     */
    private void refreshWithResultList(ColorInfo[] resultList) {
        mResultList = resultList;
        setAdapters();
    }
    
    /**
     * Shows a progress dialog, then passes the paint type code, the maker code (null when no maker
     * was given) and the tapped tone code to WebApi.getColorList. The listener below handles the
     * reply.
     */
    private void searchAction(String toneCode) {
        String paintTypeCode = mPaintType.getCode();

        String makerCode = null;
        if (mMaker != null) {
            makerCode = mMaker.getCode();
        }

        showProgressDialog(null, 0);
        WebApi.getColorList(paintTypeCode, makerCode, toneCode, null, new WebApi.OnResponseListener() {
        @Override
            public void onResponse(WebApi.ResultItem r) {

                if (r.isSuccessful) {

                } else {
                    String status = null;
                    String message = null;
                    int returnedCount = 0;

                    if (r.xml == null) {
                        showMessage(getString(R.string.failed_to_search));
                        return;
                    }

                    // Scans the direct children of the reply root for status, message and
                    // returned_count. The scan stops at returned_count, so status and message are
                    // picked up only when they come before it. A non-numeric count makes parseInt
                    // throw.
                    NodeList n = r.xml.getFirstChild().getChildNodes();

                    for (int i=0; i<n.getLength(); i++) {
                        Node node = n.item(i);

                        if (node.getNodeName().equals("status")) {
                            status = node.getTextContent();
                        } else if (node.getNodeName().equals("message")) {
                            message = node.getTextContent();
                        } else if (node.getNodeName().equals("returned_count")) {
                            returnedCount = Integer.parseInt(node.getTextContent());
                            break;
                        }
                    }
                    
                    if (status.equals("OK")) {
                    	
                        // The array is sized from returned_count and filled in document order, one
                        // slot per color_cd child, each parsed by ColorInfo.setData. For example,
                        // a count of 2 with two color_cd children fills slots 0 and 1.
                        final ColorInfo[] resultList = new ColorInfo[returnedCount];
                        int resultIndex = 0;
                        for (int i=0; i<n.getLength(); i++) {
                            Node node = n.item(i);
                            if (node.getNodeName().equals("color_cd")) {
                                ColorInfo info = new ColorInfo();
                                info.setData(node);
                                resultList[resultIndex++] = info;
                                
                            }
                        }
                        	
                        // The progress dialog is closed and the list replaced inside the posted
                        // Runnable. resultList is final so that the Runnable can capture it.
                        postHandler(new Runnable() { public void run() {
                            closeProgressDialog();
                            refreshWithResultList(resultList);
                        } });
                    
                    } else {
                        // The server message is kept in alertMessage so that the posted Runnable
                        // can read it when it runs.
                        alertMessage = message;
	                    postHandler(new Runnable() { public void run() {
		                    closeProgressDialog();
		                    showMessage(alertMessage);
                        } });
                    }
                }
            }
        });
    }

    private void refreshResultTable() {
    }

    /**
     * mImageCache maps head_ plus the colour id to a marker. No entry means no finished fetch, and
     * an empty string means the fetch returned no bitmap. A non-empty value means the bitmap is
     * read from mImageCacheBmp under img_ plus the id. Only the first case starts a
     * WebApi.getImage request, and a row whose earlier fetch failed keeps the null image that
     * getView set.
     */
    private void getImageAction(final String fColorId, final View view) {
        final ImageView iv = (ImageView) view.findViewById(R.id.resultImage);
        if (mImageCache.get("head_" + fColorId) == null) {
	        WebApi.getImage(fColorId, new WebApi.OnResponseListener() { @Override
	            public void onResponse(final WebApi.ResultItem r) {
	                postHandler(new Runnable() { public void run() {
	                    if (r.bitmap != null) {
	                        // A successful fetch stores the bitmap through storeImage and records
	                        // the marker, so later rows for this colour read the cache instead of
	                        // downloading again.
	                        mImageCache.put("head_" + fColorId, "head_" + fColorId);
	                        storeImage(fColorId, r.bitmap);
	                    } else {
	                        mImageCache.put("head_" + fColorId, "");
	                    }
	                    // A row reused for another colour meanwhile keeps that colour's image.
	                    if (((ColorInfo) view.getTag()).getColorId().equals(fColorId)) {
	                        setBitmap(iv, r.bitmap);
	                    }
	                } });
	            }});
        } else if (mImageCache.get("head_" + fColorId).length() >0 ) {
        	iv.setImageBitmap(mImageCacheBmp.get("img_" + fColorId));
        }
    }

    private void setBitmap(ImageView iv, Bitmap bm) {
        iv.setImageBitmap(bm);
        
    }

/**
 * Reads mResultList each time it is called and uses the position as the item id.
 * refreshWithResultList swaps the array and installs a new adapter.
 */
private class ResultAdapter extends BaseAdapter {
    @Override
	public int getCount() {
        return mResultList.length;
    }

    @Override
	public Object getItem(int position) {
        return mResultList[position];
    }

    @Override
	public long getItemId(int position) {
        return position;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {

    	
    	View rowView = null;
    	
        // Rows are recycled, so convertView carries the widgets, tag and tone rows of the item it
        // showed before. The texts, tag, image and tone rows are set again below.
        if (convertView == null) {
            rowView = getLayoutInflater().inflate(R.layout.result_list, null);
        } else {
            rowView = convertView;
        }

        ColorInfo info = (ColorInfo)getItem(position);

        TextView makerText = (TextView) rowView.findViewById(R.id.resultMakerValue); 
        TextView colorNameText = (TextView) rowView.findViewById(R.id.resultColorNameValue); 
        TextView colorCodeText = (TextView) rowView.findViewById(R.id.resultColorCodeValue); 
        TextView hbcText = (TextView) rowView.findViewById(R.id.resultHbcValue); 
        TextView detailText = (TextView) rowView.findViewById(R.id.resultDetail); 

        makerText.setText(info.getMaker());
        colorNameText.setText(info.getColorName());
        colorCodeText.setText(info.getColorCd());
        hbcText.setText(info.getHbc());
        String comment = info.getComm1();
        if (comment != null) {
            detailText.setText(comment.replaceAll("<BR>", " "));
        }

        // clickSearchList and the image callback read this tag to know which colour the row shows.
        rowView.setTag(info);

        ImageView iv = (ImageView)rowView.findViewById(R.id.resultImage);
        // Cleared first so that a recycled row does not keep the previous colour's image while the
        // new one loads.
        iv.setImageBitmap(null);       

        LinearLayout linearLayout= (LinearLayout)rowView.findViewById(R.id.resultUnderSpace);
        // Walks backwards so that removing by index does not shift children not yet visited. Only
        // detailText survives, which drops the tone rows added for the item this view showed
        // before.
        for (int i = (linearLayout.getChildCount()-1); i >= 0; i--) {

            if (!linearLayout.getChildAt(i).equals(detailText)) {	
        		linearLayout.removeViewAt(i);
        	}
        	
        	
        }

        getImageAction(info.getColorId(), rowView);
        // Only COLOR_TYPE_MANY colours get tone rows. Each non-empty tone code becomes an inflated
        // row that is tagged with the code and listens through this activity's onTouch, so lifting
        // a finger on it searches that tone. Null or empty entries are skipped.
        if (info.getType().equals(AppConfig.COLOR_TYPE_MANY)) {
            String[] toneColorCdList = info.getToneColorCdList();
            for (int i=0; i<toneColorCdList.length; i++) {
                
                if (toneColorCdList[i] != null && toneColorCdList[i].length() > 0) {
                    View toneRow = getLayoutInflater().inflate(R.layout.search_result_tone, null);
                    toneRow.setOnTouchListener(searchResultListActivity.this);
                    TextView toneText = (TextView) toneRow.findViewById(R.id.resultDetailTone); 

                    toneText.setText(toneColorCdList[i]);
                    toneRow.setTag(toneColorCdList[i]);
                    linearLayout.addView(toneRow);
                
                }
            }
         }
        
        return rowView;
    }
}

}
