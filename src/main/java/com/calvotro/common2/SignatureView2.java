/*
 * Captures a signature from touch events, recording integer points into a Signature2 and drawing
 * them as one smoothed Path with a round, white, 3px stroke by default. A down event starts a
 * stroke and move events extend it. An up event ends the path segment and notifies the listener
 * when the stroke has more than one point. When the view gets a size or a new signature, the
 * signature is transformed to the view's dimensions and the path is rebuilt from all of its
 * strokes.
 */
package com.calvotro.common2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView2 extends View {

  public interface SignatureListener {
    void onStart();
    void onStroke();
    void onClear();
  }

  private Paint paint = new Paint(Paint.DITHER_FLAG);
  private Path path = new Path();
  /**
   * Last touch position, used as the quadratic control point for the next segment.
   */
  private float mX, mY;

  protected Signature2 signature = new Signature2();

  private SignatureListener listener = null;

  private boolean leftAligned = false;
  private boolean expand = false;

  public SignatureView2(Context context, AttributeSet attrs) {
    super(context, attrs);

    paint.setAntiAlias(true);
    paint.setDither(true);
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(3);
  }

  public void setPaintColor(int color) {
    paint.setColor(color);
  }

  public void setListener(SignatureListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawPath( path, paint );
  }

  /**
   * Moves the path pen and opens a new stroke in the signature, rounding the coordinates to ints.
   */
  private void touch_start(float x, float y) {
    path.moveTo(x, y);

    // New stroke
    signature.startStroke(Math.round(x), Math.round(y));
    if (listener != null) {
      listener.onStart();
    }

    mX = x;
    mY = y;
  }

  private void touch_move(float x, float y) {
    // A move with no recorded stroke, such as right after a new empty signature, starts one
    // instead.
    if (signature.isEmpty()) {
      touch_start(x, y);
    } else {
      float dx = Math.abs(x - mX);
      float dy = Math.abs(y - mY);
      // Moves under 2px on both axes are dropped from both the path and the signature, yet mX and
      // mY still advance, so (10,10) to (11,11) adds nothing. Kept moves curve through the
      // previous point to the midpoint, which smooths the line.
      if (dx >= 2 || dy >= 2) {
        path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
        signature.addToStroke(Math.round(x), Math.round(y));
      }
      mX = x;
      mY = y;
    }
  }

  private void touch_up() {
    path.lineTo(mX, mY);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) {
      // While disabled nothing is drawn; the event is consumed only if the view is clickable or
      // long-clickable.
      return isClickable() || isLongClickable();
    }

    float x = event.getX();
    float y = event.getY();

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        touch_start(x, y);
        invalidate();
        break;
      case MotionEvent.ACTION_MOVE:
        touch_move(x, y);
        invalidate();
        break;
      case MotionEvent.ACTION_UP:
        // If we actually got a stroke, send a notification
        Signature2.Stroke lastStroke = signature.getLastStroke();
        // A tap leaves a one-point stroke, so it never triggers onStroke.
        if ((lastStroke != null) && (lastStroke.size() > 1)) {
          if (listener != null) {
            listener.onStroke();
          }
        }
        touch_up();
        invalidate();
        break;
      default:
        // do nothing
    }

    return true;
  }

  /**
   * Before layout the width and height are 0, so resizeSignature does nothing here and
   * onSizeChanged applies it later.
   */
  public void setSignature(Signature2 signature) {
    this.signature = signature;

    // Setup the strokes list
    resizeSignature(getWidth(), getHeight());
    postInvalidate();
  }

  /**
   * Skipped for zero sizes. Otherwise it rescales the signature in place, applying expand and
   * leftAligned only here, and then rebuilds the path.
   */
  protected void resizeSignature(int w, int h) {
    if (w > 0 && h > 0) {
      // Adjust the world coordinate system to the dimensions of the canvas
      signature.transform(w, h, expand);
      if (leftAligned) {
        signature.leftAlign();
      }

      // Setup the strokes list
      drawStrokes();
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    resizeSignature(w, h);
  }

  /**
   * Rebuilds the path from every stroke with the same curve scheme as touch_move. Each stroke
   * needs at least one point, and a single-point stroke yields a zero-length line.
   */
  protected void drawStrokes() {
    path.reset();
    for (Signature2.Stroke s : signature.strokes) {
      // draw the first point
      int prevX = s.points.get(0). x, prevY = s.points.get(0).y;
      path.moveTo(prevX, prevY);

      // Now draw the points in between the first and last
      for (int i = 1; i < s.points.size()-1; i++) {
        int currX = s.points.get(i).x, currY = s.points.get(i).y;
        path.quadTo(prevX, prevY, (prevX + currX)/2, (prevY + currY)/2);
        prevX = currX;
        prevY = currY;
      }

      // draw a line to the last point
      int lastX = Math.max(0, s.points.get(s.points.size()-1).x), lastY = Math.max(0, s.points.get(s.points.size()-1).y);
      path.lineTo(lastX, lastY);
    }
  }

  public Signature2 getSignature() {
    return signature;
  }

  /**
   * Takes effect at the next resizeSignature, so set it before layout or before setSignature.
   */
  public void setLeftAligned(boolean leftAligned) {
    this.leftAligned = leftAligned;
  }

  public void setExpand(boolean expand) {
    this.expand = expand;
  }
}
