/*
 * Decorative view that draws a drawable resource chosen by name, scaled to fit inside its padding
 * and centred, and hidden from accessibility and focus. Bitmaps are decoded at a reduced size and
 * shared through a static cache keyed by name.
 */
package cn.garbedor.homehub;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

final class WarmArt extends View {
    /**
     * Process-wide and never evicted; it is read and filled only inside the synchronized load.
     */
    private static final Map<String, Bitmap> CACHE = new HashMap<>();

    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final RectF target = new RectF();

    WarmArt(Context context, String name) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setFocusable(false);
        bitmap = load(context, name);
    }

    private static synchronized Bitmap load(Context context, String name) {
        Bitmap cached = CACHE.get(name);
        if (cached != null) return cached;
        Context app = context.getApplicationContext();
        Resources resources = app.getResources();
        int resource = resources.getIdentifier(name, "drawable", app.getPackageName());
        // A missing resource returns null without being cached, and onDraw then draws nothing.
        if (resource == 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resource, options);
        // The target edge is 126dp in pixels, clamped to 256–512. At density 3 the target is 378:
        // a 2048-pixel source halves to 1024 and then 512, both at least 378, but not to 256, so
        // sample ends at 4 and the bitmap decodes at 512 pixels.
        int target = Math.min(512, Math.max(256, Math.round(126 * resources.getDisplayMetrics().density)));
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= target) sample *= 2;
        options.inSampleSize = sample;
        // Turning off density scaling keeps the decoded size at exactly what the sample size
        // gives.
        options.inScaled = false;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeResource(resources, resource, options);
        if (decoded != null) CACHE.put(name, decoded);
        return decoded;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) return;
        // The smaller ratio is used so the whole image fits: a 512×512 bitmap in 300×200 of space
        // scales by about 0.39 to 200×200 and sits 50 pixels in from the left.
        float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        float drawWidth = bitmap.getWidth() * scale;
        float drawHeight = bitmap.getHeight() * scale;
        float left = getPaddingLeft() + (width - drawWidth) / 2;
        float top = getPaddingTop() + (height - drawHeight) / 2;
        target.set(left, top, left + drawWidth, top + drawHeight);
        canvas.drawBitmap(bitmap, null, target, paint);
    }
}
