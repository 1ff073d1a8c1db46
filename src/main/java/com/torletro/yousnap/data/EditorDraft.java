/*
 * Carries one page's editing choices between screens as a Parcelable. The Parcel constructor reads
 * the fields in the same order writeToParcel writes them: enhanceMode, rotateDegree, then the
 * corner array. Any new field must be added at the same place in both methods, or every later
 * field will read the wrong value.
 */
package com.torletro.yousnap.data;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The editor's unsaved choices for one page (enhance mode, user rotation and corners in display
 * orientation), handed to the ink screen.
 */
public class EditorDraft implements Parcelable {
    public int enhanceMode;
    public int rotateDegree;
    public Point[] pcsCorners;

    public EditorDraft() {
    }

    protected EditorDraft(Parcel in) {
        enhanceMode = in.readInt();
        rotateDegree = in.readInt();
        // createTypedArray returns null when a null array was written, so pcsCorners may arrive
        // null.
        pcsCorners = in.createTypedArray(Point.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(enhanceMode);
        dest.writeInt(rotateDegree);
        dest.writeTypedArray(pcsCorners, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<EditorDraft> CREATOR = new Parcelable.Creator<EditorDraft>() {
        @Override
        public EditorDraft createFromParcel(Parcel in) {
            return new EditorDraft(in);
        }

        @Override
        public EditorDraft[] newArray(int size) {
            return new EditorDraft[size];
        }
    };
}
