package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.OcrServer;

/**
 * Not part of the normal test run: draws the launcher screen into target/launcher.png for a person to look at.
 * The app configures itself from its own start: the OCR stand-in's web server gives it its remote settings
 * (OCR host, ABBYY application, offers, banner).
 * Run it with: mvn -Dtest=LauncherScreenshotRun test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherScreenshotRun {

    @Test
    public void drawLauncher() throws Exception {
        OcrServer server = OcrServer.start(0, 0, 443, "bcr-app", "bcr-secret");
        // the main screen of a returning user (intro done, the phone's one Google account), not the first-run intro
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("user@example.com", "com.google"));
        BaseBusinessCardReaderApplication app = TestSupport.freshApp();
        MainBaseCrmActivity first = TestSupport.launch(app);
        // the user comes back to the app: the banner of the settings is fetched, and shown the next time
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        first.finish();
        Robolectric.buildActivity(MainBaseCrmActivity.class, launch).setup();
        TestSupport.waitFor(() -> new File(Utils.getReklamaFilePath("banner.png")).exists());
        MainBaseCrmActivity main = Robolectric.buildActivity(MainBaseCrmActivity.class, launch).setup().visible().get();
        server.stop();

        View decor = main.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 1080;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 1920;
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));

        File png = new File("target/launcher.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
    }
}
