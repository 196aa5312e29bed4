/*
 * Each pass advances the main looper and sleeps 50 ms, then rebuilds the screen text depth first;
 * texts skips hidden subtrees and shows an empty EditText as its bracketed hint.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.garbedor.homehub.MainActivity;

/**
 * The start, standing in for the phone that runs the app: it starts the stand-in gateway,
 * registers the keystore stand-in, launches MainActivity under Robolectric, waits until the first
 * screen settles, prints the texts the screen shows and writes a picture of it to
 * target/start.png. Run it with: mvn -q -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
public final class StartApp {
    @Test public void start() throws Exception {
        HomeGateway.start();
        AndroidKeyStoreStandIn.register();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        String shown = "", last = null;
        long end = System.currentTimeMillis() + 20000, settled = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            StringBuilder texts = new StringBuilder();
            texts(root, texts);
            shown = texts.toString();
            // The loop ends once the text stays unchanged for over 1.5 s, or after 20 s in all.
            if (!shown.equals(last)) {
                last = shown;
                settled = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - settled > 1500) break;
        }
        System.out.println("---- screen ----\n" + shown + "----------------");
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }

    static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) out.append('[').append(((EditText) view).getHint()).append("]\n");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
