/*
 * Keeps one JSON profile per user id in private SharedPreferences and renders a profile as a round
 * avatar view. read and save use the same "profiles" file with the user id as the key and store
 * the object as its JSON text. name picks the display name and falls back to a given one. Avatar
 * decodes its picture once in its constructor, and onDraw shows either that picture cropped to a
 * circle or the first character of the name on a coloured disc.
 */
package cn.garbedor.homehub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.View;

import org.json.JSONObject;

final class ProfileStore {
  /**
   * Returns an empty object when no entry exists, because the default is "{}". It does the same
   * when the stored text is not valid JSON.
   */
  static JSONObject read(Context context, String userId) {
    try {
      return new JSONObject(context.getSharedPreferences("profiles", Context.MODE_PRIVATE).getString(userId, "{}"));
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  static void save(Context context, String userId, JSONObject profile) {
    // apply writes in the background, so this returns before the data reaches disk.
    context.getSharedPreferences("profiles", Context.MODE_PRIVATE).edit().putString(userId, profile.toString()).apply();
  }

  /**
   * Falls back to name when display_name is missing or only whitespace.
   */
  static String name(JSONObject profile, String name) {
    String value = profile.optString("display_name").trim();
    return value.isEmpty() ? name : value;
  }

  static final class Avatar extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final JSONObject profile;
    /**
     * Stays null when the type has no picture or decoding throws, and onDraw then draws the
     * initial instead.
     */
    Bitmap bitmap;
    String name;

    Avatar(Context context, JSONObject value, String member) {
      super(context);
      profile = value;
      name = member;
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      try {
        String data = value.optString("photo_jpeg");
        // A missing avatar_type counts as "miao" here. Base64 text of 200000 characters or more is
        // not decoded.
        if (value.optString("avatar_type", "miao").equals("photo") && !data.isEmpty()
            && data.length() < 200000) {
          byte[] bytes = Base64.decode(data, Base64.DEFAULT);
          // The first pass reads only the image size, and the second decodes with the sample size
          // found by the loop below.
          BitmapFactory.Options first = new BitmapFactory.Options();
          first.inJustDecodeBounds = true;
          BitmapFactory.decodeByteArray(bytes, 0, bytes.length, first);
          first.inJustDecodeBounds = false;
          first.inSampleSize = 1;
          // Doubles the sample size until the longer side divided by it is at most 384, using
          // integer division. For example, a 1600 by 1200 photo steps through 1600, 800, 400 and
          // 200 and stops at inSampleSize 8.
          while (Math.max(first.outWidth, first.outHeight) / first.inSampleSize > 384) {
            first.inSampleSize *= 2;
          }
          bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, first);
        } else if (value.optString("avatar_type", "miao").equals("miao")) {
          BitmapFactory.Options options = new BitmapFactory.Options();
          // Decodes the bundled drawable at one eighth of its width and height.
          options.inSampleSize = 8;
          bitmap = BitmapFactory.decodeResource(getResources(),
              getResources().getIdentifier("miao_cat_portrait_v2", "drawable", "cn.garbedor.homehub"), options);
        }
      } catch (Exception ignored) {
      }
    }

    void name(String value) {
      name = value;
      invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      float radius = Math.min(getWidth(), getHeight()) * .5f;
      float cx = getWidth() * .5f;
      float cy = getHeight() * .5f;
      // Here a missing or unknown avatar_type gets the warm default tint.
      paint.setColor(profile.optString("avatar_type").equals("forest") ? 0xFFDCE6D6
          : profile.optString("avatar_type").equals("ocean") ? 0xFFDCE7ED : 0xFFF1D8C7);
      canvas.drawCircle(cx, cy, radius, paint);
      if (bitmap != null) {
        int saved = canvas.save();
        Path path = new Path();
        path.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.clipPath(path);
        // Crops the centred square of the bitmap and scales it into the circle's bounding square.
        // For example, 300 by 200 gives side 200 and a source rect from 50,0 to 250,200.
        float side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Rect source = new Rect((int) ((bitmap.getWidth() - side) / 2), (int) ((bitmap.getHeight() - side) / 2),
            (int) ((bitmap.getWidth() + side) / 2), (int) ((bitmap.getHeight() + side) / 2));
        canvas.drawBitmap(bitmap, source, new RectF(cx - radius, cy - radius, cx + radius, cy + radius), paint);
        canvas.restoreToCount(saved);
      } else {
        paint.setColor(0xFF29352F);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius * .85f);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Takes the whole first code point so that a character outside the basic plane is not
        // split, and an empty name shows 家. Subtracting half of ascent plus descent centres the
        // glyph on cy, because ascent is negative.
        canvas.drawText(name.isEmpty() ? "家" : new String(Character.toChars(name.codePointAt(0))),
            cx, cy - (metrics.ascent + metrics.descent) / 2, paint);
      }
    }

    @Override
    protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
    }
  }
}
