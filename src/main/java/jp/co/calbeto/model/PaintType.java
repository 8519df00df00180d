/*
 * Holds a paint type's code and name, filled either from the child elements of an XML DOM node or
 * from a Parcel so instances can be passed between Android components.
 */
package jp.co.calbeto.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PaintType implements Parcelable {

	private String mCode;
	private String mName;

	/**
	 * Only direct children named code or name are read and other children are skipped; a missing
	 * element leaves that field as it was, null on a new instance.
	 */
	public void setData(Node node) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node nd = children.item(i);
			if (nd.getNodeName().equals("code")) {
				mCode = nd.getTextContent();
			} else if (nd.getNodeName().equals("name")) {
				mName = nd.getTextContent();
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor reads the fields in this same order, so both must change
		// together.
		dest.writeString(mCode);
		dest.writeString(mName);
	}

	private PaintType(Parcel in) {
		mCode = in.readString();
		mName = in.readString();
	}

	public static final Parcelable.Creator<PaintType> CREATOR = new Parcelable.Creator<PaintType>() {
		public PaintType createFromParcel(Parcel in) {
			return new PaintType(in);
		}

		public PaintType[] newArray(int size) {
			return new PaintType[size];
		}
	};

	public PaintType() {

	}

	public String getCode() {
		return mCode;
	}

	public String getName() {
		return mName;
	}
}
