/*
 * Shows the mixing-ratio table for one paint colour, fetched as XML through WebApi, and lets the
 * user page through tables, convert the recipe to another paint line, swap single ingredients for
 * their substitutes and step through related branch colour codes. onResume starts the first fetch:
 * searchAction for tone-based colours, which then goes through refreshWithResultList, or
 * getMixingDataAction directly. The parsed tables are stored in the activity's fields, and then
 * getChangeList, the spinner setup and refreshTable run on the UI thread. refreshTable builds one
 * row view per ingredient into mNowCellList. refreshCellsWithDifLine and clickCellOkikae then
 * rewrite those rows, so a table must be rendered before either of them runs. clickTableList
 * passes whatever table is on screen to the amount-setting screen.
 */
package jp.co.calbeto.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.co.calbeto.R;
import jp.co.calbeto.app.AppConfig;
import jp.co.calbeto.app.WebApi;
import jp.co.calbeto.model.ColorInfo;
import jp.co.calbeto.model.FixedColor;
import jp.co.calbeto.model.Line;
import jp.co.calbeto.model.Maker;
import jp.co.calbeto.model.MaterialColor;
import jp.co.calbeto.model.PaintType;

import me.grantland.widget.AutofitHelper;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MixTableDetaActivity extends AppBaseActivity {

    private int mOkikaeIndex;
    /**
     * Row views built by refreshTable, in the same order as the table it rendered;
     * refreshCellsWithDifLine and clickCellOkikae find rows by index here.
     */
    private View[] mNowCellList;

    /**
     * Colour from the launching intent; whether its type equals COLOR_TYPE_MANY decides everywhere
     * below whether pages are separate tone colour fetches or pages of one fetched table list.
     */
    private ColorInfo mColorInfo;
    /**
     * Paint type from the intent; its code is the default line, used as the first and last spinner
     * entries and as the "no conversion" value of mNowLineCode.
     */
    private PaintType mPaintType;
    private PaintType[] mPaintTypeList;
    /**
     * Optional maker from the intent; only used to narrow the branch search.
     */
    private Maker mMaker;

    /**
     * Tables from the first fetch after a reset, one per page; for tone colours only index 0 is
     * used.
     */
    private MaterialColor[][] mMixingTableList;//混合比
    /**
     * Filled instead of mMixingTableList when a fetch arrives while the base tables already exist,
     * for example after choosing a line that has its own colour id.
     */
    private MaterialColor[][] mDifMixingTableList;//違う原色カラーID用混合比
    /**
     * The table last passed to refreshTable; clickTableList and clickCellOkikae read the
     * ingredients from here.
     */
    private MaterialColor[] mNowMaterialList;

    /**
     * Spinner codes, parallel to mChangeNameList: index 0 is the default "change" prompt, the last
     * entry is the original paint type, and the entries between are target lines.
     */
    private String[] mChangeList;
    private String[] mChangeNameList;

    /**
     * Line code last applied by refreshCellsWithDifLine; null means the recipe's own line.
     * searchAction clears it.
     */
    private String mLastSelectedChangeLine;

    /**
     * Zero-based page shown now and the page count; adjustDirButton and the up/down handlers keep
     * the first within 0..mMaxHorPage-1.
     */
    private int mNowHorPage;
    private int mMaxHorPage;

    private ArrayAdapter<CharSequence> mMixTableAdapter;
    private Spinner mMixTableSpinner;
    private ArrayAdapter<String> mMixTableAdapter2;

    /**
     * True until the first onResume has started a fetch, so returning to this screen does not
     * reload.
     */
    private boolean mIsFirstLoad;
    /**
     * Line code the table is shown in; substitution icons only appear while it equals the paint
     * type code.
     */
    private String mNowLineCode;

    private ColorInfo mToneColorInfo;

    /**
     * Table built by clickCellOkikae while substitutions are active; non-null stops
     * refreshCellsWithDifLine and stops refreshTable from resetting cached ratios.
     */
    private MaterialColor[] mNowMixingTable;

    /**
     * When false, the next spinner change keeps mNowMixingTable instead of dropping it; most
     * actions set it back to true.
     */
    private boolean mNowTableClear;
    /**
     * True while a fetch was started by choosing a line with its own colour id, so tone colours
     * keep their base tables and line list and the reply goes into mDifMixingTableList.
     */
    private boolean mSelectButtonChanged;

    /**
     * Colours sharing the current colour code's prefix, from searchBranchAction, and the position
     * of the current colour among them.
     */
    private ColorInfo[] mBranchList;
    private int mNowBranchIndex;

    /**
     * Code prefix used by the last branch search; adjustColorInfoViews searches again only when a
     * colour code no longer starts with it.
     */
    private String mLastBranchCode;
    /**
     * Id of the colour last shown, used to find its position in the branch search result.
     */
    private String mLastBranchColorId;

    private String[] mPaintTypeNameList;

    private Line[] mLineList;
    private String[] mLineNameList;

    /**
     * Sets the layout, hides every arrow until data says which ones apply, and reads the intent
     * extras. The colorInfo, paintType and paintTypeList extras are needed: the array's length and
     * the type's code are read without checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mix_table_deta);

        findViewById(R.id.navigation_button_right).setVisibility(View.VISIBLE);

        ImageView leftButton = (ImageView) findViewById(R.id.leftButton);
        ImageView rightButton = (ImageView) findViewById(R.id.rightButton);
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        ImageView mixLeft = (ImageView) findViewById(R.id.mixButtonLeft);
        ImageView mixRight = (ImageView) findViewById(R.id.mixButtonRight);
        mixLeft.setVisibility(View.INVISIBLE);
        mixRight.setVisibility(View.INVISIBLE);

        ImageView mixUp = (ImageView) findViewById(R.id.mixButtonUp);
        ImageView mixDown = (ImageView) findViewById(R.id.mixButtonDown);
        mixUp.setVisibility(View.INVISIBLE);
        mixDown.setVisibility(View.INVISIBLE);

        // Reset paging, branch and substitution state; the same values are restored by
        // clearForBranchChange.
        mNowHorPage = 0;
        mMaxHorPage = 0;
        mIsFirstLoad = true;

        mNowBranchIndex = 0;
        mLastBranchCode = "";
        mLastBranchColorId = "";

        mLineList = null;

        mOkikaeIndex = -1;
        mNowTableClear = true;

        mSelectButtonChanged = false;

        mColorInfo = getIntent().getParcelableExtra("colorInfo");
        mPaintType = getIntent().getParcelableExtra("paintType");

        if (getIntent().hasExtra("maker"))
            mMaker = getIntent().getParcelableExtra("maker");

        //ペイントタイプのリスト
        Parcelable[] paintTypeArray = getIntent().getParcelableArrayExtra("paintTypeList");
        // Each parcelable in the array is cast to PaintType, so the extra must hold only PaintType
        // objects.
        mPaintTypeList = new PaintType[paintTypeArray.length];

        mPaintTypeNameList = new String[mPaintTypeList.length];

        for (int i = 0; i < paintTypeArray.length; i++) {
            mPaintTypeList[i] = (PaintType) paintTypeArray[i];
            mPaintTypeNameList[i] = mPaintTypeList[i].getName();
        }

        //ペイントタイプの変更用リスト
        mChangeList = new String[1];
        mChangeNameList = new String[1];

        mChangeList[0] = mPaintType.getCode();
        mChangeNameList[0] = getString(R.string.paintChange);

        mNowLineCode = mPaintType.getCode();

        mMixTableSpinner = (Spinner) findViewById(R.id.mix_table_spinner);

    }

    /**
     * Starts loading only on the first resume; later resumes, such as returning from the amount
     * screen, keep the tables and the selection as they are.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mIsFirstLoad) {

            // Tone colours are fetched in two steps: searchAction loads the colour record of the
            // first OK tone id, and refreshWithResultList then fetches its mixing data.
            if (mColorInfo.getType().equals(AppConfig.COLOR_TYPE_MANY)) {

                adjustColorInfoViews(mColorInfo);
                String[] list = mColorInfo.getOkToneColorIdList();

                // This return skips the flag reset below, so the next resume tries to load again.
                if (mColorInfo.getToneColorIdMax() <= 0) {
                    showMessage("データがありません。");
                    return;
                }

                searchAction(list[0]);
            } else {
                System.out.println("色情報" + mColorInfo);

                adjustColorInfoViews(mColorInfo);
                // Other colours fetch their mixing data straight from their own colour id.
                getMixingDataAction(mColorInfo.getColorId());
            }
        }

        mIsFirstLoad = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Confirming a dialog closes this screen.
     */
    @Override
    public void onDialogPositiveClick(long type) {
        clickNavBack(null);
    }

    /**
     * Fills the header fields and the detail dialog from a colour record, and starts a branch
     * search when the colour code falls outside the current prefix. For example, with prefix
     * "AB12" the code "AB12-3" gives indexOf 0 and no search, while "XY7-1" searches again.
     */
    private void adjustColorInfoViews(ColorInfo ci) {
        TextView mixMakerValue = (TextView) findViewById(R.id.mixMakerValue);
        TextView mixColorCodeValue = (TextView) findViewById(R.id.mixColorCodeValue);
        TextView mixColorNameValue = (TextView) findViewById(R.id.mixColorNameValue);
        TextView mixHbcValue = (TextView) findViewById(R.id.mixHbcValue);
        TextView mixCommentValue = (TextView) findViewById(R.id.mixCommentValue);

        mixMakerValue.setText(ci.getMaker());
        mixColorCodeValue.setText(ci.getColorCd());

        // Stored before the branch search so its callback can find this colour's position in the
        // result.
        mLastBranchColorId = ci.getColorId();

        if (mLastBranchCode.length() <= 0 || ci.getColorCd().indexOf(mLastBranchCode) != 0) {
            searchBranchAction(ci.getColorCd());
        }
        mixColorNameValue.setText(ci.getColorName());
        mixHbcValue.setText(ci.getHbc());
        String tmp1 = ci.getComm1();
        String tmp2 = ci.getComm2();

        //メーカーコメントの整形
        String rsts[] = ci.getCoatCommList();
        StringBuffer coatComment = new StringBuffer();
        for (int i = 0; i < rsts.length; i++) {
            if (rsts[i].length() > 0)
                coatComment.append(rsts[i].replaceAll("<BR>", "\n") + "\n");

        }


        // An empty first comment becomes a single space; the trimmed check below treats it as
        // empty, but the last branch still adds it ahead of the coat comments.
        String tmpBud1 = tmp1.replaceAll("<BR>", " ");
        if (tmpBud1.length() < 1) tmpBud1 = " ";
        String tmpBud2 = tmp2.replaceAll("<BR>", " ");
        String tmpBud2_tmp = tmp2.replaceAll("<BR>", "\n");

        String comment1 = tmpBud1;
        String comment2 = tmpBud2;

        // The header gets both comments on one trimmed line; for example "A<BR>B" and "C" give "A
        // B C".
        if (tmpBud2_tmp.length() > 0) comment1 += " " + comment2;

        comment1 = comment1.trim();

        mixCommentValue.setText(comment1);

        String comment = new String("");

        // The detail dialog gets the multi-line form: first comment, second comment, then the coat
        // comments, leaving out whichever of the first two is empty.
        if (tmpBud2_tmp.length() > 0 && tmpBud1.trim().length() > 0) {
            comment = tmpBud1 + "\n" + tmpBud2_tmp + "\n" + coatComment;
        } else if (tmpBud2_tmp.length() > 0) {
            comment = tmpBud2_tmp + "\n" + coatComment;
        } else if (tmpBud1.length() > 0) {
            comment = tmpBud1 + "\n" + coatComment;
        }

        TextView mixDetailMakerValue = (TextView) findViewById(R.id.mixDetailMakerValue);
        TextView mixDetailColorNameValue = (TextView) findViewById(R.id.mixDetailColorNameValue);
        TextView mixDetailColorCodeValue = (TextView) findViewById(R.id.mixDetailColorCodeValue);
        TextView mixDetailHbcValue = (TextView) findViewById(R.id.mixDetailHbcValue);
        TextView mixDetailYearValue = (TextView) findViewById(R.id.mixDetailYearValue);
        TextView mixDetailCarTypeValue = (TextView) findViewById(R.id.mixDetailCarTypeValue);
        TextView mixDetailNtkNoValue = (TextView) findViewById(R.id.mixDetailNtkNoValue);
        TextView mixDetailColorSampleValue = (TextView) findViewById(R.id.mixDetailColorSampleValue);
        TextView mixDetailColorGroupValue = (TextView) findViewById(R.id.mixDetailColorGroupValue);
        TextView mixDetailColorTypeValue = (TextView) findViewById(R.id.mixDetailColorTypeValue);
        TextView mixDetailCommentValue = (TextView) findViewById(R.id.mixDetailCommentValue);

        mixDetailMakerValue.setText(ci.getMaker());
        mixDetailColorNameValue.setText(ci.getColorName());
        mixDetailColorCodeValue.setText(ci.getColorCd());
        mixDetailHbcValue.setText(ci.getHbc());
        mixDetailYearValue.setText(ci.getYear());
        mixDetailCarTypeValue.setText(ci.getCarType());
        mixDetailNtkNoValue.setText(ci.getNtkNo());
        mixDetailColorSampleValue.setText(ci.getColorSample());
        mixDetailColorGroupValue.setText(ci.getColorGrp());
        mixDetailColorTypeValue.setText(ci.getColorType());
        mixDetailCommentValue.setText(comment);

    }

    /**
     * Selects the spinner position of the first mChangeList entry equal to the code, or position 0
     * when none matches.
     */
    private void setSelectButton(String paintTypeCode) {
        int index = 0;
        for (int i = 0; i < mChangeList.length; i++) {
            if (mChangeList[i].equals(paintTypeCode)) {
                index = i;
                break;
            }
        }
        mMixTableSpinner.setSelection(index);
    }

    /**
     * Replaces only the adapter; the item-selected listener already on the spinner stays attached.
     */
    private void refreshSelectButtonOnlyAdapter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, mChangeNameList);
        adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);

        mMixTableSpinner.setAdapter(adapter);
        mMixTableAdapter2 = adapter;
    }

    /**
     * The side arrows stay hidden; up shows when a previous page exists and down when a later one
     * exists. With mMaxHorPage 3, page 0 shows only down and page 2 only up; with 0 or 1 pages
     * both stay hidden.
     */
    private void adjustDirButton() {
        ImageView leftButton = (ImageView) findViewById(R.id.leftButton);
        ImageView rightButton = (ImageView) findViewById(R.id.rightButton);
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);

        ImageView mixUp = (ImageView) findViewById(R.id.mixButtonUp);
        ImageView mixDown = (ImageView) findViewById(R.id.mixButtonDown);

        if (mNowHorPage <= 0) {
            mixUp.setVisibility(View.INVISIBLE);
        } else {
            mixUp.setVisibility(View.VISIBLE);
        }

        if (mNowHorPage >= mMaxHorPage - 1) {
            mixDown.setVisibility(View.INVISIBLE);
        } else {

            mixDown.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets a new adapter from mChangeNameList and attaches the listener that switches lines;
     * isReset also drops any substituted table.
     */
    private void refreshSelectButton(boolean isReset) {
        if (isReset) mNowMixingTable = null;

        if (mChangeNameList == null)
            return;

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, mChangeNameList);
        adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);

        mMixTableSpinner.setAdapter(adapter);
        mMixTableAdapter2 = adapter;

        // Choosing an entry either fetches a line that has its own colour id, converts the rows
        // through each ingredient's diff-line list, or goes back to the recipe's own line.
        mMixTableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int index = parent.getSelectedItemPosition();
                String targetCode = mChangeList[index];
                // Reselecting the code already shown returns at once, so setting the adapter again
                // while on the default line neither fetches nor redraws.
                if (mNowLineCode.equals(targetCode))
                    return;
                // After a substitution mNowTableClear is false, which keeps mNowMixingTable for
                // this change; it is set back to true at the end.
                if (mNowTableClear)
                    mNowMixingTable = null;

                mNowLineCode = mChangeList[index];

                // Index 0 of mLineList is the recipe's own line, so the search starts at 1. A
                // match starts a new fetch flagged as a spinner change, and the reply then goes to
                // mDifMixingTableList.
                if (index > 0) {
                    for (int i = 1; i < mLineList.length; i++) {
                        if (mLineList[i].getLine().equals(mChangeList[index])) {
                            mSelectButtonChanged = true;
                            searchAction(mLineList[i].getColorId());
                            mNowTableClear = true;
                            return;
                        }
                    }
                }

                if (!mColorInfo.getType().equals(AppConfig.COLOR_TYPE_MANY)) {
                    mNowHorPage = 0;
                }

                // Only entries between the first and the last reach this branch, because both ends
                // carry the paint type's own code. The base table is drawn first so that
                // refreshCellsWithDifLine has rows to rewrite.
                if (index > 0 && !mChangeList[index].equals(mPaintType.getCode())) {
                    mNowMixingTable = null;
                    mMaxHorPage = mMixingTableList.length;
                    if (mColorInfo.getType().equals(AppConfig.COLOR_TYPE_MANY)) {
                        mMaxHorPage = mColorInfo.getToneColorIdMax();

                        mDifMixingTableList = null;
                        refreshTable(mMixingTableList[0]);
                    } else {
                        mDifMixingTableList = null;
                        refreshTable(mMixingTableList[mNowHorPage]);
                    }

                    refreshCellsWithDifLine(mChangeList[index]);
                } else {
                    mMaxHorPage = mMixingTableList.length;
                    if (mColorInfo.getType().equals(AppConfig.COLOR_TYPE_MANY)) {
                        mMaxHorPage = mColorInfo.getToneColorIdMax();
                    } else {
                        mDifMixingTableList = null;
                        refreshTable(mMixingTableList[mNowHorPage]);
                    }
                    refreshCellsWithDifLine(null);
                }
                mNowTableClear = true;


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Rebuilds every row view from the table and updates the row count, the ratio total and the
     * amount total.
     */
    private void refreshTable(MaterialColor[] table) {
        mNowMaterialList = table;

        // Arrays compare by identity here, so any table other than the current substituted one has
        // its cached values dropped and recomputed from the percent ratios.
        if (!mNowMaterialList.equals(mNowMixingTable)) {
            for (int j = 0; j < mNowMaterialList.length; j++) {
                mNowMaterialList[j].mWasCalc = false;
            }
        }

        TextView numTv = (TextView) findViewById(R.id.TableListNum);
        numTv.setText(table.length + getString(R.string.TableListNum));

        double totalNum = 0;


        LinearLayout mixTableBase = (LinearLayout) findViewById(R.id.mixTableBase);
        mixTableBase.removeAllViews();

        mNowCellList = new View[table.length];

        for (int i = 0; i < table.length; i++) {
            MaterialColor item = table[i];
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.mix_table_list, null);

            TextView colorNo = (TextView) view.findViewById(R.id.mixTableListColorNo);
            TextView colorName = (TextView) view.findViewById(R.id.mixTableListColorName);
            TextView ratio = (TextView) view.findViewById(R.id.mixTableListRatio);
            TextView amount = (TextView) view.findViewById(R.id.mixTableListAmount);
            ImageView okikae = (ImageView) view.findViewById(R.id.mixTableListOkikae);

            AutofitHelper.create(colorNo);
            AutofitHelper.create(colorName);

            // Substituted rows show the values computed in clickCellOkikae, with the second arrow
            // icon always shown so the row can be tapped to switch back.
            if (item.mNowSub) {

                colorNo.setText(item.getColorNo());
                colorName.setText(item.getName());
                ratio.setText(item.getRatioVal());
                amount.setText(item.getGramVal());
                totalNum += AppConfig.convertStringToDouble(Locale.getDefault(), item.getRatioVal());

                okikae.setImageResource(R.drawable.ic_arrow2);
                okikae.setVisibility(View.VISIBLE);
            } else {
                double ratio_tmp = 0;

                // Cached values are reused; otherwise the percent string is converted, for example
                // "25.5" gives mRatioVal 0.255 and mGramVal 2.55. A null ratio leaves both fields
                // as they were.
                if (item.mWasCalc) {
                    ratio_tmp = item.mRatioVal;
                } else if (item.getRatio() != null) {
                    ratio_tmp = AppConfig.convertStringToDouble(Locale.getDefault(), item.getRatio()) / 100.0;
                    item.mRatioVal = ratio_tmp;
                    ratio_tmp *= 10;

                    item.mGramVal = ratio_tmp;
                }

                totalNum += AppConfig.convertStringToDouble(Locale.getDefault(), item.getRatioVal());

                colorNo.setText(item.getColorNo());
                colorName.setText(item.getName());
                ratio.setText(item.getRatioVal());
                amount.setText(item.getGramVal());

                okikae.setImageResource(R.drawable.ic_arrow1);

                // The substitution icon appears only when the ingredient has substitutes and the
                // table is shown in its own paint line.
                if (item.getSubsList() != null && item.getSubsList().length > 0 && mNowLineCode.equals(mPaintType.getCode())) {
                    okikae.setVisibility(View.VISIBLE);
                } else {
                    okikae.setVisibility(View.INVISIBLE);
                }
            }

            // The tag and the stored view let later code map a row view back to its ingredient by
            // index.
            view.setTag(item);

            mixTableBase.addView(view);

            mNowCellList[i] = view;
        }

        // The footer shows the ratio sum to two decimals and ten times that sum to one decimal,
        // the same factor used between ratio and amount on each row.
        TextView stv = (TextView) findViewById(R.id.mixTableTotalRatio);
        stv.setText(String.format("%.2f", totalNum));

        TextView ttv = (TextView) findViewById(R.id.mixTableTotal);
        ttv.setText(String.format("%.1f", totalNum * 10));

        adjustDirButton();
    }

    /**
     * Rewrites the existing row views for another paint line without rebuilding them, so
     * mNowCellList must already hold a row for each ingredient of the target table. It does
     * nothing while a substituted table is shown.
     */
    private void refreshCellsWithDifLine(String lineCode) {
        if (mNowMixingTable != null) return;

        mLastSelectedChangeLine = lineCode;

        MaterialColor[] targetTable = mNowMaterialList;

        // A null line means the recipe's own line, read from the first table of the later fetch if
        // one exists, otherwise from the first base table; any other line converts the rows last
        // drawn.
        if (lineCode == null && mDifMixingTableList != null) {
            targetTable = mDifMixingTableList[0];
        } else if (lineCode == null) {
            targetTable = mMixingTableList[0];
        }

        double total = 0.0;
        double dif_total = 0.0;

        for (int i = 0; i < targetTable.length; i++) {
            MaterialColor item = targetTable[i];
            View view = mNowCellList[i];

            TextView colorNo = (TextView) view.findViewById(R.id.mixTableListColorNo);
            TextView colorName = (TextView) view.findViewById(R.id.mixTableListColorName);
            TextView ratio = (TextView) view.findViewById(R.id.mixTableListRatio);
            TextView amount = (TextView) view.findViewById(R.id.mixTableListAmount);
            ImageView okikae = (ImageView) view.findViewById(R.id.mixTableListOkikae);//差し替え中のアイコン

            AutofitHelper.create(colorNo);
            AutofitHelper.create(colorName);

            // The own line recomputes each row from its percent ratio and sets mNowDiffIndex to
            // -1, so clickTableList uses the ingredient itself.
            if (lineCode == null) {
                item.mRatioVal = AppConfig.convertStringToDouble(Locale.getDefault(), item.getRatio()) / 100.0;
                item.mGramVal = item.mRatioVal * 10;

                total += AppConfig.convertStringToDouble(Locale.getDefault(), item.getRatioVal());

                colorNo.setText(item.getColorNo());
                colorName.setText(item.getName());
                ratio.setText(item.getRatioVal());
                amount.setText(item.getGramVal());

                if (item.getSubsList() != null && item.getSubsList().length > 0) {
                    okikae.setVisibility(View.VISIBLE);
                } else {
                    okikae.setVisibility(View.INVISIBLE);
                }

                item.mNowDiffIndex = -1;
            } else {
                // Among the diff-line entries on the requested line, the colour type of the shown
                // colour and, for some types, whether the page is the first decide if an entry
                // whose colour number contains "M" is preferred. The last entry on that line is
                // kept as the fallback.
                MaterialColor[] list = item.getDiffLineList();
                MaterialColor res = null;
                MaterialColor pm = null;
                int ind = 0;
                int pmInd = 0;
                int count = 0;


                if (list != null) {
                    for (int k = 0; k < list.length; k++) {
                        if (!list[k].getLine().equals(lineCode))
                            continue;
                        pm = list[k];
                        pmInd = k;
                        if (mColorInfo.getColorType().indexOf("2CM/P") >= 0) {
                            if (list[k].getColorNo().indexOf("M") >= 0) {
                                res = list[k];
                                ind = k;
                            }
                            continue;
                        } else if (mColorInfo.getColorType().indexOf("2CS") >= 0) {
                            if (list[k].getColorNo().indexOf("M") < 0) {
                                res = list[k];
                                ind = k;
                            }
                            continue;
                        } else if (mColorInfo.getColorType().indexOf("3CS") >= 0) {
                            if (list[k].getColorNo().indexOf("M") < 0) {
                                res = list[k];
                                ind = k;
                            }
                            continue;
                        } else if (mColorInfo.getColorType().indexOf("3CP") >= 0 && mNowHorPage <= 0) {
                            if (list[k].getColorNo().indexOf("M") < 0) {
                                res = list[k];
                                ind = k;
                            }
                            continue;
                        } else if (mColorInfo.getColorType().indexOf("3CP") >= 0 && mNowHorPage > 0) {
                            if (list[k].getColorNo().indexOf("M") >= 0) {
                                res = list[k];
                                ind = k;
                            }
                            continue;
                        } else if (mColorInfo.getColorType().indexOf("3CC") >= 0 && mNowHorPage <= 0) {
                            if (list[k].getColorNo().indexOf("M") >= 0) {
                                res = list[k];
                                ind = k;
                            }
                            continue;
                        } else if (mColorInfo.getColorType().indexOf("3CC") >= 0 && mNowHorPage > 0) {
                            if (list[k].getColorNo().indexOf("M") < 0) {
                                res = list[k];
                                ind = k;
                            }
                            continue;
                        } else if (mColorInfo.getColorType().indexOf("3CC") >= 0 && mNowHorPage <= 0) {
                            if (list[k].getColorNo().indexOf("M") >= 0) {
                                res = list[k];
                                ind = k;
                            }
                            continue;
                        } else if (mColorInfo.getColorType().indexOf("3CM/P") >= 0 && mNowHorPage > 0) {
                            if (list[k].getColorNo().indexOf("M") >= 0) {
                                res = list[k];
                                ind = k;
                            }
                            continue;
                        } else if (mColorInfo.getColorType().indexOf("3CM/P") >= 0 && mNowHorPage <= 0) {
                            if (list[k].getColorNo().indexOf("M") < 0) {
                                res = list[k];
                                ind = k;
                            }
                            continue;
                        } else if (mColorInfo.getColorType().indexOf("3CWE") >= 0) {
                            if (list[k].getColorNo().indexOf("M") >= 0) {
                                res = list[k];
                                ind = k;
                            }
                            continue;
                        }

                        // Only reached when the colour type matches none of the patterns above; a
                        // second entry on the same line then shows an error and redraws the own
                        // line through a recursive call with null.
                        count++;
                        if (count > 1) {
                            showMessage(getString(R.string.okikaeLineErr), false);
                            refreshCellsWithDifLine(null);
                            return;
                        }
                    }
                }

                if (res == null) {
                    res = pm;
                    ind = pmInd;
                }

                // The converted weight is percent/100 times the entry's factor, for example ratio
                // "40" and factor "1.2" give 0.48; these weights are later scaled so that they add
                // up to 100.
                if (res != null) {
                    item.mNowDiffIndex = ind;
                    double target = AppConfig.convertStringToDouble(Locale.getDefault(), item.getRatio()) / 100.0 * AppConfig.convertStringToDouble(Locale.getDefault(), res.getFactor());

                    dif_total += target;
                    item.mDifRatioVal = target;

                    colorNo.setText(res.getColorNo());
                    colorName.setText(res.getName());

                    okikae.setVisibility(View.INVISIBLE);
                } else {
                    double target = AppConfig.convertStringToDouble(Locale.getDefault(), item.getRatio()) / 100.0;

                    dif_total += target;
                    item.mDifRatioVal = target;

                    colorNo.setText(item.getColorNo());
                    colorName.setText(item.getName());

                    okikae.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Each weight becomes a share of 100: weights 0.48 and 0.6 sum to 1.08 and give 44.44 and
        // 55.56, with amounts 444.4 and 555.6.
        if (lineCode != null) {
            for (int i = 0; i < mNowCellList.length; i++) {
                MaterialColor item = targetTable[i];
                View view = mNowCellList[i];

                TextView ratio = (TextView) view.findViewById(R.id.mixTableListRatio);
                TextView amount = (TextView) view.findViewById(R.id.mixTableListAmount);


                double target = item.mDifRatioVal / dif_total * 100.0;
                item.mRatioVal = target;
                item.mGramVal = target * 10;

                // The total adds the two-decimal values that are shown, so the footer matches the
                // sum of the displayed rows.
                total += AppConfig.convertStringToDouble(Locale.getDefault(), String.format("%.2f", target));

                ratio.setText(String.format("%.2f", target));
                amount.setText(String.format("%.1f", target * 10));

            }
        }

        TextView stv = (TextView) findViewById(R.id.mixTableTotalRatio);
        stv.setText(String.format("%.2f", total));

        TextView ttv = (TextView) findViewById(R.id.mixTableTotal);
        ttv.setText(String.format("%.1f", total * 10));
    }

    /**
     * Builds the spinner entries: the default prompt, lines in mLineList that are known paint
     * types, every other paint type that all ingredients can be converted to, and finally the
     * original line. The counter for each paint type code counts the ingredients that can be
     * expressed in it.
     */
    private void getChangeList() {
        String singleDefCode = mPaintType.getCode();

        HashMap<String, Integer> count = new HashMap<String, Integer>();
        String[] list = new String[mPaintTypeList.length];

        int ind = 0;

        // Every paint type code starts at 0 so that the counter lookups below find a value.
        for (int i = 0; i < mPaintTypeList.length; i++) {
            PaintType pt = mPaintTypeList[i];

            count.put(pt.getCode(), 0);
            list[ind] = pt.getCode();
            ind++;
        }

        MaterialColor[] targetTable = null;

        try {

            if (mColorInfo.getType().equals(AppConfig.COLOR_TYPE_MANY)) {
                if (mDifMixingTableList != null)
                    targetTable = mDifMixingTableList[0];
                else
                    targetTable = mMixingTableList[0];
            } else {
                targetTable = mMixingTableList[mNowHorPage];
            }

            for (int i = 0; i < targetTable.length; i++) {
                MaterialColor item = targetTable[i];
                if (count.get(item.getLine()) == null) {
                    for (int j = 0; j < list.length; j++) {
                        int val = count.get(list[j]);
                        count.put(list[j], val + 1);
                    }
                } else {
                    int val = count.get(singleDefCode);
                    count.put(singleDefCode, val + 1);

                    HashMap<String, Integer> sub_map = new HashMap<String, Integer>();

                    if (item.getDiffLineList() != null) {
                        boolean has088 = false;
                        for (int j = 0; j < item.getDiffLineList().length; j++) {
                            MaterialColor diff = item.getDiffLineList()[j];

                            if (diff.getLine().equals("088")) {
                                if (!has088 && !diff.getLine().equals(singleDefCode)) {
                                    Integer cval = count.get(diff.getLine());
                                    if (cval != null) {
                                        count.put(diff.getLine(), cval + 1);
                                        has088 = true;
                                    }
                                }
                            } else {
                                if (!diff.getLine().equals(singleDefCode)) {
                                    if (sub_map.get(diff.getLine()) == null) {
                                        Integer cval = count.get(diff.getLine());
                                        if (cval != null) {
                                            count.put(diff.getLine(), cval + 1);
                                            sub_map.put(diff.getLine(), 1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Each ingredient raises the default counter once, so this is the number of ingredients;
        // the paint type's code must be in the paint type list, or unboxing the missing value
        // fails.
        int singleTotal = count.get(singleDefCode);
        int total = 0;

        // Slots are counted for lines with their own colour id, then for fully convertible types
        // not already among those lines; the two extra slots hold the prompt and the original.
        for (int i = 0; i < mLineList.length; i++) {
            if (!mLineList[i].getLine().equals(singleDefCode))
                total++;
        }

        for (int i = 0; i < list.length; i++) {
            // A type counts as convertible only when its count equals the number of ingredients,
            // for example 3 of 3.
            if (count.get(list[i]) == singleTotal && !list[i].equals(singleDefCode)) {
                boolean inLine = true;
                for (int j = 0; j < mLineList.length; j++) {
                    if (mLineList[j].getLine().equals(list[i])) inLine = false;
                }
                if (inLine)
                    total++;
            }
        }

        String[] nextList = new String[total + 2];
        String[] nextNameList = new String[total + 2];

        nextList[0] = singleDefCode;
        nextNameList[0] = getString(R.string.paintChange);

        ind = 1;

        for (int i = 0; i < mLineList.length; i++) {
            if (!mLineList[i].getLine().equals(singleDefCode)) {
                for (int j = 0; j < mPaintTypeList.length; j++) {
                    PaintType pt = mPaintTypeList[j];

                    if (pt.getCode().equals(mLineList[i].getLine())) {
                        nextList[ind] = mLineList[i].getLine();
                        String dispName = "";

                        String codeStr = singleDefCode;

                        // Four default codes are shown under another code in the label: 282 as
                        // 202, 777 as 077, and 573 and 873 as 073. A default of 777 and a target
                        // named N give "077L → N".
                        if (singleDefCode.equals("282")) codeStr = "202";
                        if (singleDefCode.equals("777")) codeStr = "077";
                        if (singleDefCode.equals("573")) codeStr = "073";
                        if (singleDefCode.equals("873")) codeStr = "073";
                        dispName = String.format("%sL → %s", codeStr, pt.getName());

                        nextNameList[ind] = dispName;

                        ind++;
                    }
                }
            }
        }

        // The same convertible test as when counting, so the entries filled here match the slots
        // reserved for them.
        for (int i = 0; i < list.length; i++) {
            if (count.get(list[i]) == singleTotal && !list[i].equals(singleDefCode)) {
                boolean inLine = true;
                for (int j = 0; j < mLineList.length; j++) {
                    if (mLineList[j].getLine().equals(list[i])) inLine = false;
                }
                if (!inLine) continue;
                for (int j = 0; j < mPaintTypeList.length; j++) {
                    PaintType pt = mPaintTypeList[j];

                    if (pt.getCode().equals(list[i])) {
                        nextList[ind] = list[i];

                        String dispName = "";

                        String codeStr = singleDefCode;

                        if (singleDefCode.equals("282")) codeStr = "202";
                        if (singleDefCode.equals("777")) codeStr = "077";
                        if (singleDefCode.equals("573")) codeStr = "073";
                        if (singleDefCode.equals("873")) codeStr = "073";

                        dispName = String.format("%sL → %s", codeStr, pt.getName());

                        nextNameList[ind] = dispName;

                        ind++;
                    }
                }
            }
        }

        // The last entry returns to the recipe's own line under the paintChangeOriginal label.
        nextList[ind] = singleDefCode;
        nextNameList[ind] = getString(R.string.paintChangeOriginal);

        mChangeList = nextList;
        mChangeNameList = nextNameList;
    }

    /**
     * Sends the rows on screen to the amount screen as FixedColor values. A row converted to
     * another line takes line, code, name and density from its chosen diff entry, while the ratio
     * is always the row's computed mRatioVal.
     */
    public void clickTableList(View v) {
        Intent i = new Intent(this, MixAmountSetActivity.class);
        MaterialColor[] mList = mNowMaterialList;

        FixedColor[] fList = new FixedColor[mList.length];

        for (int j = 0; j < mList.length; j++) {
            MaterialColor color = mList[j];
            String line = color.getLine();
            String code = color.getCode();
            String name = color.getName();

            double density = AppConfig.convertStringToDouble(Locale.getDefault(), color.getDensity());

            if (color.mNowDiffIndex >= 0) {
                MaterialColor pColor = color.getDiffLineList()[color.mNowDiffIndex];

                line = pColor.getLine();
                code = pColor.getCode();
                name = pColor.getName();

                density = AppConfig.convertStringToDouble(Locale.getDefault(), pColor.getDensity());
            }

            fList[j] = new FixedColor(line, code, name, color.mRatioVal, density);
        }

        i.putExtra("fixList", fList);
        startActivity(i);


    }

    /**
     * Returns to the search screen; FLAG_ACTIVITY_CLEAR_TOP brings an existing instance to the
     * front and finishes the activities above it.
     */
    public void clickNextPage(View v) {
        Intent i = new Intent(this, SearchDetaActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

    }

    public void clickDialogDetail(View v) {
        findViewById(R.id.dialog_color_detail_area).setVisibility(View.VISIBLE);
    }

    public void clickCloseDialog(View v) {
        findViewById(R.id.dialog_color_detail_area).setVisibility(View.GONE);
    }

    @Override
    public void clickNavBack(View v) {
        finish();
    }

    /**
     * Goes to the previous page and wraps around: on page 0 with 3 pages it goes to page 2. Tone
     * colours fetch the colour for that tone id again with the spinner flag cleared; other colours
     * redraw from the stored tables.
     */
    public void clickLeftButton(View v) {
        mNowHorPage--;
        if (mNowHorPage < 0) mNowHorPage = mMaxHorPage - 1;

        mNowTableClear = true;

        adjustDirButton();

        if (mColorInfo.getType().equals(AppConfig.COLOR_TYPE_MANY)) {
            mSelectButtonChanged = false;
            searchAction(mColorInfo.getOkToneColorIdList()[mNowHorPage]);
        } else {
            // On the recipe's own line only the base page is drawn, with no conversion.
            if (mNowLineCode.equals(mPaintType.getCode())) {
                refreshTable(mMixingTableList[mNowHorPage]);
                return;
            }
            if (mDifMixingTableList != null) {
                refreshTable(mDifMixingTableList[mNowHorPage]);
                return;
            } else {
                for (int i = 0; i < mLineList.length; i++) {
                    if (mLineList[i].getLine().equals(mLastSelectedChangeLine)) {
                        refreshTable(mDifMixingTableList[mNowHorPage]);
                        return;
                    }
                }
            }
            // Redraws the base page and then applies the last chosen line again so the conversion
            // carries over to the new page.
            refreshTable(mMixingTableList[mNowHorPage]);
            refreshCellsWithDifLine(mLastSelectedChangeLine);
        }
    }

    /**
     * Goes to the next page, wrapping from the last page back to 0; the rest follows
     * clickLeftButton.
     */
    public void clickRightButton(View v) {
        mNowHorPage++;
        if (mNowHorPage >= mMaxHorPage) mNowHorPage = 0;

        mNowTableClear = true;

        adjustDirButton();

        if (mColorInfo.getType().equals(AppConfig.COLOR_TYPE_MANY)) {
            mSelectButtonChanged = false;
            searchAction(mColorInfo.getOkToneColorIdList()[mNowHorPage]);
        } else {
            if (mNowLineCode.equals(mPaintType.getCode())) {
                refreshTable(mMixingTableList[mNowHorPage]);
                return;
            }
            if (mDifMixingTableList != null) {
                refreshTable(mDifMixingTableList[mNowHorPage]);
                return;
            } else {
                for (int i = 0; i < mLineList.length; i++) {
                    if (mLineList[i].getLine().equals(mLastSelectedChangeLine)) {
                        refreshTable(mDifMixingTableList[mNowHorPage]);
                        return;
                    }
                }
            }
            refreshTable(mMixingTableList[mNowHorPage]);
            refreshCellsWithDifLine(mLastSelectedChangeLine);
        }
    }

    /**
     * Moves to the next branch colour and stops at the last one; the state is cleared first so the
     * fetch for that colour starts like a first load.
     */
    private void leftSwipe() {
        if (mBranchList == null)
            return;

        if (mNowBranchIndex >= mBranchList.length - 1)
            return;

        mNowBranchIndex++;
        clearForBranchChange();
        adjustBranchDirButton();
        searchAction(mBranchList[mNowBranchIndex].getColorId());
    }

    /**
     * Moves to the previous branch colour and stops at index 0.
     */
    private void rightSwipe() {
        if (mBranchList == null)
            return;

        if (mNowBranchIndex <= 0)
            return;

        mNowBranchIndex--;
        clearForBranchChange();
        adjustBranchDirButton();
        searchAction(mBranchList[mNowBranchIndex].getColorId());
    }

    /**
     * Toggles substitution for the tapped row and rebuilds the whole table from the base table, so
     * several rows can be substituted at once. Taps are ignored when the row's icon is hidden.
     */
    public void clickCellOkikae(View v) {
        View view = null;
        int index = 0;

        // The tapped view is the row's left area, found by comparing it with that child of each
        // stored row.
        for (int i = 0; i < mNowCellList.length; i++) {
            View cell = mNowCellList[i];
            LinearLayout lv = (LinearLayout) cell.findViewById(R.id.mixTableListLeftView);
            if (lv.equals(v)) {
                view = cell;
                index = i;
                break;
            }
        }

        if (view == null) return;

        ImageView okikaeIcon = (ImageView) view.findViewById(R.id.mixTableListOkikae);
        if (okikaeIcon.getVisibility() == View.INVISIBLE)
            return;

        MaterialColor[] cellList = mNowMaterialList;
        MaterialColor item = cellList[index];

        item.mNowReplaced = !item.mNowReplaced;

        // A row that came from substitution switches together with every row and every base
        // ingredient from the same base colour number, so one tap reverts the whole group.
        if (item.mNowSubsBaseColorNo != null) {
            String baseColorNo = item.mNowSubsBaseColorNo;


            for (int k = 0; k < cellList.length; k++) {
                MaterialColor c = cellList[k];
                if (c.mNowSubsBaseColorNo == null)
                    continue;
                if (baseColorNo.equals(c.mNowSubsBaseColorNo)) {
                    c.mNowReplaced = item.mNowReplaced;
                }
            }

            MaterialColor[] baseTable = null;
            if (mColorInfo.getType().equals(AppConfig.COLOR_TYPE_MANY)) {
                baseTable = mMixingTableList[0];
            } else {
                baseTable = mMixingTableList[mNowHorPage];
            }

            for (int k = 0; k < baseTable.length; k++) {
                MaterialColor bc = baseTable[k];
                if (baseColorNo.equals(bc.getColorNo())) {
                    bc.mNowReplaced = item.mNowReplaced;
                }
            }
        }

        // When no row stays replaced, all flags on the base table are cleared and the plain table
        // is drawn again.
        boolean isReset = true;

        for (int k = 0; k < cellList.length; k++) {
            if (cellList[k].mNowReplaced) isReset = false;
        }

        if (isReset) {

            MaterialColor[] baseTable = null;
            if (mColorInfo.getType().equals(AppConfig.COLOR_TYPE_MANY)) {
                baseTable = mMixingTableList[0];
            } else {
                baseTable = mMixingTableList[mNowHorPage];
            }

            for (int k = 0; k < baseTable.length; k++) {
                MaterialColor bc = baseTable[k];
                bc.mWasCalc = false;
                bc.mNowSub = false;
                bc.mNowReplaced = false;
                bc.mNowSubsBaseColorNo = null;
            }

            mNowTableClear = true;
            mNowMixingTable = null;

            refreshTable(baseTable);

            return;
        }


        // The new table is always built from the base table, so ingredients replaced on earlier
        // taps are expanded again together with the new one.
        MaterialColor[] baseTable = null;
        if (mColorInfo.getType().equals(AppConfig.COLOR_TYPE_MANY)) {
            baseTable = mMixingTableList[0];
        } else {
            baseTable = mMixingTableList[mNowHorPage];
        }

        ArrayList<MaterialColor> nextTable = new ArrayList<MaterialColor>();


        for (int n = 0; n < baseTable.length; n++) {
            MaterialColor base = baseTable[n];
            double baseController = AppConfig.convertStringToDouble(Locale.getDefault(), base.getRatio());

            if (base.mNowReplaced) {
                MaterialColor[] sublist = base.getSubsList();
                if (sublist != null && sublist.length > 0) {
                    for (int k = 0; k < sublist.length; k++) {
                        MaterialColor sub = sublist[k];
                        if (sub.getLine().equals(mNowLineCode)) {

                            double factorController = AppConfig.convertStringToDouble(Locale.getDefault(), sub.getFactor());

                            sub.mNowSub = true;
                            // A substitute's weight is factor times the base percent over 100:
                            // base "30" and factor "0.5" give mRatioVal 0.15 and mGramVal 1.5.
                            double ratio_tmp = factorController * baseController;
                            sub.mRatioVal = ratio_tmp / 100.0;
                            sub.mGramVal = ratio_tmp * 10 / 100.0;
                            sub.mWasCalc = true;
                            sub.mNowSubsBaseColorNo = base.getColorNo();


                            nextTable.add(sub);
                        } else if (sublist[k].getLine().equals("202") && mNowLineCode.equals("282")) {

                            double factorController = AppConfig.convertStringToDouble(Locale.getDefault(), sub.getFactor());

                            sub.mNowSub = true;
                            double ratio_tmp = factorController * baseController;
                            sub.mRatioVal = ratio_tmp / 100.0;
                            sub.mGramVal = ratio_tmp * 10 / 100.0;
                            sub.mWasCalc = true;
                            sub.mNowSubsBaseColorNo = base.getColorNo();

                            nextTable.add(sub);
                        } else if (sublist[k].getLine().equals("077") && mNowLineCode.equals("777")) {

                            double factorController = AppConfig.convertStringToDouble(Locale.getDefault(), sub.getFactor());

                            sub.mNowSub = true;
                            double ratio_tmp = factorController * baseController;
                            sub.mRatioVal = ratio_tmp / 100.0;
                            sub.mGramVal = ratio_tmp * 10 / 100.0;
                            sub.mWasCalc = true;
                            sub.mNowSubsBaseColorNo = base.getColorNo();

                            nextTable.add(sub);
                        } else if (sublist[k].getLine().equals("073") && mNowLineCode.equals("573")) {

                            double factorController = AppConfig.convertStringToDouble(Locale.getDefault(), sub.getFactor());

                            sub.mNowSub = true;
                            double ratio_tmp = factorController * baseController;
                            sub.mRatioVal = ratio_tmp / 100.0;
                            sub.mGramVal = ratio_tmp * 10 / 100.0;
                            sub.mWasCalc = true;
                            sub.mNowSubsBaseColorNo = base.getColorNo();

                            nextTable.add(sub);
                        } else if (sublist[k].getLine().equals("073") && mNowLineCode.equals("873")) {

                            double factorController = AppConfig.convertStringToDouble(Locale.getDefault(), sub.getFactor());

                            sub.mNowSub = true;
                            double ratio_tmp = factorController * baseController;
                            sub.mRatioVal = ratio_tmp / 100.0;
                            sub.mGramVal = ratio_tmp * 10 / 100.0;
                            sub.mWasCalc = true;
                            sub.mNowSubsBaseColorNo = base.getColorNo();

                            nextTable.add(sub);
                        } else if (sublist[k].getLine().equals("079")) {
                            //079は置き換え対象外
                        } else {
                            boolean inLine = true;

                            for (int j = 0; j < mPaintTypeList.length; j++) {
                                if (mPaintTypeList[j].getCode().equals(sub.getLine()))
                                    inLine = false;
                            }

                            if (inLine) {
                                double factorController = AppConfig.convertStringToDouble(Locale.getDefault(), sub.getFactor());

                                sub.mNowSub = true;
                                double ratio_tmp = factorController * baseController;
                                sub.mRatioVal = ratio_tmp / 100.0;
                                sub.mGramVal = ratio_tmp * 10 / 100.0;
                                sub.mWasCalc = true;
                                sub.mNowSubsBaseColorNo = base.getColorNo();

                                nextTable.add(sub);
                            }
                        }
                    }
                }
            } else {
                // An ingredient that is not replaced keeps its own percent in the same units, for
                // example "20" gives 0.2 and 2.0.
                base.mRatioVal = baseController / 100.0;
                base.mGramVal = baseController * 10 / 100.0;
                base.mWasCalc = true;
                base.mNowSub = false;
                nextTable.add(base);
            }
        }

        // Each substitute's dependent list multiplies matching other rows by the dependent factor,
        // for example 0.2 by 0.8 gives 0.16; usedList makes sure a colour number is scaled only
        // once per rebuild.
        HashMap<String, Boolean> usedList = new HashMap<String, Boolean>();

        for (int n = 0; n < nextTable.size(); n++) {
            MaterialColor base = nextTable.get(n);
            int depInd = n;
            if (base.mNowSub) {
                MaterialColor[] reps = base.getDependentList();
                if (reps != null && reps.length > 0) {
                    for (int k = 0; k < reps.length; k++) {
                        MaterialColor rep = reps[k];
                        for (int p = 0; p < nextTable.size(); p++) {
                            MaterialColor item2 = nextTable.get(p);
                            if (depInd == p)
                                continue;
                            if (usedList.get(rep.getColorNo()) != null)
                                continue;
                            if (rep.getColorNo().equals(item2.getColorNo())) {
                                double controller = AppConfig.convertStringToDouble(Locale.getDefault(), rep.getFactor());
                                item2.mRatioVal *= controller;
                                item2.mGramVal *= controller;
                                item2.mWasCalc = true;
                                usedList.put(item2.getColorNo(), true);
                            }
                        }
                    }
                }
            }
        }

        //同じ色番号をまとめる
        ArrayList<MaterialColor> mergedTable = new ArrayList<MaterialColor>();
        merge:
        for (MaterialColor sub : nextTable) {
            for (MaterialColor merged : mergedTable) {
                if (sub.getColorNo().equals(merged.getColorNo())) {
                    merged.mRatioVal += sub.mRatioVal;
                    merged.mGramVal += sub.mGramVal;
                    if (merged.mNowSubsBaseColorNo != null) {
                        merged.mNowSubsBaseColorNo = sub.mNowSubsBaseColorNo;
                    }
                    continue merge;
                }
            }
            mergedTable.add(sub);
        }
        nextTable = mergedTable;

        double total = 0.0;

        // Substitute rows are marked as replaced here so that tapping them later switches them
        // back.
        for (int s = 0; s < nextTable.size(); s++) {
            MaterialColor sub = nextTable.get(s);
            total += sub.mRatioVal;
            sub.mNowReplaced = sub.mNowSub;
        }

        // Weights are scaled to percent of their sum: 0.15 and 0.45 sum to 0.6 and give 25 and 75,
        // with amounts 250 and 750.
        for (int s = 0; s < nextTable.size(); s++) {
            MaterialColor sub = nextTable.get(s);
            double ratio_tmp = sub.mRatioVal * 100.0;
            sub.mRatioVal = ratio_tmp / total;
            sub.mGramVal = ratio_tmp * 10 / total;
        }

        Object[] listObj = nextTable.toArray();

        mNowMixingTable = new MaterialColor[listObj.length];
        for (int n = 0; n < listObj.length; n++) {
            mNowMixingTable[n] = (MaterialColor) listObj[n];
        }

        // The cleared flag keeps this table through the next spinner change, and because
        // refreshTable gets this same array it keeps the computed values.
        mNowTableClear = false;
        refreshTable(mNowMixingTable);
    }

    /**
     * Opens the address from the okikaeurl string resource with whatever app handles ACTION_VIEW.
     */
    public void openPDF(View v) {
        Uri uri = Uri.parse(getString(R.string.okikaeurl));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }


    /**
     * Fetches the mixing tables for a colour id, stores them as base or later tables, and then
     * rebuilds the spinner and the table on the UI thread.
     */
    private void getMixingDataAction(String colorId) {
        showProgressDialog(null, 0);

        // A tone colour that was not reached through the spinner starts over, so its reply becomes
        // the base tables again.
        if (mColorInfo.getType().equals(AppConfig.COLOR_TYPE_MANY) && !mSelectButtonChanged) {
            mMixingTableList = null;
            mDifMixingTableList = null;
        }

        try {
            WebApi.getMixingData(colorId, new WebApi.OnResponseListener() {

                @Override
                public void onResponse(WebApi.ResultItem resultItem) {
                    if (!resultItem.isSuccessful) {
                        final Node xml = resultItem.xml;
                        if (xml == null) {
                            showMessageAtMainThread(getString(R.string.failed_to_get_the_recipe));
                            return;
                        }
                        if (xml.getFirstChild() == null) {
                            showMessageAtMainThread(getString(R.string.failed_to_get_the_recipe));
                            return;
                        }
                        NodeList list = xml.getFirstChild().getChildNodes();

                        String status = null;
                        String message = null;
                        String color_id = "";
                        String line = "";
                        int count = 0;
                        int table_count = 0;
                        // This loop stops at table_count, so status, message, ids and the count of
                        // lines must come before it in the reply.
                        for (int i = 0; i < list.getLength(); i++) {
                            Node node = list.item(i);
                            if (node.getNodeName().equals("status")) {
                                status = node.getTextContent();
                            } else if (node.getNodeName().equals("message")) {
                                message = node.getTextContent();
                            } else if (node.getNodeName().equals("color_id")) {
                                color_id = node.getTextContent();
                            } else if (node.getNodeName().equals("line")) {
                                line = node.getTextContent();
                            } else if (node.getNodeName().equals("different_line_color_id_count")) {
                                count = Integer.parseInt(node.getTextContent()); //異なるカラーID用混合比の数
                            } else if (node.getNodeName().equals("table_count")) {
                                table_count = Integer.parseInt(node.getTextContent()); //混合比の数
                                break;
                            }
                        }

                        if (status.equals("OK")) {

                            if (!mColorInfo.getType().equals(AppConfig.COLOR_TYPE_MANY)) {
                                mNowHorPage = 0;
                            }
                            mMaxHorPage = table_count;
                            if (mColorInfo.getType().equals(AppConfig.COLOR_TYPE_MANY))
                                mMaxHorPage = mColorInfo.getToneColorIdMax();

                            // Slot 0 of the line list is kept for the recipe's own line; the other
                            // lines fill the slots after it.
                            int difInd = 1;

                            if (mColorInfo.getType().equals(AppConfig.COLOR_TYPE_MANY) && !mSelectButtonChanged)
                                mLineList = new Line[count + 1];

                            // The first fill allocates the base tables and a new line list; later
                            // fetches keep them and write into mDifMixingTableList.
                            if (mMixingTableList == null) {
                                mLineList = new Line[count + 1];
                                mMixingTableList = new MaterialColor[table_count][];
                            } else {
                                mDifMixingTableList = new MaterialColor[table_count][];
                            }

                            NodeList[] tableList = new NodeList[table_count];

                            Line defLine = new Line();
                            defLine.setString(color_id, line);

                            int count2 = 0;

                            // A null first table means the base tables were just allocated, so
                            // this reply defines the recipe's own line.
                            if (mMixingTableList[0] == null || (mColorInfo.getType().equals(AppConfig.COLOR_TYPE_MANY) && !mSelectButtonChanged)) {
                                mLineList[0] = defLine;
                            } else {
                                difInd = 0;
                            }

                            // Table nodes are collected in document order; different_line_color_id
                            // nodes become Line entries only while the line list is being rebuilt.
                            for (int i = 0; i < list.getLength(); i++) {
                                Node node = list.item(i);
                                if (node.getNodeName().equals("table")) {
                                    tableList[count2] = node.getChildNodes();
                                    count2++;
                                }
                                //色識別をlineに表現
                                else if (node.getNodeName().equals("different_line_color_id")) {
                                    Line difLine = new Line();
                                    difLine.setData(node);

                                    if (mMixingTableList[0] == null || (mColorInfo.getType().equals(AppConfig.COLOR_TYPE_MANY) && !mSelectButtonChanged)) {
                                        mLineList[difInd] = difLine;
                                        difInd++;
                                    }
                                }
                            }

                            try {
                                int num = 0;
                                // Each table's product_count sets the size of its row array, and
                                // its product nodes fill it in order; a table with no count reuses
                                // the size of the one before.
                                for (int j = 0; j < table_count; j++) {
                                    for (int i = 0; i < tableList[j].getLength(); i++) {
                                        Node node = tableList[j].item(i);
                                        if (node.getNodeName().equals("product_count")) {
                                            num = Integer.parseInt(node.getTextContent());
                                            break;
                                        }
                                    }

                                    if (mDifMixingTableList != null) {
                                        mDifMixingTableList[j] = new MaterialColor[num];
                                    } else {
                                        mMixingTableList[j] = new MaterialColor[num];
                                    }

                                    int count3 = 0;
                                    for (int i = 0; i < tableList[j].getLength(); i++) {
                                        Node node = tableList[j].item(i);
                                        if (node.getNodeName().equals("product")) {
                                            MaterialColor item = new MaterialColor();
                                            item.setData(node);
                                            if (mDifMixingTableList != null) {
                                                mDifMixingTableList[j][count3++] = item;
                                            } else {
                                                mMixingTableList[j][count3++] = item;
                                            }
                                        }
                                    }
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            } catch (ArrayIndexOutOfBoundsException e2) {
                                e2.printStackTrace();
                            }

                            // On the UI thread the change list is rebuilt first, because the
                            // spinner reads it. A later fetch keeps or restores the spinner
                            // selection; a base fetch reattaches the listener and drops any
                            // substituted table.
                            postHandler(new Runnable() {

                                @Override
                                public void run() {
                                    closeProgressDialog();
                                    mNowTableClear = true;

                                    getChangeList();

                                    try {

                                        if (mDifMixingTableList != null) {

                                            if (mColorInfo.getType().equals(AppConfig.COLOR_TYPE_MANY)) {
                                                if (!mSelectButtonChanged)
                                                    refreshSelectButtonOnlyAdapter();
                                                else
                                                    setSelectButton(mNowLineCode);
                                                refreshTable(mDifMixingTableList[0]);
                                            } else {
                                                setSelectButton(mNowLineCode);
                                                refreshTable(mDifMixingTableList[mNowHorPage]);
                                            }

                                            return;
                                        }

                                        refreshSelectButton(true);
                                        if (mColorInfo.getType().equals(AppConfig.COLOR_TYPE_MANY)) {
                                            refreshTable(mMixingTableList[0]);
                                        } else {
                                            refreshTable(mMixingTableList[mNowHorPage]);
                                        }

                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            return;
                        } else {
                            // The server message is stored first so the posted Runnable can show
                            // it.
                            alertMessage = message;
                            postHandler(new Runnable() {
                                @Override
                                public void run() {
                                    closeProgressDialog();
                                    showMessage(alertMessage);
                                }
                            });
                        }
                        return;
                    }
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first result is used; a tone colour fetches its first OK tone id and any other
     * colour its own id. An empty result does nothing.
     */
    private void refreshWithResultList(ColorInfo[] resultList) {
        if (resultList.length > 0) {
            ColorInfo ci = resultList[0];
            mToneColorInfo = ci;
            adjustColorInfoViews(ci);

            if (ci.getType().equals(AppConfig.COLOR_TYPE_MANY)) {
                String[] list = ci.getOkToneColorIdList();

                getMixingDataAction(list[0]);
            } else {
                getMixingDataAction(ci.getColorId());
            }
        }
    }

    /**
     * Loads the colour record for one id and passes it to refreshWithResultList on the UI thread;
     * the last chosen line is cleared so a later page change does not apply it.
     */
    private void searchAction(String colorId) {
        mLastSelectedChangeLine = null;

        showProgressDialog(null, 0);

        WebApi.getColorList(null, null, null, colorId, new WebApi.OnResponseListener() {
            @Override
            public void onResponse(WebApi.ResultItem resultItem) {
                if (!resultItem.isSuccessful) {
                    Node xml = resultItem.xml;
                    if (xml == null) {
                        showMessageAtMainThread(getString(R.string.failed_to_search));
                        return;
                    }
                    NodeList list = xml.getFirstChild().getChildNodes();

                    String status = null;
                    String message = null;
                    int count = 0;
                    for (int i = 0; i < list.getLength(); i++) {
                        Node node = list.item(i);
                        if (node.getNodeName().equals("status")) {
                            status = node.getTextContent();
                        } else if (node.getNodeName().equals("message")) {
                            message = node.getTextContent();
                        } else if (node.getNodeName().equals("returned_count")) {
                            count = Integer.parseInt(node.getTextContent());
                            break;    //返却数
                        }
                    }

                    // The result array is sized by returned_count and filled with the color_cd
                    // nodes in order.
                    if (status.equals("OK")) {
                        final ColorInfo[] resultList = new ColorInfo[count];

                        int k = 0;

                        for (int i = 0; i < list.getLength(); i++) {
                            Node node = list.item(i);
                            if (node.getNodeName().equals("color_cd")) {
                                ColorInfo color = new ColorInfo();
                                color.setData(node);
                                resultList[k++] = color;
                            }
                        }

                        postHandler(new Runnable() {
                            @Override
                            public void run() {
                                closeProgressDialog();
                                refreshWithResultList(resultList);
                            }
                        });

                        return;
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
                    return;
                }
            }
        });
    }

    /**
     * Finds all colours sharing the current code's prefix, without a progress dialog and without
     * messages on failure. "AB12-3" becomes the prefix "AB12" and the query "AB12*"; a code with
     * no dash after its first character is searched whole.
     */
    private void searchBranchAction(String colorCd) {
        int index = colorCd.lastIndexOf("-");

        if (index > 0) {
            colorCd = colorCd.substring(0, index);
        }

        mLastBranchCode = colorCd;

        colorCd = colorCd + "*";

        String paintType = null;
        String maker = null;

        // Paint type and maker narrow the search only when they exist.
        if (mPaintType != null)
            paintType = mPaintType.getCode();

        if (mMaker != null)
            maker = mMaker.getCode();

        WebApi.getColorList(paintType, maker, colorCd, null, new WebApi.OnResponseListener() {
            @Override
            public void onResponse(WebApi.ResultItem resultItem) {
                if (!resultItem.isSuccessful) {
                    Node xml = resultItem.xml;
                    if (xml == null)
                        return;

                    NodeList list = xml.getFirstChild().getChildNodes();

                    String status = null;
                    String message = null;
                    int count = 0;
                    for (int i = 0; i < list.getLength(); i++) {
                        Node node = list.item(i);
                        if (node.getNodeName().equals("status")) {
                            status = node.getTextContent();
                        } else if (node.getNodeName().equals("message")) {
                            message = node.getTextContent();
                        } else if (node.getNodeName().equals("returned_count")) {
                            count = Integer.parseInt(node.getTextContent()); //返却数
                            break;
                        }
                    }

                    if (status.equals("OK")) {
                        mBranchList = new ColorInfo[count];

                        int k = 0;

                        for (int i = 0; i < list.getLength(); i++) {
                            Node node = list.item(i);
                            if (node.getNodeName().equals("color_cd")) {
                                ColorInfo color = new ColorInfo();
                                color.setData(node);
                                // The current colour's position is taken from its stored id so the
                                // branch arrows match where it sits in the list.
                                if (color.getColorId().equals(mLastBranchColorId)) {
                                    mNowBranchIndex = k;
                                }
                                mBranchList[k++] = color;
                            }
                        }

                        postHandler(new Runnable() {
                            @Override
                            public void run() {
                                adjustBranchDirButton();
                            }
                        });

                    }

                    return;
                }
            }
        });
    }

    /**
     * The right arrow shows when a later branch exists and the left arrow when an earlier one
     * does; with 3 branches at index 0 only the right arrow shows.
     */
    private void adjustBranchDirButton() {
        ImageView leftButton = (ImageView) findViewById(R.id.mixButtonLeft);
        ImageView rightButton = (ImageView) findViewById(R.id.mixButtonRight);

        if ((mBranchList != null) && (mBranchList.length > 0)) {
            if (mNowBranchIndex < mBranchList.length - 1) {
                rightButton.setVisibility(View.VISIBLE);
            } else {
                rightButton.setVisibility(View.INVISIBLE);
            }

            if (mNowBranchIndex > 0) {
                leftButton.setVisibility(View.VISIBLE);
            } else {
                leftButton.setVisibility(View.INVISIBLE);
            }
        } else {
            leftButton.setVisibility(View.INVISIBLE);
            rightButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The left arrow goes to the previous branch and the right arrow to the next; up and down go
     * to the previous and next page.
     */
    public void clickMixLeft(View v) {
        rightSwipe();
    }

    public void clickMixRight(View v) {
        leftSwipe();
    }

    public void clickMixUp(View v) {
        clickLeftButton(v);
    }

    public void clickMixDown(View v) {
        clickRightButton(v);
    }

    /**
     * Puts the change list, the line, the paging and both table lists back to their starting
     * values, so the next fetch for a branch colour is stored as the base tables; the spinner is
     * moved back to its default entry.
     */
    private void clearForBranchChange() {
        mChangeList = new String[1];
        mChangeNameList = new String[1];

        mChangeList[0] = mPaintType.getCode();
        mChangeNameList[0] = getString(R.string.paintChange);

        mNowLineCode = mPaintType.getCode();

        mNowHorPage = 0;
        mMaxHorPage = 0;

        mOkikaeIndex = -1;
        mNowTableClear = true;

        mSelectButtonChanged = false;

        mMixingTableList = null;
        mDifMixingTableList = null;

        setSelectButton(mChangeList[0]);
    }
}
