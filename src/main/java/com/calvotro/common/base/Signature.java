/*
 * Records a handwritten signature as strokes, each a list of [x, y] integer points, and passes it
 * between components as a Parcelable. Points come from startStroke and addToStroke, which append
 * to the newest stroke, or from copying a Signature2. A signature parcels as a typed list of
 * strokes, each writing its points as a plain list, and the Parcel constructors read them back in
 * that order. formatSignature4 flattens all strokes into a single text form.
 */
package com.calvotro.common.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.Signature2;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class Signature implements Parcelable {
    /**
     * Vector-backed list; each point inside is a two-element list, x then y.
     */
    public List<Stroke> strokes = new Vector<Stroke>();
    public Signature() {}

    public Signature(Parcel in) {
        in.readTypedList(strokes, Stroke.CREATOR);
    }

    public Signature(Signature2 sig) {
        this();
        // Copies point by point through addPoint, so any negative coordinate is stored as 0.
        for(Signature2.Stroke stroke : sig.strokes) {
            Stroke s = new Stroke();
            for(Signature2.Point point : stroke.points) {
                s.addPoint(point.x, point.y);
            }
            strokes.add(s);
        }
    }

    public void startStroke(int x, int y) {
        strokes.add(new Stroke(x, y));
    }

    /**
     * Appends to the newest stroke. With no stroke started, the index is -1, so the point is
     * dropped and an error is logged.
     */
    public void addToStroke(int x, int y) {
        try {
            strokes.get(strokes.size()-1).addPoint(x, y);
        } catch(ArrayIndexOutOfBoundsException e) {
            ALog.e(this, "array index in addToStroke");
        }

    }

    public void clear() {
        strokes.clear();
    }

    /**
     * Writes each point as x,y followed by ^ and ends each stroke with 0,65535^, then swaps the
     * last ^ for ~. For example, one stroke of (1,2),(3,4) gives 1,2^3,4^0,65535~. Needs at least
     * one stroke, since removing the trailing ^ assumes the text is not empty.
     */
    public String formatSignature4() {
        StringBuilder sb = new StringBuilder();
        for (Stroke stroke : strokes) {
            for (List<Integer> point : stroke.points) {
                sb.append(point.get(0) + "," + point.get(1) + "^");
            }
            sb.append("0,65535" + "^");
        }
        // Remove the final ^
        sb.deleteCharAt(sb.length()-1);
        sb.append("~");
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Signature{");
        for(Stroke stroke : strokes) {
            sb.append(stroke.toString());
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strokes go out as a typed list, which the Parcel constructor reads back with
        // Stroke.CREATOR.
        dest.writeTypedList(strokes);
    }

    public static final Parcelable.Creator<Signature> CREATOR = new Parcelable.Creator<Signature>() {
        public Signature createFromParcel(Parcel in) {
            return new Signature(in);
        }

        public Signature[] newArray(int size) {
            return new Signature[size];
        }
    };

    public static class Stroke implements Parcelable {

        public List<List<Integer>> points = new Vector<List<Integer>>();

        public Stroke() {}

        public Stroke(Parcel in) {
            // Reads back the point list that writeToParcel wrote with writeList.
            in.readList(points, null);
        }

        /**
         * Clamps negative coordinates to 0 before storing, as addPoint does; (-5, 12) becomes [0,
         * 12].
         */
        public Stroke(int x, int y) {
            x = (x<0)?0:x;
            y = (y<0)?0:y;
            points.add(Utils.asList(x, y));
        }

        public void addPoint(int x, int y) {
            x = (x<0)?0:x;
            y = (y<0)?0:y;
            points.add(Utils.asList(x, y));
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("stroke{");
            for(List<Integer> point : points) {
                // Locale.US keeps the digits ASCII whatever the device locale.
                sb.append(String.format(Locale.US, "[%d,%d],", point.get(0), point.get(1)));
            }
            sb.append("}");
            return sb.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeList(points);
        }

        public static final Parcelable.Creator<Stroke> CREATOR = new Parcelable.Creator<Stroke>() {
            public Stroke createFromParcel(Parcel in) {
                return new Stroke(in);
            }

            public Stroke[] newArray(int size) {
                return new Stroke[size];
            }
        };

    }
}
