/*
 * Holds a maker's code, name and group, read from the child elements of an XML node and passed
 * between components as a Parcelable.
 */
package jp.co.calbeto.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Maker implements Parcelable {

    private String mCode;
    private String mName;
    private String mGroup;

    /**
     * Parcelable インターフェースの実装
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written as code, name, group, the exact order in which the Parcel constructor
     * reads them back.
     */
    public void writeToParcel(Parcel out, int dest) {
        out.writeString(mCode);
        out.writeString(mName);
        out.writeString(mGroup);
    }

    private Maker(Parcel in) {
        mCode = in.readString();
        mName = in.readString();
        mGroup = in.readString();
    }

    public static final Parcelable.Creator<Maker> CREATOR
            = new Parcelable.Creator<Maker>() {
        public Maker createFromParcel(Parcel in) {
            return new Maker(in);
        }

        public Maker[] newArray(int size) {
            return new Maker[size];
        }
    };

    public Maker() {
    }

    /**
     * Matches direct children by exact element name. Text nodes and unknown tags are skipped, the
     * last occurrence of a repeated tag wins, and an absent tag leaves its field unchanged.
     */
    public void setData(Node node) {
        NodeList nodeList = node.getChildNodes(); //子要素のを取得
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node n = nodeList.item(i);
            if (n.getNodeName().equals("code")) {
                mCode = n.getTextContent();
            } else if (n.getNodeName().equals("name")) {
                mName = n.getTextContent();
            } else if (n.getNodeName().equals("group")) {
                mGroup = n.getTextContent();
            }
        }
    }

    // Getter
    public String getCode() {
        return mCode;
    }
    public String getName() {
        return mName;
    }
    public String getGroup() {
        return mGroup;
    }
}
