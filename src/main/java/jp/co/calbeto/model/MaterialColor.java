/*
 * Models one material color parsed from an XML node, with three nested lists of related colors
 * (substitute, dependent and different-line products), each built as a MaterialColor tree by
 * recursive setData calls. Besides the parsed strings, it carries public working state (numeric
 * values, selection indexes and flags) that callers update and read back through the formatting
 * getters. As a Parcelable it writes only the parsed strings and nested lists, so that working
 * state returns to its defaults after a round trip.
 */
package jp.co.calbeto.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MaterialColor implements Parcelable {

	private String mLine; ///< LINE
	private String mCode; ///< CODE
	private String mName; ///< カラー名
	private String mRatio; ///< RATIO
	private String mDensity; ///< DENSITY
	private String mAbbreviation; ///< 略称
	private String mPrice; ///< PRICE
	private String mFactor; ///< FACTOR

	/**
	 * Each list is null unless setData saw a positive count for it.
	 */
	private MaterialColor[] mSubsList; ///< 代用品リスト
	private MaterialColor[] mDependentList; ///< 依存品リスト
	private MaterialColor[] mDiffLineList; ///< 異ライン品リスト

	public double mRatioVal; ///< RATIO
	public double mGramVal; ///< グラム
	public double mMlVal; ///< MLVAL
	public double mDifRatioVal; ///< 差分RATIO
	/**
	 * Minus one means no entry of the matching list is selected.
	 */
	public int mNowDiffIndex = -1; ///< 差分ライン選択インデックス
	public int mNowSubsIndex = -1; ///< 代用品選択インデックス

	public boolean mNowSub; ///< 代用品表示中 TRUE 選択中でない FALSE
	public boolean mDuplicated; ///< 選択色用 色重複版
	public boolean mWasCalc; ///< 調色実行済みの場合TRUE
	public boolean mNowReplaced; ///< 代用品Replaced表示中 TRUE 選択中でない FALSE
	public String mNowSubsBaseColorNo; ///< 代用品の時,元のBaseColor

	/**
	 * Parcelable インターフェースの実装
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Nested lists go through writeParcelableArray, with each element passing through this same
	 * method, so whole trees enter the parcel; a null list reads back as null.
	 */
	public void writeToParcel(Parcel out, int dest) {
		out.writeString(mLine);
		out.writeString(mCode);
		out.writeString(mName);
		out.writeString(mRatio);
		out.writeString(mDensity);
		out.writeString(mAbbreviation);
		out.writeString(mPrice);
		out.writeParcelableArray(mSubsList, 0);
		out.writeParcelableArray(mDependentList, 0);
		out.writeParcelableArray(mDiffLineList, 0);
	}

	/**
	 * Resets the flags; the public numeric fields keep their defaults (0, and -1 for both indexes)
	 * because the writer never stores them.
	 */
	private MaterialColor(Parcel in) {
		mNowSub = false;
		mDuplicated = false;
		mWasCalc = false;
		mNowReplaced = false;
		mLine = in.readString();
		mCode = in.readString();
		mName = in.readString();
		mRatio = in.readString();
		mDensity = in.readString();
		mAbbreviation = in.readString();
		mPrice = in.readString();

		// readParcelableArray returns Parcelable[], so each element is cast into a newly typed
		// MaterialColor array; the class loader is what recreates the nested elements.
		Parcelable[] tempSubsList = in.readParcelableArray(MaterialColor.class.getClassLoader());
		if (null != tempSubsList) {
			mSubsList = new MaterialColor[tempSubsList.length];
			for (int i = 0; i < tempSubsList.length; i++) {
				mSubsList[i] = (MaterialColor) tempSubsList[i];
			}
		}
		Parcelable[] tempDependentList = in.readParcelableArray(MaterialColor.class.getClassLoader());
		if (null != tempDependentList) {
			mDependentList = new MaterialColor[tempDependentList.length];
			for (int i = 0; i < tempDependentList.length; i++) {
				mDependentList[i] = (MaterialColor) tempDependentList[i];
			}
		}
		Parcelable[] tempDiffLineList = in.readParcelableArray(MaterialColor.class.getClassLoader());
		if (null != tempDiffLineList) {
			mDiffLineList = new MaterialColor[tempDiffLineList.length];
			for (int i = 0; i < tempDiffLineList.length; i++) {
				mDiffLineList[i] = (MaterialColor) tempDiffLineList[i];
			}
		}
	}
	public static final Parcelable.Creator<MaterialColor> CREATOR
			= new Parcelable.Creator<MaterialColor>() {
		public MaterialColor createFromParcel(Parcel in) {
			return new MaterialColor(in);
		}

		public MaterialColor[] newArray(int size) {
			return new MaterialColor[size];
		}
	};

	public MaterialColor() {
		mNowSub = false;
		mDuplicated = false;
		mWasCalc = false;
		mNowReplaced = false;
	}

	/**
	 * Collects nested product nodes in document order while reading the scalar fields and the
	 * three *_count values, and builds the lists only after the scan, so a count element may come
	 * before or after its product elements.
	 */
	public void setData(Node node) {
		NodeList nodeList = node.getChildNodes(); //子要素のを取得
		// 子要素ノードの一時格納先(子要素の数まで入る)
		Node substituteProductList[] = new Node[nodeList.getLength()];
		Node differentLineProductList[] = new Node[nodeList.getLength()];
		Node dependentProductList[] = new Node[nodeList.getLength()];

		// Resets the substitute selection and display flags; mNowDiffIndex, mWasCalc and the
		// numeric fields keep their values.
		mNowSubsIndex = -1;
		mNowSub = false;
		mDuplicated = false;
		mNowReplaced = false;

		int substituteProductNum = 0;
		int dependentProductNum = 0;
		int differentLineProductNum = 0;

		int substituteProductNumIndex = 0;
		int dependentProductNumIndex = 0;
		int differentLineProductNumIndex = 0;

		for(int i=0; i<nodeList.getLength(); i++){
			Node n = nodeList.item(i);
			if(n.getNodeName().equals("line")){
				mLine = n.getTextContent();
			}else if(n.getNodeName().equals("code")){
				mCode = n.getTextContent();
			}else if(n.getNodeName().equals("name")){
				mName = n.getTextContent();
			}else if(n.getNodeName().equals("ratio")){
				mRatio = n.getTextContent();
			}else if(n.getNodeName().equals("density")){
				mDensity = n.getTextContent();
			}else if(n.getNodeName().equals("abbreviation")){
				mAbbreviation = n.getTextContent();
			}else if(n.getNodeName().equals("price")){
				mPrice = n.getTextContent();
			}else if(n.getNodeName().equals("factor")){
				mFactor = n.getTextContent();
			}else if(n.getNodeName().equals("substitute_product_count")){
				// Integer.parseInt throws NumberFormatException for empty or non-numeric text,
				// which aborts the whole setData.
				substituteProductNum = Integer.parseInt(n.getTextContent());
			}else if(n.getNodeName().equals("substitute_product")){
				// The holder arrays are sized to the child count, so this index cannot overrun.
				substituteProductList[substituteProductNumIndex] = n;
				substituteProductNumIndex++;
			}else if(n.getNodeName().equals("dependent_product_count")){
				dependentProductNum = Integer.parseInt(n.getTextContent());
			}else if(n.getNodeName().equals("dependent_product")){
				dependentProductList[dependentProductNumIndex] = n;
				dependentProductNumIndex++;
			}else if(n.getNodeName().equals("different_line_product_count")){
				differentLineProductNum = Integer.parseInt(n.getTextContent());
			}else if(n.getNodeName().equals("different_line_product")){
				differentLineProductList[differentLineProductNumIndex] = n;
				differentLineProductNumIndex++;
			}
		}
		// Builds exactly the declared count from the collected nodes in document order; e.g. a
		// count of 2 with three substitute_product elements uses only the first two. The count
		// must not exceed the elements present, since any slot beyond them is null.
		if(substituteProductNum > 0){
			mSubsList = new MaterialColor[substituteProductNum];
			for (int i = 0; i < substituteProductNum; i++) {
				Node n = substituteProductList[i];
				// Each nested color parses its own children recursively, including any deeper
				// product lists.
				MaterialColor materialColor = new MaterialColor();
				materialColor.setData(n);
				mSubsList[i] = materialColor;
			}
		}
		if(dependentProductNum > 0){
			mDependentList = new MaterialColor[dependentProductNum];
			for (int i = 0; i < dependentProductNum; i++) {
				Node n = dependentProductList[i];
				MaterialColor materialColor = new MaterialColor();
				materialColor.setData(n);
				mDependentList[i] = materialColor;
			}
		}
		if(differentLineProductNum > 0){
			mDiffLineList = new MaterialColor[differentLineProductNum];
			for (int i = 0; i < differentLineProductNum; i++) {
				Node n = differentLineProductList[i];
				MaterialColor materialColor = new MaterialColor();
				materialColor.setData(n);
				mDiffLineList[i] = materialColor;
			}
		}
	}

	/**
	 * Line "2" and code "105" give "2L 105".
	 */
	public String getColorNo(){
		return mLine + "L " + mCode;
	}
	// Getter
	public String getLine() {
		return mLine;
	}
	public String getCode() {
		return mCode;
	}
	public String getName() {
		return mName;
	}
	public String getRatio() {
		return mRatio;
	}
	public String getDensity() {
		return mDensity;
	}
	public String getFactor() {
		return mFactor;
	}

	public MaterialColor[] getSubsList() {
		return mSubsList;
	}
	public MaterialColor[] getDependentList() {
		return mDependentList;
	}
	public MaterialColor[] getDiffLineList() {
		return mDiffLineList;
	}

	/**
	 * Formats to two decimals in the default locale: 1.234 becomes "1.23", and some locales use a
	 * comma as the separator.
	 */
	public String getRatioVal(){
		return String.format("%.2f", mRatioVal);
	}
	/**
	 * One decimal place, so 12.36 shows as "12.4"; getMlVal formats the same way.
	 */
	public String getGramVal(){
      return String.format("%.1f", mGramVal);
	}
	public String getMlVal(){
      return String.format("%.1f", mMlVal);
	}
}
