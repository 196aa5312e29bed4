/*
 * Lays out one card per device group in one or two columns and lets the user reorder the cards,
 * either by long-press drag-and-drop or by custom accessibility actions. The tiles list is the one
 * source of order: order() reads ids from it, while arrange(), move() and a drag that fails all
 * rewrite it, then set moving and request layout so onLayout slides each card from its old spot. A
 * drag runs from beginDrag through acceptDrag, with hover picking the new slot and a timed
 * runnable scrolling the enclosing ScrollView near its edges. The supplied flag gates drags and
 * moves, and the supplied callback runs after each change.
 */
package cn.garbedor.homehub;

import android.content.ClipData;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

final class ArrangeGrid extends ViewGroup {
    /**
     * current decides whether drags and moves are accepted right now; changed runs after every
     * reorder and at every drag end; the position of a tile in tiles is its displayed slot.
     */
    final NativeActivity activity; final BooleanSupplier current; final Runnable changed; final List<Tile> tiles = new ArrayList<>();
    /**
     * dragging is non-null only while a drag this grid started is active; moving tells the next
     * layout pass to animate; rawX and rawY keep the last pointer position in screen coordinates
     * for auto-scroll.
     */
    DragToken dragging; int columns = 2; boolean moving; float rawX, rawY;
    /**
     * Tiles keep the order of the given groups, and clipping is turned off so cards shifted by
     * their translation can draw past their cell while they slide back.
     */
    ArrangeGrid(NativeActivity context, List<DeviceModel.Group> sourceGroups, BooleanSupplier sourceCurrent, Runnable sourceChanged) { super(context); activity = context; current = sourceCurrent; changed = sourceChanged; setClipChildren(false); setClipToPadding(false); setTag("device_arrange_grid"); for (DeviceModel.Group group : sourceGroups) { Tile tile = new Tile(group); tiles.add(tile); addView(tile); } setOnDragListener((view, event) -> acceptDrag(event.getAction(), event.getX(), event.getY(), event.getLocalState(), event.getResult())); }
    List<String> order() { List<String> ids = new ArrayList<>(); for (Tile tile : tiles) ids.add(tile.group.id); return ids; }
    /**
     * Refuses a second drag, a drag while the flag is false, or a tile not in this grid. dragging
     * is set before startDragAndDrop so events sent during the start already find the token, and
     * it is cleared if the start fails. The shadow is the card at 95 percent size, at least one
     * pixel per side, held at its center.
     */
    boolean beginDrag(Tile tile) { if (dragging != null || !current.getAsBoolean() || !tiles.contains(tile)) return false; DragToken token = dragging = new DragToken(this, tile); if (!tile.startDragAndDrop(ClipData.newPlainText("homehub-device", tile.group.id), new View.DragShadowBuilder(tile) { @Override public void onDrawShadow(Canvas canvas) { canvas.scale(.95f, .95f); tile.draw(canvas); } @Override public void onProvideShadowMetrics(Point size, Point touch) { size.set(Math.max(1, Math.round(tile.getWidth() * .95f)), Math.max(1, Math.round(tile.getHeight() * .95f))); touch.set(size.x / 2, size.y / 2); } }, token, 0)) { dragging = null; return false; } tile.setAlpha(.35f); tile.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); announceForAccessibility("正在移动" + tile.group.name); return true; }
    /**
     * Events whose local state is not this grid's active token are refused, so drags from other
     * sources or stale tokens do nothing. The end of a drag is handled even when the flag is
     * false, so state always resets, and a failed drop puts back the order saved at drag start. A
     * drop outside the grid returns false, which Android reports as a failed result in the end
     * event.
     */
    boolean acceptDrag(int action, float x, float y, Object local, boolean succeeded) { if (!(local instanceof DragToken) || local != dragging || ((DragToken)local).grid != this) return false; DragToken token = (DragToken)local; if (action == DragEvent.ACTION_DRAG_ENDED) { stopScroll(); if (!succeeded) { tiles.clear(); tiles.addAll(token.before); moving = true; requestLayout(); } token.tile.setAlpha(1f); dragging = null; changed.run(); return true; } if (!current.getAsBoolean()) return false; if (action == DragEvent.ACTION_DRAG_STARTED) return true; if (action == DragEvent.ACTION_DRAG_LOCATION) { int[] location = new int[2]; getLocationOnScreen(location); rawX = location[0] + x; rawY = location[1] + y; hover(x, y); scheduleScroll(); return true; } if (action == DragEvent.ACTION_DRAG_EXITED) { stopScroll(); return true; } if (action == DragEvent.ACTION_DROP) { stopScroll(); if (x < 0 || x > getWidth() || y < 0 || y > getHeight()) return false; hover(x, y); return true; } return action == DragEvent.ACTION_DRAG_ENTERED; }
    // Moves the dragged tile to the slot of the tile whose center is nearest to the pointer.
    void hover(float x, float y) { if (dragging == null || tiles.isEmpty()) return; Tile target = null; double nearest = Double.MAX_VALUE; for (Tile tile : tiles) { float centerX = (tile.getLeft() + tile.getRight()) / 2f, centerY = (tile.getTop() + tile.getBottom()) / 2f; double distance = (double)(x - centerX) * (x - centerX) + (double)(y - centerY) * (y - centerY); if (distance < nearest) { nearest = distance; target = tile; } } if (target != null) move(dragging.tile, tiles.indexOf(target)); }
    /**
     * Removes the tile and inserts it at the target, so later tiles shift by one: with [A, B, C],
     * move(A, 2) gives [B, C] and then [B, C, A]. An unknown tile, an out-of-range target or an
     * unchanged slot does nothing.
     */
    void move(Tile tile, int target) { int from = tiles.indexOf(tile); if (from < 0 || target < 0 || target >= tiles.size() || from == target) return; tiles.remove(from); tiles.add(target, tile); moving = true; requestLayout(); changed.run(); }
    /**
     * ids must be an exact permutation of the current ids: same count, no duplicates, none
     * unknown. Otherwise it throws before touching the order. With current ids a and b, the list
     * ["a", "a"] has the right size but only one distinct id, so it is rejected.
     */
    void arrange(List<String> ids) { Map<String, Tile> lookup = new HashMap<>(); for (Tile tile : tiles) lookup.put(tile.group.id, tile); if (ids.size() != tiles.size() || new HashSet<>(ids).size() != ids.size() || !lookup.keySet().containsAll(ids)) throw new IllegalArgumentException("排列设备列表不一致"); tiles.clear(); for (String id : ids) tiles.add(lookup.get(id)); moving = true; requestLayout(); changed.run(); }
    /**
     * Nearest ScrollView among the ancestors, or null when there is none.
     */
    ScrollView viewport() { for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) if (parent instanceof ScrollView) return (ScrollView)parent; return null; }
    /**
     * Returns -1 when the pointer is within 56dp of the top of the visible scroll area, 1 within
     * 56dp of its bottom, and 0 otherwise or when the pointer is left or right of that area. At
     * density 1 with the area top at 100, a rawY of 130 is below 156 and gives -1.
     */
    int scrollDirection() { ScrollView view = viewport(); if (view == null) return 0; Rect bounds = new Rect(); if (!view.getGlobalVisibleRect(bounds) || rawX < bounds.left || rawX > bounds.right) return 0; int band = activity.dp(56); return rawY < bounds.top + band ? -1 : rawY > bounds.bottom - band ? 1 : 0; }
    /**
     * Removing the pending callback first keeps at most one tick queued, however many location
     * events arrive.
     */
    void scheduleScroll() { removeCallbacks(autoScroll); if (scrollDirection() != 0) postDelayed(autoScroll, 16); }
    void stopScroll() { removeCallbacks(autoScroll); }
    /**
     * Each tick scrolls 9dp. When the scroll position really changed, the grid has moved under a
     * still pointer, so the local point is rebuilt from the stored screen point and hover runs
     * again before the next tick is queued. Ticks stop at the scroll limits, outside the edge
     * bands, or once the drag ends.
     */
    final Runnable autoScroll = new Runnable() { @Override public void run() { if (dragging == null || !current.getAsBoolean()) return; ScrollView view = viewport(); int direction = scrollDirection(); if (view == null || direction == 0) return; int before = view.getScrollY(); view.scrollBy(0, direction * activity.dp(9)); if (view.getScrollY() != before) { int[] location = new int[2]; getLocationOnScreen(location); hover(rawX - location[0], rawY - location[1]); postDelayed(this, 16); } } };
    /**
     * Cancels the system drag; if no end event has cleared the token by then, a failed end is sent
     * by hand so the saved order comes back.
     */
    void cancel() { stopScroll(); if (dragging != null) { DragToken token = dragging; token.tile.cancelDragAndDrop(); if (dragging == token) acceptDrag(DragEvent.ACTION_DRAG_ENDED, 0, 0, token, false); } }
    @Override protected void onDetachedFromWindow() { cancel(); for (Tile tile : tiles) { tile.animate().cancel(); tile.setTranslationX(0); tile.setTranslationY(0); tile.setAlpha(1f); } super.onDetachedFromWindow(); }
    /**
     * One column is used when half of the width minus the gap is less than 142dp times the font
     * scale. At width 400, density 1 and font scale 1, 388 / 2 = 194, so two columns of (400 - 12)
     * / 2 = 194. Each row is measured twice: once free in height to find its tallest card, then at
     * exactly that height so the row's cards match.
     */
    @Override protected void onMeasure(int rawWidth, int rawHeight) { int width = MeasureSpec.getSize(rawWidth); int gap = activity.dp(12); float fontScale = getResources().getConfiguration().fontScale; int minimum = activity.dp(142); columns = (width - gap) / 2 < minimum * fontScale ? 1 : 2; int cellWidth = (width - gap * (columns - 1)) / columns; int totalHeight = 0; for (int row = 0; row < tiles.size(); row += columns) { int rowHeight = 0; for (int column = row; column < Math.min(row + columns, tiles.size()); column++) { Tile tile = tiles.get(column); tile.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)); rowHeight = Math.max(rowHeight, tile.getMeasuredHeight()); } for (int column = row; column < Math.min(row + columns, tiles.size()); column++) tiles.get(column).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY)); if (row > 0) totalHeight += gap; totalHeight += rowHeight; } setMeasuredDimension(width, resolveSize(totalHeight, rawHeight)); }
    /**
     * The height of the first card stands for the whole row, since measuring made them equal.
     * Animation needs the moving flag, motion turned on, a card already laid out, and a card other
     * than the one being dragged. The card is offset back to its old place and slides to zero over
     * 180ms. The flag is then cleared.
     */
    @Override protected void onLayout(boolean ignored, int left, int top, int right, int bottom) { int gap = activity.dp(12); int y = 0; boolean animate = moving && MiaoMotion.enabled(activity); for (int row = 0; row < tiles.size(); row += columns) { int rowHeight = tiles.get(row).getMeasuredHeight(); for (int column = row; column < Math.min(row + columns, tiles.size()); column++) { Tile tile = tiles.get(column); int x = (column - row) * (tile.getMeasuredWidth() + gap); float previousX = tile.getX(), previousY = tile.getY(); boolean hadLayout = tile.getWidth() > 0; tile.animate().cancel(); tile.layout(x, y, x + tile.getMeasuredWidth(), y + rowHeight); if (animate && hadLayout && (dragging == null || tile != dragging.tile)) { tile.setTranslationX(previousX - x); tile.setTranslationY(previousY - y); tile.animate().translationX(0).translationY(0).setDuration(180).setInterpolator(new PathInterpolator(.20f, 0f, .20f, 1f)).start(); } else { tile.setTranslationX(0); tile.setTranslationY(0); } } y += rowHeight + gap; } moving = false; }

    // Ids of the custom accessibility actions that move a tile one slot.
    static final int MOVE_BEFORE = 16912385;
    static final int MOVE_AFTER = 16912386;
    /**
     * before is a copy of the order at drag start, used to restore it when the drop fails.
     */
    static final class DragToken { final ArrangeGrid grid; final Tile tile; final List<Tile> before; DragToken(ArrangeGrid owner, Tile source) { grid = owner; tile = source; before = new ArrayList<>(owner.tiles); } }
    final class Tile extends LinearLayout { final DeviceModel.Group group;
        /**
         * A long click starts a drag. The accessibility node reports the row and column from the
         * tile index and column count, and it offers the back and forward moves only where a
         * neighbour exists. Those moves are refused during a drag or while the flag is false, and
         * afterwards the new position is announced counting from one.
         */
        Tile(DeviceModel.Group group) { super(activity); this.group = group; setOrientation(VERTICAL); setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(14)); setMinimumHeight(activity.dp(124)); setBackground(activity.ripple(Color.WHITE, 18)); setFocusable(true); setContentDescription(group.name + "，" + activity.model.area(group.area) + "，长按拖动排列"); LinearLayout top = activity.row(); top.addView(new ProductArt(activity, DeviceModel.icon(group)), new LinearLayout.LayoutParams(activity.dp(34), activity.dp(34))); top.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1)); TextView handle = activity.text("⠿", 20, NativeActivity.MUTED); handle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20); handle.setGravity(Gravity.CENTER); top.addView(handle, new LinearLayout.LayoutParams(activity.dp(28), activity.dp(34))); addView(top); activity.space(this, 10); TextView name = activity.title(group.name, 14); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); addView(name); TextView area = activity.text(activity.model.area(group.area), 11, NativeActivity.MUTED); area.setSingleLine(); area.setEllipsize(TextUtils.TruncateAt.END); addView(area); setOnLongClickListener(view -> beginDrag(this)); setAccessibilityDelegate(new View.AccessibilityDelegate() { @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(host, info); int index = tiles.indexOf(Tile.this); info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(index / columns, 1, index % columns, 1, false)); if (index > 0) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(MOVE_BEFORE, "向前移动")); if (index < tiles.size() - 1) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(MOVE_AFTER, "向后移动")); } @Override public boolean performAccessibilityAction(View host, int id, Bundle arguments) { if (id != MOVE_BEFORE && id != MOVE_AFTER) return super.performAccessibilityAction(host, id, arguments); if (!current.getAsBoolean() || dragging != null) return false; move(Tile.this, tiles.indexOf(Tile.this) + (id == MOVE_BEFORE ? -1 : 1)); announceForAccessibility(group.name + "，第 " + (tiles.indexOf(Tile.this) + 1) + " 位"); return true; } }); }
    }
}
