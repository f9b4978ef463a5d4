package ua.taltetec.movesexplorer.launcher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app the way the launcher does, under Robolectric (its host), and writes a PNG of the screen.
 * Arguments: the PNG to write, and optionally a media file that is then opened through a VIEW intent.
 */
public class Start {
	public static void main(String[] args) {
		System.setProperty(StartScreen.OUTPUT_PROPERTY, args.length > 0 ? args[0] : "target/screenshots/start.png");
		if (args.length > 1) {
			System.setProperty(StartScreen.FILE_PROPERTY, args[1]);
		}
		Result result = new JUnitCore().run(StartScreen.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
