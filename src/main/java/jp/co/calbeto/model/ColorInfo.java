/*
 * Holds one color record read from the child elements of an XML DOM node, and carries it between
 * Android components as a Parcelable. setData fills the scalar fields and the three-slot coat,
 * rank and tone arrays, then derives a compact list of the non-empty tone color IDs. writeToParcel
 * and the Parcel constructor write and read every field in one fixed order. getToneColorIdMax ties
 * these together: it counts the non-empty tone IDs, which sizes the compact list both when setData
 * builds it and when it is read back from a parcel.
 */
package jp.co.calbeto.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 調色から呼び出す色情報コンテナ
 *
 */
public class ColorInfo implements Parcelable {

	/**
	 * Scalar fields hold the text of each matching child element; they stay null when the element
	 * is absent, and a later setData only overwrites them, never clears them.
	 */
	private String mColorId; ///< Color ID
	private String mType; ///< 塗色種別
	private String mPaintType; ///< メーカー系ベース種別
	private String mMaker; ///< メーカー
	private String mColorCd; ///< メーカーコード
	private String mColorName; ///< 色名
	private String mCarType; ///< Model
	private String mNtkNo; ///< Grade
	private String mHbc; ///< HBC
	private String mColorGrp; ///< カラーグループ
	private String mColorType; ///< 車種別色
	private String mYear; ///< Year
	private String mPart; ///< Part
	private String mColorSample; ///< カラーサンプル
	private String mRank; ///< 必要塗装
	private String mComm1; ///< コメント
	private String mComm2; ///< コメント

	/**
	 * Each of these seven arrays has three slots, one per numbered element (suffix 1 to 3, or
	 * tone1 to tone3); a slot stays null when its element is missing.
	 */
	private String mCoatNameList[]; ///< コート名リスト
	private String mRankList[]; ///< コート別必要塗装リスト
	private String mCoatCommList[]; ///< コート別コメントリスト
	private String mTonePaintTypeList[]; ///< トーンカラーペイントタイプリスト
	private String mToneMakerList[]; ///< トーンカラーメーカーリスト
	private String mToneColorCdList[]; ///< トーンカラーコードリスト
	private String mToneColorIdList[]; ///< トーンカラーIDリスト
	// 有効TONE選定用
	private String mOkToneColorIdList[]; ///< 有効トーンカラーIDリスト
	// 情報文字列
	private String popup; ///< 情報文字列

	/**
	 * Parcelable インターフェースの実装
	 */
	@Override
	public int describeContents() {
		// Zero because the parcel holds only strings and string arrays.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This field order is the wire format: the Parcel constructor reads in exactly this
		// sequence, so adding or moving a field means changing both places.
		out.writeString(mColorId);
		out.writeString(mType);
		out.writeString(mPaintType);
		out.writeString(mMaker);
		out.writeString(mColorCd);
		out.writeString(mColorName);
		out.writeString(mCarType);
		out.writeString(mNtkNo);
		out.writeString(mHbc);
		out.writeString(mColorGrp);
		out.writeString(mColorType);
		out.writeString(mYear);
		out.writeString(mPart);
		out.writeString(mColorSample);
		out.writeString(mRank);
		out.writeString(mComm1);
		out.writeString(mComm2);

		out.writeStringArray(mCoatNameList);
		out.writeStringArray(mRankList);
		out.writeStringArray(mCoatCommList);
		out.writeStringArray(mTonePaintTypeList);
		out.writeStringArray(mToneMakerList);
		out.writeStringArray(mToneColorCdList);
		out.writeStringArray(mToneColorIdList);

		// Written after the tone ID list because the reader can only size this array once the tone
		// ID list is restored.
		out.writeStringArray(mOkToneColorIdList);

		out.writeString(popup);
	}

	/**
	 * Rebuilds an instance from writeToParcel output. readStringArray fills a preallocated array,
	 * so each array is created here with the length the writer produced, which is three for the
	 * fixed lists.
	 */
	private ColorInfo(Parcel in) {
		mCoatNameList = new String[3];
		mRankList = new String[3];
		mCoatCommList = new String[3];
		mTonePaintTypeList = new String[3];
		mToneMakerList = new String[3];
		mToneColorCdList = new String[3];
		mToneColorIdList = new String[3];
		mColorId = in.readString();
		mType = in.readString();
		mPaintType = in.readString();
		mMaker = in.readString();
		mColorCd = in.readString();
		mColorName = in.readString();
		mCarType = in.readString();
		mNtkNo = in.readString();
		mHbc = in.readString();
		mColorGrp = in.readString();
		mColorType = in.readString();
		mYear = in.readString();
		mPart = in.readString();
		mColorSample = in.readString();
		mRank = in.readString();
		mComm1 = in.readString();
		mComm2 = in.readString();

		in.readStringArray(mCoatNameList);
		in.readStringArray(mRankList);
		in.readStringArray(mCoatCommList);
		in.readStringArray(mTonePaintTypeList);
		in.readStringArray(mToneMakerList);
		in.readStringArray(mToneColorCdList);
		in.readStringArray(mToneColorIdList);

		// 有効TONEリスト要素数取得
		int tone_max = getToneColorIdMax();
		// 有効TONEリスト読み込み
		mOkToneColorIdList = new String[tone_max];
		// Sized by counting the non-empty entries in the tone ID list just read; e.g. tone IDs
		// {"101", "", "303"} give a length of 2, matching the list setData built.
		in.readStringArray(mOkToneColorIdList);

		popup = in.readString();
	}
	public static final Parcelable.Creator<ColorInfo> CREATOR
			= new Parcelable.Creator<ColorInfo>() {
		public ColorInfo createFromParcel(Parcel in) {
			return new ColorInfo(in);
		}

		public ColorInfo[] newArray(int size) {
			return new ColorInfo[size];
		}
	};

	/**
	 * Leaves every field null; getToneColorIdMax returns 0 until setData or the Parcel constructor
	 * fills the arrays.
	 */
	public ColorInfo() {
	}

	/**
	 * Replaces the arrays with fresh three-slot ones and an empty compact list, then scans the
	 * direct children of node and matches each by exact element name; text nodes and unknown tags
	 * match nothing. If a tag repeats, its last occurrence wins.
	 */
	public void setData(Node node) {
		// nodeから必要データ読み込み
		mCoatNameList = new String[3];
		mRankList = new String[3];
		mCoatCommList = new String[3];
		mTonePaintTypeList = new String[3];
		mToneMakerList = new String[3];
		mToneColorCdList = new String[3];
		mToneColorIdList = new String[3];
		// 有効TONE
		mOkToneColorIdList = new String[0];
		NodeList nodeList = node.getChildNodes(); //子要素のを取得
		for(int i=0; i<nodeList.getLength(); i++){
			Node n = nodeList.item(i);
			if(n.getNodeName().equals("color_id")){
				mColorId = n.getTextContent();
			}else if(n.getNodeName().equals("type")){
				mType = n.getTextContent();
			}else if(n.getNodeName().equals("painttype")){
				mPaintType = n.getTextContent();
			}else if(n.getNodeName().equals("maker")){
				mMaker = n.getTextContent();
			}else if(n.getNodeName().equals("color_cd")){
				mColorCd = n.getTextContent();
			}else if(n.getNodeName().equals("color_name")){
				mColorName = n.getTextContent();
			}else if(n.getNodeName().equals("car_type")){
				mCarType = n.getTextContent();
			}else if(n.getNodeName().equals("ntk_no")){
				mNtkNo = n.getTextContent();
			}else if(n.getNodeName().equals("hbc")){
				mHbc = n.getTextContent();
			}else if(n.getNodeName().equals("color_grp")){
				mColorGrp = n.getTextContent();
			}else if(n.getNodeName().equals("color_type")){
				mColorType = n.getTextContent();
			}else if(n.getNodeName().equals("year")){
				mYear = n.getTextContent();
			}else if(n.getNodeName().equals("part")){
				mPart = n.getTextContent();
			}else if(n.getNodeName().equals("color_sample")){
				mColorSample = n.getTextContent();
			}else if(n.getNodeName().equals("rank")){
				mRank = n.getTextContent();
			}else if(n.getNodeName().equals("comm1")){
				mComm1 = n.getTextContent();
			}else if(n.getNodeName().equals("comm2")){
				mComm2 = n.getTextContent();
			}else if(n.getNodeName().equals("coat_name_1")){
				// The numeric suffix picks the slot: coat_name_1 goes to index 0 and coat_name_3
				// to index 2. The same mapping holds for the rank, coat comment and tone tags
				// below.
				mCoatNameList[0] = n.getTextContent();
			}else if(n.getNodeName().equals("coat_name_2")){
				mCoatNameList[1] = n.getTextContent();
			}else if(n.getNodeName().equals("coat_name_3")){
				mCoatNameList[2] = n.getTextContent();
			}else if(n.getNodeName().equals("rank_1")){
				mRankList[0] = n.getTextContent();
			}else if(n.getNodeName().equals("rank_2")){
				mRankList[1] = n.getTextContent();
			}else if(n.getNodeName().equals("rank_3")){
				mRankList[2] = n.getTextContent();
			}else if(n.getNodeName().equals("coat_comm_1")){
				mCoatCommList[0] = n.getTextContent();
			}else if(n.getNodeName().equals("coat_comm_2")){
				mCoatCommList[1] = n.getTextContent();
			}else if(n.getNodeName().equals("coat_comm_3")){
				mCoatCommList[2] = n.getTextContent();
			}else if(n.getNodeName().equals("tone1_painttype")){
				mTonePaintTypeList[0] = n.getTextContent();
			}else if(n.getNodeName().equals("tone2_painttype")){
				mTonePaintTypeList[1] = n.getTextContent();
			}else if(n.getNodeName().equals("tone3_painttype")){
				mTonePaintTypeList[2] = n.getTextContent();
			}else if(n.getNodeName().equals("tone1_maker")){
				mToneMakerList[0] = n.getTextContent();
			}else if(n.getNodeName().equals("tone2_maker")){
				mToneMakerList[1] = n.getTextContent();
			}else if(n.getNodeName().equals("tone3_maker")){
				mToneMakerList[2] = n.getTextContent();
			}else if(n.getNodeName().equals("tone1_color_cd")){
				mToneColorCdList[0] = n.getTextContent();
			}else if(n.getNodeName().equals("tone2_color_cd")){
				mToneColorCdList[1] = n.getTextContent();
			}else if(n.getNodeName().equals("tone3_color_cd")){
				mToneColorCdList[2] = n.getTextContent();
			}else if(n.getNodeName().equals("tone1_color_id")){
				mToneColorIdList[0] = n.getTextContent();
			}else if(n.getNodeName().equals("tone2_color_id")){
				mToneColorIdList[1] = n.getTextContent();
			}else if(n.getNodeName().equals("tone3_color_id")){
				mToneColorIdList[2] = n.getTextContent();
			}else if(n.getNodeName().equals("popup")){
				// 情報文字列
				popup = n.getTextContent();
			}
		}
		// 有効TONE設定
		int tone_max = getToneColorIdMax();
		// With no usable tone ID, the compact list stays the empty array assigned above and is
		// never null.
		if (0 < tone_max) {
			mOkToneColorIdList = new String[tone_max];
			int count = 0;
			// Copies the non-empty IDs in slot order to the front of the list; count cannot pass
			// tone_max because the same null-or-empty test produced tone_max. For {null, "202",
			// "303"} the result is {"202", "303"}.
			for (int i = 0; i < mToneColorIdList.length; i++) {
				if ((null != mToneColorIdList[i])
						&& (false == (mToneColorIdList[i].equals("")))) {
					mOkToneColorIdList[count] = new String(mToneColorIdList[i]);
					++count;
				}
			}
		}
	}

	// ゲッター
	public String getColorId() {
		return mColorId;
	}
	public String getType() {
		return mType;
	}
	public String getPaintType() {
		return mPaintType;
	}
	public String getMaker() {
		return mMaker;
	}
	public String getColorCd() {
		return mColorCd;
	}
	public String getColorName() {
		return mColorName;
	}
	public String getCarType() {
		return mCarType;
	}
	public String getNtkNo() {
		return mNtkNo;
	}
	public String getHbc() {
		return mHbc;
	}
	public String getColorGrp() {
		return mColorGrp;
	}
	public String getColorType() {
		return mColorType;
	}
	public String getYear() {
		return mYear;
	}
	public String getPart() {
		return mPart;
	}
	public String getColorSample() {
		return mColorSample;
	}
	public String getRank() {
		return mRank;
	}
	public String getComm1() {
		return mComm1;
	}
	public String getComm2() {
		return mComm2;
	}
	/**
	 * Array getters return the stored arrays themselves, so writes by the caller change this
	 * object.
	 */
	public String[] getCoatNameList() {
		return mCoatNameList;
	}
	public String[] getRankList() {
		return mRankList;
	}
	public String[] getCoatCommList() {
		return mCoatCommList;
	}
	public String[] getTonePaintTypeList() {
		return mTonePaintTypeList;
	}
	public String[] getToneMakerList() {
		return mToneMakerList;
	}
	public String[] getToneColorCdList() {
		return mToneColorCdList;
	}
	public String[] getToneColorIdList() {
		return mToneColorIdList;
	}
	// 有効TONE
	public String[] getOkToneColorIdList() {
		return mOkToneColorIdList;
	}

	/**
	 * 情報文字列 getter
	 * @return 情報文字列
	 */
	public String getPopup() { return popup; }

	/**
	 * 有効TONE COLOR IDリスト最大要素数取得
	 * @return 有効TONE COLOR IDリスト最大要素数
	 */
	public int getToneColorIdMax(){
		// Counts tone ID slots that are neither null nor empty, giving 0 to 3 after setData;
		// returns 0 when the list was never allocated.
		int tone_max = 0;
		if (null == mToneColorIdList) {
			return tone_max;
		}

		for(int i = 0; i < mToneColorIdList.length; i++) {
			if((null != mToneColorIdList[i]) &&
					(false == (mToneColorIdList[i].equals("")))) {
				++tone_max;
			}
		}

		return tone_max;
	}
}
