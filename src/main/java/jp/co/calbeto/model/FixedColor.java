/*
 * Holds one result color of a mix (line, code and name, plus ratio, density and four derived
 * values) and moves between Activities as a Parcelable.
 */
package jp.co.calbeto.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 調色結果表示色コンテナ Activity間でParcelable形式でやり取りする
 *
 */
public class FixedColor implements Parcelable {

	private String mLine;
	private String mCode;
	private String mName;

	/**
	 * These numeric fields are public and callers set them directly; only ratio and density come
	 * from the five-argument constructor.
	 */
	public double mRatioVal; ///< RATIO
	public double mDensityVal; ///< DENSITY
	public double mTargetVal; ///< 基準濃度
	public double mRealVal; ///< 実濃度
	public double mErrorVal; ///< 誤差率
	public double mFixedRealVal; ///< 固定実濃度


	/**
	 * Parcelable インターフェースの実装
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the three strings, then the six doubles; the Parcel constructor must read them in the
	 * same order.
	 */
	public void writeToParcel(Parcel out, int dest) {
		out.writeString(mLine);
		out.writeString(mCode);
		out.writeString(mName);
		out.writeDouble(mRatioVal);
		out.writeDouble(mDensityVal);
		out.writeDouble(mTargetVal);
		out.writeDouble(mRealVal);
		out.writeDouble(mErrorVal);
		out.writeDouble(mFixedRealVal);
	}

	private FixedColor(Parcel in) {
		mLine = in.readString();
		mCode = in.readString();
		mName = in.readString();
		mRatioVal = in.readDouble();
		mDensityVal = in.readDouble();
		mTargetVal = in.readDouble();
		mRealVal = in.readDouble();
		mErrorVal = in.readDouble();
		mFixedRealVal = in.readDouble();
	}
	public static final Parcelable.Creator<FixedColor> CREATOR
			= new Parcelable.Creator<FixedColor>() {
		public FixedColor createFromParcel(Parcel in) {
			return new FixedColor(in);
		}

		public FixedColor[] newArray(int size) {
			return new FixedColor[size];
		}
	};

	public FixedColor() {
	}

	/**
	 * コンストラクタ
	 * @param line ライン
	 * @param code コード
	 * @param name カラー名
	 * @param ratio RATIO
	 * @param density DENSITY
	 */
	public FixedColor(String line, String code, String name, double ratio, double density) {
		mLine = line;
		mCode = code;
		mName = name;
		mRatioVal = ratio;
		mDensityVal = density;
		mTargetVal = 0;
		mRealVal = 0;
		mErrorVal = 0;
		mFixedRealVal = 0;
	}

	/**
	 * 調色結果からコードを取得
	 * @return 調色結果のライン・コード
	 */
	public String getColorNo() {
		// Joins line and code with "L ", so line "2" and code "105" give "2L 105".
		return mLine + "L " + mCode;
	}

	/**
 	 * 調色結果からカラー名を取得
 	 * @return 調色結果のカラー名
 	 */
	public String getName(){
		return mName;
	}

	/**
	 * 誤差率計算
	 */
	public void calcErrorVal(){
		// Ratio of real to target value, e.g. 0.9 / 1.0 gives 0.9; while mTargetVal is still 0,
		// the double division yields Infinity or NaN rather than throwing.
		mErrorVal = mRealVal / mTargetVal;
	}
}
