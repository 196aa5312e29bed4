/*
 * Draws a compact on/off switch whose thumb slides between ends, or, when the target is not
 * usable, a filled circle with a right-pointing chevron. Callers push state through state(), which
 * either animates the shared position field from 0 to 1 over 240 ms or snaps it, and onDraw reads
 * that field to place the thumb. The busy flag drives the LoadingGlyph, drawn inside the thumb.
 * Attach, detach and visibility callbacks re-send the glyph's active flag so it is active only
 * while busy and shown.
 */
package cn.garbedor.homehub;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.PathInterpolator;

final class PowerToggle extends View {
    final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final LoadingGlyph glyph = new LoadingGlyph(this, 0xFF5F6B62);
    ValueAnimator slide;
    boolean on;
    boolean usable;
    boolean busy;
    /**
     * Stays false until the first state() call, so the first state is snapped into place rather
     * than animated from the default position.
     */
    boolean initialized;
    /**
     * 0 puts the thumb at the left end and 1 at the right end; values in between occur only while
     * slide is running.
     */
    float position;

    PowerToggle(Context c) { super(c); glyph.setCallback(this); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }

    void state(boolean on, boolean usable, boolean busy) {
        boolean changed = initialized && this.on != on;
        this.on = on; this.usable = usable; initialized = true;
        float target = on ? 1f : 0f;
        if (isAttachedToWindow() && MiaoMotion.enabled(getContext())) {
            // When on did not change, a repeat call snaps position only if no slide is running, so
            // re-sending the same state mid-animation does not cut the slide short.
            if (changed) {
                if (slide != null) slide.cancel();
                // The slide starts from the current position rather than 0 or 1, so reversing
                // mid-slide continues smoothly from where the thumb is.
                slide = ValueAnimator.ofFloat(position, target);
                slide.setDuration(240);
                slide.setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f));
                slide.addUpdateListener(a -> { position = (float) a.getAnimatedValue(); invalidate(); });
                slide.start();
            } else if (slide == null || !slide.isRunning()) position = target;
        } else { if (slide != null) slide.cancel(); slide = null; position = target; }
        // The glyph is only told about busy when the flag actually flips.
        if (this.busy != busy) {
            this.busy = busy;
            glyph.active(busy);
        }
        invalidate();
    }

    /**
     * Accepting the glyph here lets invalidations raised by the glyph redraw this view.
     */
    @Override protected boolean verifyDrawable(Drawable what) { return what == glyph || super.verifyDrawable(what); }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); glyph.active(busy); }

    @Override protected void onDetachedFromWindow() {
        // Cancelling and snapping position means a view attached again later draws its final state
        // instead of a frozen mid-slide thumb.
        if (slide != null) slide.cancel(); slide = null; position = on ? 1f : 0f; glyph.active(false); super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); glyph.active(busy && visibility == VISIBLE); }

    /**
     * isShown() also checks the ancestors, so hiding a parent stops the glyph too.
     */
    @Override protected void onVisibilityChanged(View changedView, int visibility) { super.onVisibilityChanged(changedView, visibility); glyph.active(busy && isShown()); }

    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        float density = getResources().getDisplayMetrics().density;
        pen.setStyle(Paint.Style.FILL);
        if (!usable) {
            pen.setColor(0xFFE8ECE7); float cx = width / 2f, cy = height / 2f;
            canvas.drawCircle(cx, cy, 16f * density, pen);
            pen.setStyle(Paint.Style.STROKE); pen.setColor(0xFF5F6B62);
            pen.setStrokeWidth(1.8f * density); pen.setStrokeCap(Paint.Cap.ROUND); pen.setStrokeJoin(Paint.Join.ROUND);
            Path arrow = new Path();
            arrow.moveTo(cx - 2f * density, cy - 5f * density);
            arrow.lineTo(cx + 3f * density, cy);
            arrow.lineTo(cx - 2f * density, cy + 5f * density);
            canvas.drawPath(arrow, pen); return;
        }
        // The track is at most 52 dp wide and 30 dp high, centred in the view. For example, at
        // density 2 in a 200 by 60 px view, switchWidth is min(200, 104) = 104, left is 48 and top
        // is 0.
        float switchWidth = Math.min(width, 52f * density), switchHeight = 30f * density;
        float left = (width - switchWidth) / 2f, top = (height - switchHeight) / 2f;
        pen.setColor(on ? 0xFF35624D : 0xFFDCE3DA);
        canvas.drawRoundRect(left, top, left + switchWidth, top + switchHeight, 15f * density, 15f * density, pen);
        if (!on) {
            pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(density); pen.setColor(0xFFC6D0C4);
            float inset = density / 2f;
            canvas.drawRoundRect(left + inset, top + inset, left + switchWidth - inset, top + switchHeight - inset, 15f * density, 15f * density, pen);
        }
        pen.setStyle(Paint.Style.FILL);
        // The thumb centre travels switchWidth minus switchHeight. With the numbers above, it
        // moves from 48 + 30 = 78 px at position 0 to 78 + 44 = 122 px at position 1, and its 24
        // px radius keeps it 6 px inside each end of the track.
        float thumbCenter = left + 15f * density + (switchWidth - switchHeight) * position;
        // A translucent copy offset one dp downward is drawn first so that it shows as a shadow
        // under the white thumb.
        pen.setColor(0x16000000); canvas.drawCircle(thumbCenter, height / 2f + density, 12f * density, pen);
        pen.setColor(0xFFFFFFFF); canvas.drawCircle(thumbCenter, height / 2f, 12f * density, pen);
        if (busy) {
            float loadingRadius = 8f * density;
            // The glyph gets a 16 dp square centred on the thumb, so it moves with the slide.
            glyph.setBounds(Math.round(thumbCenter - loadingRadius), Math.round(height / 2f - loadingRadius), Math.round(thumbCenter + loadingRadius), Math.round(height / 2f + loadingRadius));
            glyph.draw(canvas);
        }
    }
}
