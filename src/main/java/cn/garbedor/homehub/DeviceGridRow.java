package cn.garbedor.homehub;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Horizontal row of weighted cards shown side by side. A second pass gives every card the height
 * of the tallest one, so the cards line up when their text wraps differently.
 */
final class DeviceGridRow extends LinearLayout {
    DeviceGridRow(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBaselineAligned(false);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) height = Math.max(height, getChildAt(i).getMeasuredHeight());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(getMeasuredWidth(),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightSpec));
    }
}
