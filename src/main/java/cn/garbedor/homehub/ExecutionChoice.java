/*
 * A two-option segmented control that chooses between "serial" and "parallel" execution, stored as
 * index 0 or 1. Any initial value other than "parallel" selects serial. The constructor builds
 * both option columns. A tap calls setSelection, which repaints and fires the single changed
 * callback. Accessibility services see each option as a checkable radio button, and onMeasure
 * gives both options the same height.
 */
package cn.garbedor.homehub;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ExecutionChoice extends LinearLayout {
    final NativeActivity activity;
    final List<LinearLayout> options = new ArrayList<>();
    int index;
    Runnable changed;

    ExecutionChoice(NativeActivity activity, String value) {
        super(activity);
        this.activity = activity;
        index = "parallel".equals(value) ? 1 : 0;
        setOrientation(HORIZONTAL);
        setBaselineAligned(false);
        setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
        setBackground(activity.shape(0xFFECEFE8, 16));
        // The tag lists the values in the same order as index.
        setTag(Arrays.asList("serial", "parallel"));
        for (int i = 0; i < 2; i++) {
            // A per-iteration copy, so each lambda below captures its own option number instead of
            // the loop variable.
            int choice = i;
            LinearLayout option = activity.column();
            option.setGravity(Gravity.CENTER);
            option.setPadding(activity.dp(6), activity.dp(9), activity.dp(6), activity.dp(9));
            option.setMinimumHeight(activity.dp(62));
            TextView label = activity.title(i == 0 ? "串行" : "并行", 15);
            label.setGravity(Gravity.CENTER);
            TextView detail = activity.text(i == 0 ? "按顺序执行" : "同时执行", 11, NativeActivity.MUTED);
            detail.setGravity(Gravity.CENTER);
            option.addView(label);
            option.addView(detail);
            option.setFocusable(true);
            option.setContentDescription(i == 0 ? "串行，按顺序执行" : "并行，同时执行");
            option.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo node) {
                    super.onInitializeAccessibilityNodeInfo(view, node);
                    node.setClassName("android.widget.RadioButton");
                    node.setCheckable(true);
                    // The checked state is read from index each time the node is built, so it
                    // follows the current selection.
                    node.setChecked(index == choice);
                }
            });
            MiaoMotion.action(option, () -> setSelection(choice));
            // Zero width with weight 1 splits the row equally; only the first option gets a right
            // margin, which forms the gap between the two.
            LayoutParams layout = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i == 0) layout.rightMargin = activity.dp(4);
            addView(option, layout);
            options.add(option);
        }
        paint();
    }

    String value() {
        return index == 0 ? "serial" : "parallel";
    }

    void setSelection(int value) {
        // Out-of-range or already-selected values are ignored, so the callback fires only on a
        // real change.
        if (value < 0 || value > 1 || value == index) return;
        index = value;
        paint();
        if (changed != null) changed.run();
    }

    /**
     * Replaces any earlier listener and runs it once at once, so the caller syncs with the initial
     * selection.
     */
    void listen(Runnable action) {
        changed = action;
        action.run();
    }

    void paint() {
        for (int i = 0; i < options.size(); i++) {
            LinearLayout option = options.get(i);
            option.setSelected(i == index);
            option.setBackground(activity.ripple(i == index ? Color.WHITE : Color.TRANSPARENT, 12));
            // Child 0 is the title label, because it was added before the detail text.
            TextView label = (TextView) option.getChildAt(0);
            label.setTextColor(i == index ? NativeActivity.ACCENT : NativeActivity.MUTED);
            option.setElevation(i == index ? activity.dp(1) : 0);
        }
    }

    /**
     * After normal measuring, both options are measured again at the tallest option's height; e.g.
     * heights of 62dp and 70dp both become 70dp. The row height is that height plus padding,
     * resolved against the parent's spec.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int height = 0;
        for (LinearLayout option : options) height = Math.max(height, option.getMeasuredHeight());
        for (LinearLayout option : options) option.measure(
                MeasureSpec.makeMeasureSpec(option.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(getMeasuredWidth(),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightSpec));
    }
}
