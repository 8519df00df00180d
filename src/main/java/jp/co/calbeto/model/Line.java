/*
 * Pairs a color ID with a line value, filled either from an XML node's child elements or directly
 * by setString, and carried between components as a Parcelable.
 */
package jp.co.calbeto.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Line implements Parcelable {

	private String mColorId;
	private String mLine;

	/**
	 * Parcelable インターフェースの実装
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * The order, color ID then line, must match the Parcel constructor.
	 */
	public void writeToParcel(Parcel out, int dest) {
		out.writeString(mColorId);
		out.writeString(mLine);
	}

	private Line(Parcel in) {
		mColorId = in.readString();
		mLine = in.readString();
	}
	public static final Parcelable.Creator<Line> CREATOR
			= new Parcelable.Creator<Line>() {
		public Line createFromParcel(Parcel in) {
			return new Line(in);
		}

		public Line[] newArray(int size) {
			return new Line[size];
		}
	};

	public Line() {
	}

	/**
	 * Reads only the color_id and line children; other children are ignored, and a field whose
	 * element is absent keeps its previous value.
	 */
	public void setData(Node node) {
		NodeList nodeList = node.getChildNodes(); //子要素のを取得
		for(int i=0; i<nodeList.getLength(); i++){
			Node n = nodeList.item(i);
			if(n.getNodeName().equals("color_id")){
				mColorId = n.getTextContent();
			}else if(n.getNodeName().equals("line")){
				mLine = n.getTextContent();
			}
		}
	}
	public void setString(String id, String line){
		mColorId = id;
		mLine = line;
	}

	// Getter
	public String getColorId() {
		return mColorId;
	}
	public String getLine() {
		return mLine;
	}
}
