package com.evvidor.box5;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start here (not a test): Robolectric hosts the app, this class starts StartActivity as the
 * launcher does, prints what the screen shows and writes target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {
    @Test
    public void launch() throws Exception {
        // 3 s of looper time lets the start screen run, and builds every activity it started.
        AppDriver app = new AppDriver().start(null).idle(3000);
        System.out.println("Screen of " + app.top().getClass().getSimpleName() + ":");
        for (String text : app.screenTexts()) System.out.println("  " + text);
        View screen = app.top().getWindow().getDecorView();
        // A view that has not been laid out has size 0. createBitmap rejects 0, so each side is at
        // least 1 px.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white base keeps the PNG from showing transparent areas.
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        if (AppDriver.dialog() != null) {
            View d = AppDriver.dialog().getWindow().getDecorView();
            // The dialog's window is drawn centred over the screen image.
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        // target/ is relative to the working directory and must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
