package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ua.taltetec.openfiledialog.FileInputDialog;

/** J9 and J20 on the picture: the drawn frame mirrored and grey, and the captured frame's PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Category(NativeGraphics.class)
public class WatchPictureTest {
	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	/** The picture the output view draws. */
	static Bitmap drawn(MovesExplorerActivity iActivity) {
		Host.idle(200);
		View view = iActivity.findViewById(R.id.framesView);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void mirrorAndGrey() {
		MovesExplorerActivity activity = Host.start(null);
		Bitmap normal = drawn(activity);
		int y = normal.getHeight() / 2;
		int x = normal.getWidth() / 2 - normal.getWidth() / 5;

		activity.findViewById(R.id.mirrorModeBtn).performClick();
		Bitmap mirrored = drawn(activity);
		assertNotEquals(normal.getPixel(x, y), normal.getPixel(normal.getWidth() - 1 - x, y));
		assertEquals(normal.getPixel(x, y), mirrored.getPixel(normal.getWidth() - 1 - x, y));

		activity.findViewById(R.id.colorModeBtn).performClick();
		Bitmap grey = drawn(activity);
		int colored = 0;
		for (int i = 0; i < grey.getWidth(); i += 4) {
			int c = grey.getPixel(i, y);
			assertEquals(Color.red(c), Color.green(c), 2);
			assertEquals(Color.green(c), Color.blue(c), 2);
			int n = mirrored.getPixel(i, y);
			colored += Math.abs(Color.red(n) - Color.blue(n)) > 8 ? 1 : 0;
		}
		assertNotEquals(0, colored);
	}

	@Test
	public void captureFrame() throws Exception {
		MovesExplorerActivity activity = Host.start(null);
		File folder = temporary.newFolder();
		activity.findViewById(R.id.nextFrameBtn).performClick();
		Host.idle(100);

		assertEquals(true, shadowOf(activity).clickMenuItem(R.id.capture_frame_item));
		Host.idle(200);
		FileInputDialog dialog = (FileInputDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.pathNameEdit)).setText(folder.getPath());
		((EditText) dialog.findViewById(R.id.fileNameEdit)).setText("shot");
		dialog.findViewById(R.id.positiveButton).performClick();
		Host.idle(200);
		Bitmap saved = BitmapFactory.decodeFile(new File(folder, "shot.png").getPath());
		Bitmap shown = activity.getFramesView().getBitmap();
		assertEquals(shown.getWidth(), saved.getWidth());
		for (int x = 0; x < shown.getWidth(); x += 7) {
			assertEquals(shown.getPixel(x, shown.getHeight() / 2), saved.getPixel(x, shown.getHeight() / 2));
		}
	}
}
