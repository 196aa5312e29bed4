/*
 * Provides UI motion helpers: an entrance fade-and-lift, press scaling, debounced click actions,
 * dialog window animations and a drag-to-dismiss sheet handle. A weak map keeps one Motion record
 * per view, holding its running entrance and press animators and its last click time. motion()
 * creates that record lazily and hooks detachment to settle(), which cancels the animators and
 * restores the resting state. Every animation checks enabled(), which honours the system animator
 * setting and the "reduce_motion" preference, and snaps straight to the final state when motion is
 * off.
 */
package cn.garbedor.homehub;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.PathInterpolator;

import java.util.WeakHashMap;

final class MiaoMotion {
  private static final PathInterpolator EASE = new PathInterpolator(0.2f, 0f, 0.2f, 1f);
  /**
   * Weak keys let a view be garbage-collected once nothing else refers to it.
   */
  private static final WeakHashMap<View, Motion> prepared = new WeakHashMap<>();

  static boolean enabled(Context context) {
    return ValueAnimator.areAnimatorsEnabled()
        && !context.getSharedPreferences("native", Context.MODE_PRIVATE)
        .getBoolean("reduce_motion", false);
  }

  private static Motion motion(View view) {
    Motion current = prepared.get(view);
    if (current != null) return current;
    current = new Motion();
    prepared.put(view, current);
    // The listener is added only when the record is first created, so each view gets a single one.
    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View attached) { }
      @Override public void onViewDetachedFromWindow(View detached) { settle(detached); }
    });
    return current;
  }

  static void settle(View view) {
    Motion current = prepared.get(view);
    if (current != null) {
      if (current.entrance != null) current.entrance.cancel();
      if (current.press != null) current.press.cancel();
      current.entrance = null;
      current.press = null;
    }
    view.setAlpha(1f);
    view.setTranslationY(0f);
    view.setScaleX(1f);
    view.setScaleY(1f);
  }

  static void release(View view) {
    Motion current = prepared.get(view);
    if (current != null && current.press != null) {
      current.press.cancel();
      current.press = null;
    }
    view.setScaleX(1f);
    view.setScaleY(1f);
  }

  static void enter(View view) {
    Motion current = motion(view);
    // The view is reset before the enabled check, so an entrance with motion off leaves the view
    // at rest.
    if (current.entrance != null) current.entrance.cancel();
    view.setAlpha(1f);
    view.setTranslationY(0f);
    if (!enabled(view.getContext())) return;
    // The entrance moves from 6 dp below and alpha 0.88 up to the resting state over 220 ms.
    final float lift = 6 * view.getResources().getDisplayMetrics().density;
    final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    current.entrance = animator;
    animator.setDuration(220);
    animator.setInterpolator(EASE);
    animator.addUpdateListener(value -> {
      final float progress = (float) value.getAnimatedValue();
      view.setAlpha(0.88f + 0.12f * progress);
      view.setTranslationY(lift * (1f - progress));
    });
    animator.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        // Only the animator still recorded as current clears the slot, so a stale end callback
        // cannot wipe out a newer animation.
        if (current.entrance == animation) {
          current.entrance = null;
          view.setAlpha(1f);
          view.setTranslationY(0f);
        }
      }
    });
    animator.start();
  }

  private static void press(View view, float target, long duration) {
    final Motion current = motion(view);
    if (current.press != null) current.press.cancel();
    if (!enabled(view.getContext()) || !view.isEnabled()) {
      release(view);
      return;
    }
    // Starting from the current scale lets a release during a press animate back smoothly from
    // wherever the press had reached.
    final float start = view.getScaleX();
    final ValueAnimator animator = ValueAnimator.ofFloat(start, target);
    current.press = animator;
    animator.setDuration(duration);
    animator.setInterpolator(EASE);
    animator.addUpdateListener(value -> {
      final float scale = (float) value.getAnimatedValue();
      view.setScaleX(scale);
      view.setScaleY(scale);
    });
    animator.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        if (current.press == animation) current.press = null;
      }
    });
    animator.start();
  }

  static void interactive(View view) {
    motion(view);
    // Never consume the event, so the view's own touch and click handling still runs.
    view.setOnTouchListener((touched, event) -> {
      final int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN) {
        // A press shrinks the view to 98.5% in 100 ms, and release or cancel returns it to full
        // size in 180 ms.
        press(touched, 0.985f, 100);
      } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        press(touched, 1f, 180);
      }
      return false;
    });
  }

  /** Applies the named window animation style, or none when motion is off. */
  static void window(Dialog dialog, String animationName) {
    if (dialog.getWindow() == null) return;
    final Context context = dialog.getContext();
    // A resource id of 0 clears the window animations, and getIdentifier also returns 0 for an
    // unknown style name.
    final int animation = enabled(context)
        ? context.getResources().getIdentifier(animationName, "style",
        context.getPackageName()) : 0;
    dialog.getWindow().setWindowAnimations(animation);
  }

  /** Lets the sheet be dismissed by pulling the handle down. */
  static void dismissHandle(View handle, View sheet, Dialog dialog) {
    // Single-element arrays give the lambda state that persists between touch events.
    final float[] touchY = {0};
    final float[] pulled = {0};
    handle.setContentDescription("向下滑动关闭");
    handle.setOnTouchListener((view, event) -> {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        touchY[0] = event.getRawY();
        pulled[0] = 0;
        return true;
      }
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
        // Upward drags clamp to 0, so the sheet never rises above its resting place.
        pulled[0] = Math.max(0, event.getRawY() - touchY[0]);
        sheet.setTranslationY(pulled[0]);
        return true;
      }
      if (event.getActionMasked() == MotionEvent.ACTION_UP
          || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
        // The threshold is the smaller of 15% of the sheet height and 120 dp; for example, a 600
        // px sheet at density 3 gives min(90, 360) = 90 px.
        float threshold = Math.min(sheet.getHeight() * 0.15F,
            view.getResources().getDisplayMetrics().density * 120);
        // A cancel never dismisses; a short pull animates back when motion is on and otherwise
        // snaps to 0.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && pulled[0] > threshold) {
          dialog.dismiss();
        } else if (enabled(view.getContext())) {
          sheet.animate().translationY(0).setDuration(170).setInterpolator(EASE).start();
          return true;
        }
        sheet.setTranslationY(0);
        return true;
      }
      return false;
    });
  }

  static void action(View view, Runnable run) {
    interactive(view);
    final Motion current = motion(view);
    view.setOnClickListener(clicked -> {
      if (!clicked.isEnabled()) return;
      final long time = SystemClock.elapsedRealtime();
      // Clicks within 350 ms of the last accepted one are dropped, and the initial -1000 lets the
      // first click through.
      if (time - current.clicked < 350) return;
      current.clicked = time;
      if (run != null) run.run();
    });
  }

  private static final class Motion {
    ValueAnimator entrance;
    ValueAnimator press;
    long clicked = -1000;
  }
}
