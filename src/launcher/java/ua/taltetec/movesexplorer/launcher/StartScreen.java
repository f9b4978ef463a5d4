/*
 * Runs under Robolectric with native graphics. It reads the optional media path and the output
 * path from the system properties that Start sets, starts the activity through Host, draws its
 * decor view into an ARGB bitmap, saves that as a PNG and prints the frames view state.
 */
package ua.taltetec.movesexplorer.launcher;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ua.taltetec.movesexplorer.Host;
import ua.taltetec.movesexplorer.MovesExplorerActivity;

/** The host's part of a start: the launcher (or VIEW) intent, the main looper, and a picture of the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	static final String OUTPUT_PROPERTY = "start.output";
	static final String FILE_PROPERTY = "start.file";

	@Test
	public void start() throws Exception {
		String file = System.getProperty(FILE_PROPERTY);
		// Without the file property a null intent goes to Host.start. The path is made absolute so
		// the file URI does not depend on the working directory.
		Intent intent = file == null ? null : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
		MovesExplorerActivity activity = Host.start(intent);
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File(System.getProperty(OUTPUT_PROPERTY)).getAbsoluteFile();
		// Creates the missing folders of the output path, such as target/screenshots for the
		// default path.
		out.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(out)) {
			// PNG is lossless, so Android ignores the quality argument for this format.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("decoded: " + activity.getFramesView().isDecoded() + ", frames: "
				+ activity.getFramesView().getFramesAmount() + ", screen: " + out);
	}
}
