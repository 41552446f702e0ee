package net.mivorio.dev715649.app1006548;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpShotTest {
    @Test
    public void shot() throws Exception {
        AudioScreensTest.bindServices();
        Audio566383 screen = AudioScreensTest.open(Audio566383.class);
        AudioScreensTest.row(screen, 0).performClick();
        String remote = AudioScreensTest.item(screen, 1).uri;
        AudioScreensTest.cacheService.setItemFlag(remote, true);
        AudioScreensTest.audioService.setState(AudioService.PlaybackState.Playing);
        AudioScreensTest.idle();
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("/tmp/shot383.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
