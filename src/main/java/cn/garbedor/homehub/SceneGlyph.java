/*
 * Wraps a NativeActivity.Mark view as a square Drawable and picks the mark's symbol from words in
 * a scene title. The mark is laid out once in the constructor at the size from activity.dp(18f),
 * and draw paints it at the drawable's bounds.
 */
package cn.garbedor.homehub;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class SceneGlyph extends Drawable {
  final NativeActivity.Mark mark;
  final int size;

  SceneGlyph(NativeActivity activity, String title, int color) {
    mark = new NativeActivity.Mark(activity, symbol(title), color);
    size = activity.dp(18f);
    mark.layout(0, 0, size, size);
    setBounds(0, 0, size, size);
  }

  /**
   * Checks substrings in this order and returns the first match, so a title containing both 离家 and
   * 灯 maps to 离家, and a title matching none of them maps to 播放.
   */
  static String symbol(String title) {
    if (title.contains("离家")) return "离家";
    if (title.contains("睡") || title.contains("晚安")) return "月亮";
    if (title.contains("灯") || title.contains("照明")) return "灯光";
    if (title.contains("空调") || title.contains("制冷")) return "空调";
    if (title.contains("观影")) return "电视";
    return title.contains("回家") ? "家庭" : "播放";
  }

  @Override public int getIntrinsicWidth() { return size; }
  @Override public int getIntrinsicHeight() { return size; }
  @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  @Override public void setAlpha(int alpha) { }
  @Override public void setColorFilter(ColorFilter colorFilter) { }

  @Override public void draw(Canvas canvas) {
    int saved = canvas.save();
    // Moves the origin to the current bounds, because the mark was laid out at 0,0.
    canvas.translate(getBounds().left, getBounds().top);
    mark.draw(canvas);
    canvas.restoreToCount(saved);
  }
}
