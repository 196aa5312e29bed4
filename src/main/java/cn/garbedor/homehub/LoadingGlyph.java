/*
 * Draws a small loading spinner: a faint full ring with a bright arc that rotates and changes
 * length while active. draw() computes the arc from uptime and schedules run(), which invalidates
 * and leads to the next draw. active() sets the running flag and cancels any pending frame. The
 * arc freezes when motion is disabled or the owner view is not showing.
 */
package cn.garbedor.homehub;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

final class LoadingGlyph extends Drawable implements Runnable {
  final View owner;
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * Side length in pixels for 18 dp, for example 54 px at density 3.
   */
  final int size;
  int color;
  boolean running;
  /**
   * Keeps each draw from queuing a second frame while one is already pending.
   */
  boolean scheduled;

  LoadingGlyph(View owner, int color) {
    this.owner = owner;
    this.color = color;
    size = Math.round(18 * owner.getResources().getDisplayMetrics().density);
    setBounds(0, 0, size, size);
  }

  void active(boolean active) {
    running = active;
    // Cancelling the pending frame and clearing the flag lets the next draw schedule afresh,
    // whether the spinner is stopping or restarting.
    unscheduleSelf(this);
    scheduled = false;
    invalidateSelf();
  }

  @Override
  public void draw(Canvas canvas) {
    final Rect bounds = getBounds();
    // The stroke is 10% of the width, and an inset of 1.5 strokes keeps the round caps inside the
    // bounds; at 54 px that is a 5.4 px stroke and an 8.1 px inset.
    final float stroke = bounds.width() * 0.1F;
    final float inset = stroke * 1.5F;
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(stroke);
    paint.setColor(color);
    paint.setAlpha(55);
    canvas.drawOval(bounds.left + inset, bounds.top + inset,
        bounds.right - inset, bounds.bottom - inset, paint);
    paint.setAlpha(255);

    final boolean animate = running && MiaoMotion.enabled(owner.getContext());
    final float phase = (SystemClock.uptimeMillis() % 1400L) / 1400F;
    // An angle of -90 puts the arc start at the top; when idle, the arc stays fixed at 100 degrees
    // from there, while animated sweeps range from 60 to 140.
    final float rotation = animate ? phase * 360F - 90F : -90F;
    // The arc length pulses once per 1400 ms rotation.
    final float sweep = animate
        ? 100F + (float) Math.sin(phase * Math.PI * 2) * 40F : 100F;
    canvas.drawArc(bounds.left + inset, bounds.top + inset,
        bounds.right - inset, bounds.bottom - inset, rotation, sweep, false, paint);
    if (animate && owner.isAttachedToWindow() && owner.isShown()
        && owner.getWindowVisibility() == View.VISIBLE && !scheduled) {
      scheduled = true;
      // Redraw roughly once per frame while visible.
      scheduleSelf(this, SystemClock.uptimeMillis() + 16L);
    }
  }

  @Override
  public void run() {
    scheduled = false;
    if (running) invalidateSelf();
  }

  @Override public int getIntrinsicWidth() { return size; }
  @Override public int getIntrinsicHeight() { return size; }
  /**
   * Alpha and colour filters are ignored; the colour comes only from the color field.
   */
  @Override public void setAlpha(int alpha) { }
  @Override public void setColorFilter(ColorFilter colorFilter) { }
  @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
