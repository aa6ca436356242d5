package vn.bririfen.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServer;

/**
 * The app's start, run by the README's start command (not a test): MainActivity launched under
 * Robolectric with the stand-ins of stubs/ serving, the texts of its visible views printed
 * (open dialogs included) and the screen drawn into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        StubServer.start();
        MainActivity a = Env.start();
        System.out.println("---- screen ----\n" + Env.screen() + "----------------");
        View decor = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        for (View w : Env.windows()) w.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen drawn into target/screen.png");
    }
}
