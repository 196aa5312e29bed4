/*
 * Draws a decorative cat image from a drawable found by name. Scene mode fits the whole image in
 * the padded area; portrait mode fills it and clips to a rounded rectangle. Decoding is
 * downsampled to about the displayed size, and the results are shared between instances through a
 * synchronized static cache keyed by name.
 */
package cn.garbedor.homehub;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

final class CatArt extends View {
    final boolean scene;
    /**
     * Shared by all instances; the code here only adds entries to it.
     */
    private static final Map<String, Bitmap> BITMAPS = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF bounds = new RectF();
    private final RectF destination = new RectF();
    private final Path outline = new Path();
    private final Bitmap bitmap;

    CatArt(Context context, boolean scene) {
        super(context);
        this.scene = scene;
        // Purely decorative, so it is hidden from accessibility services and takes no input.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setFocusable(false);
        setClickable(false);
        setLongClickable(false);
        // Scene asks for 126dp capped at 512 pixels; portrait asks for 66dp capped at 320 pixels.
        bitmap = art(context, scene ? "miao_cat_hero_v2" : "miao_cat_portrait_v2", scene ? 126 : 66, scene ? 512 : 320);
    }

    /**
     * Returns null when the drawable does not exist or its bounds cannot be read.
     */
    private static synchronized Bitmap art(Context context, String name, int dp, int maxPixelSide) {
        Bitmap cached = BITMAPS.get(name);
        if (cached != null) return cached;
        Context application = context.getApplicationContext();
        Resources resources = (application == null ? context : application).getResources();
        int id = resources.getIdentifier(name, "drawable", (application == null ? context : application).getPackageName());
        if (id == 0) return null;
        BitmapFactory.Options info = new BitmapFactory.Options();
        info.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, id, info);
        if (info.outWidth <= 0 || info.outHeight <= 0) return null;
        // Target side in pixels, clamped between 96 and the cap: 66dp at density 3 is 198, within
        // 96 to 320.
        int target = Math.max(96, Math.min(maxPixelSide, Math.round(dp * resources.getDisplayMetrics().density)));
        int larger = Math.max(info.outWidth, info.outHeight);
        // The sample doubles while the larger side divided by the doubled sample still reaches the
        // target. With 1024 and 198, 512 and 256 pass but 128 does not, so the sample is 4 and the
        // larger side comes out at about 256.
        int sample = 1;
        while (larger / (sample * 2) >= target) sample *= 2;
        info.inJustDecodeBounds = false;
        info.inSampleSize = sample;
        // Turning off density scaling leaves the sample as the only size reduction.
        info.inScaled = false;
        info.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeResource(resources, id, info);
        // Only successful decodes are cached, so a failed one is tried again by the next view.
        if (decoded != null) BITMAPS.put(name, decoded);
        return decoded;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled()) return;
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        float scale = Math.min(bounds.width() / bitmap.getWidth(), bounds.height() / bitmap.getHeight());
        // Portrait switches from the smaller fit scale to the larger fill scale, so the image
        // covers the whole area and its overflow is clipped.
        if (!scene) scale = Math.max(bounds.width() / bitmap.getWidth(), bounds.height() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
        destination.set(bounds.centerX() - width / 2f, bounds.centerY() - height / 2f, bounds.centerX() + width / 2f, bounds.centerY() + height / 2f);
        // Saving and restoring the canvas limits the clip to this bitmap.
        int save = canvas.save();
        if (!scene) {
            outline.reset();
            // The corner radius is 26 percent of the shorter side of the padded area.
            float radius = Math.min(bounds.width(), bounds.height()) * 0.26f;
            outline.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            canvas.clipPath(outline);
        }
        canvas.drawBitmap(bitmap, null, destination, paint);
        canvas.restoreToCount(save);
    }
}
