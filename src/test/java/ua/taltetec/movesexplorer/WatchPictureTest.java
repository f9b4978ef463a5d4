/*
 * Renders the output view into bitmaps to check the mirror and grey picture modes and the frame
 * capture. drawn is the shared step: after Host.idle, it draws the view into an ARGB bitmap of the
 * view's size. mirrorAndGrey samples the middle row before and after mirroring and after grey
 * mode. captureFrame saves the shown frame as a PNG through the file name dialog and compares it
 * with the frames view's bitmap.
 */
package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ua.taltetec.openfiledialog.FileInputDialog;

/** The drawn frame mirrored and grey, and the captured frame's PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Category(NativeGraphics.class)
public class WatchPictureTest {
	/** The picture the output view draws. */
	static Bitmap drawn(MovesExplorerActivity iActivity) {
		Host.idle(200);
		View view = iActivity.findViewById(R.id.framesView);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * The sum of absolute red, green and blue differences must stay below 12, and alpha is
	 * ignored; for example, (100,100,100) against (104,103,102) gives 9, so the two colours are
	 * near.
	 */
	static boolean near(int iColor1, int iColor2) {
		return Math.abs(Color.red(iColor1) - Color.red(iColor2)) + Math.abs(Color.green(iColor1) - Color.green(iColor2)) + Math.abs(Color.blue(iColor1) - Color.blue(iColor2)) < 12;
	}

	@Test
	public void mirrorAndGrey() {
		MovesExplorerActivity activity = Host.start(null);
		Bitmap normal = drawn(activity);
		int w = normal.getWidth();
		int y = normal.getHeight() / 2;

		activity.findViewById(R.id.mirrorModeBtn).performClick();
		Bitmap mirrored = drawn(activity);
		int asymmetric = 0;
		int matching = 0;
		for (int x = 0; x < w; x++) {
			// Counts pixels unlike their mirror partner; more than a tenth of the row must differ,
			// or mirroring would change nothing visible.
			asymmetric += normal.getPixel(x, y) != normal.getPixel(w - 1 - x, y) ? 1 : 0;
			// The partner is taken at w-1-x or one pixel further left to allow a one-pixel shift,
			// and Math.max keeps x = w-1 from reaching -1.
			matching += near(normal.getPixel(x, y), mirrored.getPixel(w - 1 - x, y)) || near(normal.getPixel(x, y), mirrored.getPixel(Math.max(0, w - 2 - x), y)) ? 1 : 0;
		}
		assertTrue(asymmetric > w / 10);
		assertTrue(matching > w * 9 / 10);

		activity.findViewById(R.id.colorModeBtn).performClick();
		Bitmap grey = drawn(activity);
		int colored = 0;
		for (int i = 0; i < grey.getWidth(); i += 4) {
			int c = grey.getPixel(i, y);
			// Grey means all three channels are equal within 2 on every fourth pixel.
			assertEquals(Color.red(c), Color.green(c), 2);
			assertEquals(Color.green(c), Color.blue(c), 2);
			int n = mirrored.getPixel(i, y);
			// Counts mirrored pixels whose red and blue differ by more than 8, so the row had
			// colour for grey mode to remove.
			colored += Math.abs(Color.red(n) - Color.blue(n)) > 8 ? 1 : 0;
		}
		assertNotEquals(0, colored);
	}

	@Test
	public void captureFrame() throws Exception {
		MovesExplorerActivity activity = Host.start(null);
		activity.findViewById(R.id.nextFrameBtn).performClick();
		Host.idle(100);

		assertEquals(true, shadowOf(activity).clickMenuItem(R.id.capture_frame_item));
		Host.idle(200);
		FileInputDialog dialog = (FileInputDialog) ShadowDialog.getLatestDialog();
		// the screenshots folder: the host's temporary external storage
		((EditText) dialog.findViewById(R.id.fileNameEdit)).setText("shot");
		dialog.findViewById(R.id.positiveButton).performClick();
		Host.idle(200);
		assertEquals(activity.getString(R.string.capture_frame_success_text), ShadowToast.getTextOfLatestToast());
		// The dialog's path is the folder it saved to, and the typed name gets a .png extension.
		BufferedImage saved = ImageIO.read(new File(dialog.getPathName(), "shot.png"));
		Bitmap shown = activity.getFramesView().getBitmap();
		assertEquals(shown.getWidth(), saved.getWidth());
		assertEquals(shown.getHeight(), saved.getHeight());
		for (int x = 0; x < shown.getWidth(); x += 3) {
			// Bitmap.getPixel and BufferedImage.getRGB both return packed ARGB ints, so exact
			// equality holds only if the PNG kept every pixel unchanged.
			assertEquals(shown.getPixel(x, shown.getHeight() / 2), saved.getRGB(x, shown.getHeight() / 2));
		}
	}
}
