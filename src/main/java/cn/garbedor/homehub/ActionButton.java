/*
 * Wraps a platform button so it can switch into a loading state that shows an animated glyph
 * beside its label, or alone when space is short. The text color and background that callers set
 * are kept in fields and reapplied by refreshInk and refreshBackground. Those two swap in a dimmed
 * look while the button is disabled and not loading. loading(true) saves the current compound
 * drawables and padding, and loading(false) puts them back. The window and visibility callbacks
 * keep the glyph running only while it is loading and shown, and onDraw lays out glyph and label
 * itself while a glyph exists.
 */
package cn.garbedor.homehub;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;

final class ActionButton extends Button {
  private Drawable normalBackground;
  private LoadingGlyph glyph;
  private Drawable[] previous;
  private int ink, previousPadding;
  /**
   * Package-visible, but change it through loading(boolean) so the saved drawables, glyph and
   * colors stay in step with it.
   */
  boolean loading;

  ActionButton(Context context) {
    super(context);
    // A polite live region lets accessibility services announce label changes such as the switch
    // into loading.
    setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
  }

  @Override public void setTextColor(int color) {
    ink = color;
    refreshInk();
  }

  private void refreshInk() {
    // While loading, ink is used for every state. Otherwise the disabled state gets its own color
    // and ink covers all other states.
    super.setTextColor(loading ? ColorStateList.valueOf(ink)
        : new ColorStateList(
            new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
            new int[]{0xFF5F6B62, ink}));
    if (glyph != null) {
      glyph.color = ink;
    }
  }

  @Override public void setBackground(Drawable background) {
    normalBackground = background;
    refreshBackground();
  }

  private void refreshBackground() {
    // Loading keeps the normal background even when the button is also disabled.
    if (isEnabled() || loading) {
      super.setBackground(normalBackground);
      return;
    }
    var density = getResources().getDisplayMetrics().density;
    var disabled = new GradientDrawable();
    disabled.setColor(0xFFE8ECE7);
    disabled.setCornerRadius(14 * density);
    // The stroke is the density rounded, but at least one pixel; density 1.5 gives 2px.
    disabled.setStroke(Math.max(1, Math.round(density)), 0xFFD8DDD6);
    super.setBackground(disabled);
  }

  @Override public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (!enabled) {
      MiaoMotion.release(this);
    }
    refreshBackground();
  }

  void loading(boolean active) {
    // Repeated calls with the same value return early, so the saved drawables are never
    // overwritten with the glyph.
    if (loading == active) return;
    loading = active;
    MiaoMotion.settle(this);
    if (active) {
      previous = getCompoundDrawables();
      previousPadding = getCompoundDrawablePadding();
      glyph = new LoadingGlyph(this, ink);
      setCompoundDrawablePadding(Math.round(8 * getResources().getDisplayMetrics().density));
      setCompoundDrawables(glyph, null, null, null);
      glyph.active(true);
    } else {
      if (glyph != null) {
        glyph.active(false);
      }
      if (previous != null) {
        setCompoundDrawables(previous[0], previous[1], previous[2], previous[3]);
      }
      setCompoundDrawablePadding(previousPadding);
      glyph = null;
      previous = null;
    }
    setAlpha(1);
    refreshInk();
    refreshBackground();
    invalidate();
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (glyph != null) glyph.active(loading);
  }

  @Override protected void onDetachedFromWindow() {
    if (glyph != null) glyph.active(false);
    super.onDetachedFromWindow();
  }

  @Override protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (glyph != null) glyph.active(loading && visibility == View.VISIBLE);
  }

  @Override protected void onVisibilityChanged(View changed, int visibility) {
    super.onVisibilityChanged(changed, visibility);
    if (glyph != null) glyph.active(loading && isShown());
  }

  /**
   * The glyph is positioned by onDraw rather than in the compound drawable slot, so its frame
   * changes redraw the whole view.
   */
  @Override public void invalidateDrawable(Drawable drawable) {
    if (drawable == glyph) {
      invalidate();
    } else {
      super.invalidateDrawable(drawable);
    }
  }

  @Override protected void onDraw(Canvas canvas) {
    if (glyph == null) {
      super.onDraw(canvas);
      return;
    }
    canvas.save();
    canvas.translate(getScrollX(), getScrollY());
    glyph.color = getCurrentTextColor();
    var label = getText().toString();
    var labelWidth = getPaint().measureText(label);
    var contentWidth = labelWidth + glyph.size + getCompoundDrawablePadding();
    var size = glyph.size;
    // Too narrow for glyph and label together: draw only the centered glyph.
    var stack = contentWidth > getWidth() - getPaddingLeft() - getPaddingRight();
    // Example: width 200, side paddings 16 each, label 100, glyph 24, drawable padding 12 give
    // content 136, which fits in 168. The glyph then starts at (200-136)/2 = 32 and the text at
    // 32+24+12 = 68.
    var indicatorLeft = stack
        ? (getWidth() - size) / 2f
        : (getWidth() - contentWidth) / 2f;
    glyph.setBounds(Math.round(indicatorLeft), (getHeight() - size) / 2,
        Math.round(indicatorLeft) + size, (getHeight() + size) / 2);
    glyph.draw(canvas);
    if (!stack) {
      getPaint().setColor(getCurrentTextColor());
      // Ascent is negative, so subtracting half of ascent plus descent centers the text
      // vertically.
      var baseline = getHeight() / 2f
          - (getPaint().ascent() + getPaint().descent()) / 2f;
      canvas.drawText(label, indicatorLeft + size + getCompoundDrawablePadding(),
          baseline, getPaint());
    }
    canvas.restore();
  }
}
