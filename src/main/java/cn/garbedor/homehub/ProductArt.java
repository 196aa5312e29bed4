/*
 * Draws a device illustration for one of several fixed symbol strings, using only Canvas
 * primitives on a shared Paint. onDraw fits a 120 by 120 unit drawing into the largest centred
 * square of the view and paints a soft radial halo. It then picks one branch by comparing symbol
 * with each known string, and any other value gets a generic shape. The active and sleeping flags
 * and the color field only change colours and add marks inside those branches, so a change to them
 * shows only after the view redraws.
 */
package cn.garbedor.homehub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

final class ProductArt extends View {
  /**
   * Shared by every shape in onDraw, so any style, colour or shader left by one step carries into
   * the next unless that step resets it.
   */
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  String symbol;
  /**
   * Read only by the two status branches in onDraw; every other symbol uses fixed colours.
   */
  int color = 0xFF29352F;
  boolean active;
  boolean sleeping;

  /**
   * symbol must not be null, because onDraw calls symbol.equals on it.
   */
  ProductArt(Context context, String symbol) {
    super(context);
    this.symbol = symbol;
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  /**
   * Coordinates are in the 120-unit space, because onDraw has already translated and scaled the
   * canvas before calling this.
   */
  void fill(Canvas c, int color, float l, float t, float r, float b, float rad) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(color);
    c.drawRoundRect(l, t, r, b, rad, rad, paint);
  }

  /**
   * Restores FILL afterwards because later steps call drawCircle or drawOval straight after a line
   * and rely on a filled paint.
   */
  void line(Canvas c, int color, float x1, float y1, float x2, float y2, float w) {
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(color);
    paint.setStrokeWidth(w);
    paint.setStrokeCap(Paint.Cap.ROUND);
    c.drawLine(x1, y1, x2, y2, paint);
    paint.setStyle(Paint.Style.FILL);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Example: a 300 by 200 view gives maxSize 200, left 50, top 0 and u = 200 / 120 ≈ 1.67, so
    // the 120-unit drawing fills the centred 200-pixel square.
    float maxSize = Math.min(getWidth(), getHeight());
    float left = (getWidth() - maxSize) / 2f;
    float top = (getHeight() - maxSize) / 2f;
    // Paired with the restore at the end, so the translate and scale do not stay on the canvas
    // after this view has drawn.
    canvas.save();
    canvas.translate(left, top);
    float u = maxSize / 120f;
    canvas.scale(u, u);
    // The halo fades from a warm tint when active, or a pale one otherwise, to transparent at
    // radius 56.
    paint.setShader(new RadialGradient(60, 56, 56,
        new int[] {active ? 0xFFFFF2D9 : 0xFFF0F2EB, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
    canvas.drawCircle(60, 56, 56, paint);
    // Cleared after each gradient draw, because a set shader supplies the colour and later solid
    // fills would otherwise be painted with the gradient.
    paint.setShader(null);
    if (symbol.equals("门锁")) {
      fill(canvas, 0xFFD4DBEA, 45, 10, 79, 110, 10);
      fill(canvas, 0xFF283743, 42, 7, 76, 106, 9);
      fill(canvas, 0xFF162431, 46, 12, 72, 53, 6);
      // Draws a 3 by 3 grid of dots at x 51, 59, 67 and y 24, 32, 40.
      for (int j = 0; j < 3; j++) {
        for (int i = 0; i < 3; i++) {
          paint.setColor(0xFF8498A7);
          canvas.drawCircle(51 + i * 8, 24 + j * 8, 1.6f, paint);
        }
      }
      fill(canvas, 0xFF43596A, 50, 58, 101, 67, 5);
      fill(canvas, 0xFF162431, 49, 81, 69, 97, 4);
      paint.setColor(0xFF728395);
      canvas.drawCircle(59, 89, 4, paint);
      // Two small z glyphs at the upper right appear only while sleeping.
      if (sleeping) {
        paint.setColor(0xFF5F6B62);
        paint.setTextSize(14);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText("z", 86, 24, paint);
        canvas.drawText("z", 96, 16, paint);
      }
    } else if (symbol.equals("灯光")) {
      fill(canvas, 0xFFC4A68C, 52, 83, 68, 99, 4);
      line(canvas, 0xFF92765E, 53, 88, 67, 88, 2);
      line(canvas, 0xFF92765E, 53, 93, 67, 93, 2);
      // The bulb and its neck share one gradient, which is warmer and brighter when active.
      paint.setShader(
          new LinearGradient(33, 20, 85, 80, new int[] {active ? 0xFFFFE5A4 : 0xFFFFFCF6,
              active ? 0xFFFFC862 : 0xFFE4D2BD}, null, Shader.TileMode.CLAMP));
      canvas.drawCircle(60, 48, 29, paint);
      canvas.drawRoundRect(47, 65, 73, 86, 8, 8, paint);
      paint.setShader(null);
      line(canvas, active ? 0xFFDAAA49 : 0xFFAA896A, 52, 72, 52, 53, 2);
      line(canvas, active ? 0xFFDAAA49 : 0xFFAA896A, 68, 72, 68, 53, 2);
      line(canvas, active ? 0xFFDAAA49 : 0xFFAA896A, 52, 53, 68, 53, 2);
      // Four short strokes around the bulb appear only when active.
      if (active) {
        line(canvas, 0xFFEAC164, 19, 48, 12, 48, 3);
        line(canvas, 0xFFEAC164, 101, 48, 108, 48, 3);
        line(canvas, 0xFFEAC164, 31, 19, 26, 14, 3);
        line(canvas, 0xFFEAC164, 89, 19, 94, 14, 3);
      }
    } else if (symbol.equals("空调")) {
      fill(canvas, 0xFFCDB298, 10, 36, 110, 73, 10);
      fill(canvas, 0xFFFFFCF6, 8, 31, 108, 67, 9);
      line(canvas, 0xFFAF937A, 17, 59, 99, 59, 3);
      line(canvas, 0xFFAF937A, 17, 64, 99, 64, 2);
      // The status dot is green when active and brown otherwise, and the three strokes below the
      // unit appear only when active.
      paint.setColor(active ? 0xFF35624D : 0xFF9D8065);
      canvas.drawCircle(94, 44, 2, paint);
      if (active) {
        line(canvas, 0xFFCFA175, 37, 77, 31, 94, 3);
        line(canvas, 0xFFCFA175, 60, 77, 60, 99, 3);
        line(canvas, 0xFFCFA175, 83, 77, 89, 94, 3);
      }
    } else if (symbol.equals("电视")) {
      fill(canvas, 0xFF27394B, 7, 19, 113, 87, 6);
      // The screen gradient ends in a lighter blue when active.
      paint.setShader(new LinearGradient(14, 25, 108, 81,
          new int[] {0xFF182A46, active ? 0xFF728EE9 : 0xFF42597B}, null, Shader.TileMode.CLAMP));
      canvas.drawRoundRect(12, 24, 108, 81, 3, 3, paint);
      paint.setShader(null);
      line(canvas, 0xFF728399, 37, 91, 31, 100, 4);
      line(canvas, 0xFF728399, 83, 91, 89, 100, 4);
    } else if (symbol.equals("扫地机")) {
      paint.setColor(0xFFBFA68C);
      // Drawn first and shifted 8 units down, this oval shows as a rim below the gradient top.
      canvas.drawOval(11, 33, 109, 106, paint);
      paint.setShader(new LinearGradient(15, 26, 98, 94,
          new int[] {0xFFFCFDFF, 0xFFE4D4BF}, null, Shader.TileMode.CLAMP));
      canvas.drawOval(11, 25, 109, 98, paint);
      paint.setShader(null);
      fill(canvas, 0xFFD3BEA5, 47, 37, 72, 56, 8);
      line(canvas, active ? 0xFF35624D : 0xFF9E856A, 59, 63, 66, 63, 2);
    } else if (symbol.equals("宠物")) {
      paint.setColor(0xFFD7C1AC);
      canvas.drawOval(18, 93, 104, 111, paint);
      paint.setShader(new LinearGradient(20, 14, 101, 104,
          new int[] {0xFFFFFCF5, 0xFFE5D4BD}, null, Shader.TileMode.CLAMP));
      canvas.drawRoundRect(18, 15, 102, 104, 25, 25, paint);
      paint.setShader(null);
      fill(canvas, 0xFFB89C7C, 28, 37, 92, 94, 23);
      paint.setShader(new LinearGradient(35, 39, 88, 92,
          new int[] {0xFF6F6050, 0xFF3E3B35}, null, Shader.TileMode.CLAMP));
      canvas.drawRoundRect(33, 42, 87, 90, 20, 20, paint);
      paint.setShader(null);
      fill(canvas, 0xFFCBBBA1, 35, 77, 85, 89, 8);
      fill(canvas, 0xFFF7EDDD, 23, 94, 97, 105, 8);
      paint.setColor(0xFFB38B68);
      canvas.drawOval(53, 26, 65, 33, paint);
      paint.setColor(0xFFF5E5D1);
      canvas.drawCircle(91, 70, 3, paint);
      paint.setColor(0xFFA57D60);
      canvas.drawOval(47, 97, 55, 102, paint);
      for (int i = 0; i < 3; i++) {
        canvas.drawCircle(47 + i * 4, 95, 1.3f, paint);
      }
    } else if (symbol.equals("断连") || symbol.equals("等待")) {
      paint.setColor(color);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(4);
      canvas.drawCircle(60, 60, 30, paint);
      if (symbol.equals("断连")) {
        line(canvas, color, 41, 79, 79, 41, 4);
      } else {
        line(canvas, color, 60, 41, 60, 60, 4);
        line(canvas, color, 60, 60, 75, 69, 4);
      }
      paint.setStyle(Paint.Style.FILL);
    } else {
      fill(canvas, 0xFFCCB298, 28, 19, 94, 104, 15);
      fill(canvas, 0xFFFFFBF3, 25, 15, 91, 99, 15);
      paint.setColor(active ? 0xFF35624D : 0xFFA28A6E);
      canvas.drawCircle(58, 34, 3, paint);
      line(canvas, 0xFF8B6B4E, 47, 52, 47, 62, 4);
      line(canvas, 0xFF8B6B4E, 69, 52, 69, 62, 4);
      line(canvas, 0xFF8B6B4E, 58, 71, 58, 78, 4);
    }
    canvas.restore();
  }

}
