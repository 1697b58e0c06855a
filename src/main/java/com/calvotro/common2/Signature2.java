package com.calvotro.common2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A signature as strokes of points in view coordinates. transform fits it into a view of another size.
 */
public class Signature2 implements Parcelable {

  public final List<Stroke> strokes = new ArrayList<Stroke>();

  public Signature2() {
  }

  public void startStroke(int x, int y) {
    Stroke stroke = new Stroke();
    stroke.points.add(new Point(x, y));
    strokes.add(stroke);
  }

  /** Adds a point to the last stroke, starting one when there is none. */
  public void addToStroke(int x, int y) {
    if (strokes.isEmpty()) {
      startStroke(x, y);
    } else {
      getLastStroke().points.add(new Point(x, y));
    }
  }

  public Stroke getLastStroke() {
    return strokes.isEmpty() ? null : strokes.get(strokes.size() - 1);
  }

  public boolean isEmpty() {
    return strokes.isEmpty();
  }

  /**
   * Scales the points to fit a width by height view, keeping the proportions, and centres them. Without
   * expand a signature that already fits keeps its size.
   */
  public void transform(int width, int height, boolean expand) {
    int[] box = bounds();
    if (box == null) {
      return;
    }
    int w = Math.max(box[2] - box[0], 1);
    int h = Math.max(box[3] - box[1], 1);
    float scale = Math.min((float) (width - 1) / w, (float) (height - 1) / h);
    if (!expand) {
      scale = Math.min(scale, 1f);
    }
    float offsetX = (width - w * scale) / 2;
    float offsetY = (height - h * scale) / 2;
    for (Stroke stroke : strokes) {
      for (Point p : stroke.points) {
        p.x = Math.round((p.x - box[0]) * scale + offsetX);
        p.y = Math.round((p.y - box[1]) * scale + offsetY);
      }
    }
  }

  /** Moves the points left so the leftmost one is at x = 0. */
  public void leftAlign() {
    int[] box = bounds();
    if (box == null) {
      return;
    }
    for (Stroke stroke : strokes) {
      for (Point p : stroke.points) {
        p.x -= box[0];
      }
    }
  }

  /** {minX, minY, maxX, maxY}, or null without points. */
  private int[] bounds() {
    int[] box = null;
    for (Stroke stroke : strokes) {
      for (Point p : stroke.points) {
        if (box == null) {
          box = new int[] { p.x, p.y, p.x, p.y };
        } else {
          box[0] = Math.min(box[0], p.x);
          box[1] = Math.min(box[1], p.y);
          box[2] = Math.max(box[2], p.x);
          box[3] = Math.max(box[3], p.y);
        }
      }
    }
    return box;
  }

  public static class Stroke {
    public final List<Point> points = new ArrayList<Point>();

    public int size() {
      return points.size();
    }
  }

  public static class Point {
    public int x;
    public int y;

    public Point(int x, int y) {
      this.x = x;
      this.y = y;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /** The stroke count, then for each stroke its point count and the points as x, y pairs. */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(strokes.size());
    for (Stroke stroke : strokes) {
      dest.writeInt(stroke.points.size());
      for (Point p : stroke.points) {
        dest.writeInt(p.x);
        dest.writeInt(p.y);
      }
    }
  }

  public static final Parcelable.Creator<Signature2> CREATOR = new Parcelable.Creator<Signature2>() {
    @Override
    public Signature2 createFromParcel(Parcel in) {
      Signature2 signature = new Signature2();
      int strokes = in.readInt();
      for (int s = 0; s < strokes; s++) {
        Stroke stroke = new Stroke();
        int points = in.readInt();
        for (int p = 0; p < points; p++) {
          stroke.points.add(new Point(in.readInt(), in.readInt()));
        }
        signature.strokes.add(stroke);
      }
      return signature;
    }

    @Override
    public Signature2[] newArray(int size) {
      return new Signature2[size];
    }
  };
}
