/*
 * Scans every R.java under target/generated-r, splits each into its nested classes, and checks
 * each int or int[] constant against the compiled R classes by reflection. Block comments are
 * removed first, a class's body runs from its name to the next class's name, and all mismatches
 * are gathered so a single failure lists them all.
 */
package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The hand-kept R classes are compiled, aapt's R classes (target/generated-r, one per package) are
 * only compared: every constant aapt generates must exist in the app's R with the same value, and
 * must have that value in the package's own R too where that R declares it.
 */
public class RIdsMatchAaptTest {

	private static final Pattern CLASS = Pattern.compile("static final class (\\w+)");
	/**
	 * Group 2 is the name and group 3 the value: either a brace list without nested braces, as in
	 * { 0x1, 0x2 }, or everything up to the semicolon.
	 */
	private static final Pattern CONSTANT = Pattern.compile("int(\\[\\])?\\s+(\\w+)\\s*=\\s*(\\{[^}]*\\}|[^;]+);");

	@Test
	public void aaptIdsEqualGivenRIds() throws Exception {
		// Resolved against the working directory, so the test expects to run from the project
		// root.
		Path root = Paths.get("target", "generated-r");
		List<Path> files;
		try (Stream<Path> walk = Files.walk(root)) {
			files = walk.filter(p -> p.getFileName().toString().equals("R.java")).toList();
		}
		Set<String> failures = new LinkedHashSet<String>();
		for (Path file : files) {
			// The folder path below the root becomes the package, so
			// ua/taltetec/movesexplorer/R.java gives ua.taltetec.movesexplorer.
			String pkg = root.relativize(file.getParent()).toString().replace(File.separatorChar, '.');
			String text = Files.readString(file).replaceAll("(?s)/\\*.*?\\*/", "");
			Matcher classes = CLASS.matcher(text);
			List<int[]> bounds = new ArrayList<int[]>();
			while (classes.find())
				bounds.add(new int[] { classes.start(1), classes.end() });
			for (int i = 0; i < bounds.size(); i++) {
				String type = text.substring(bounds.get(i)[0], bounds.get(i)[1]);
				String body = text.substring(bounds.get(i)[1], (i + 1 < bounds.size()) ? bounds.get(i + 1)[0] : text.length());
				Matcher m = CONSTANT.matcher(body);
				while (m.find()) {
					Object aapt = parse(m.group(3));
					String name = type + "." + m.group(2);
					Object app = value("ua.taltetec.movesexplorer", type, m.group(2));
					// Wrapping both values lets deepEquals compare an Integer and an int[] alike;
					// a missing app field is null and never equals a parsed value.
					if (!Arrays.deepEquals(new Object[] { aapt }, new Object[] { app }))
						failures.add("ua.taltetec.movesexplorer.R." + name + " is " + show(app) + ", aapt " + show(aapt));
					Object own = value(pkg, type, m.group(2));
					// A package R without this field is skipped; only the app's R must declare
					// every constant.
					if (own != null && !Arrays.deepEquals(new Object[] { aapt }, new Object[] { own }))
						failures.add(pkg + ".R." + name + " is " + show(own) + ", aapt " + show(aapt));
				}
			}
		}
		assertTrue("no R.java under " + root, !files.isEmpty());
		assertTrue(failures.size() + " mismatches:\n" + String.join("\n", failures), failures.isEmpty());
	}

	/**
	 * Integer.decode reads hex as well as decimal; a brace list becomes an int[], and {} an empty
	 * one.
	 */
	private static Object parse(String iText) {
		String text = iText.trim();
		if (!text.startsWith("{"))
			return Integer.decode(text);
		String inner = text.substring(1, text.length() - 1).trim();
		return inner.isEmpty() ? new int[0] : Arrays.stream(inner.split("\\s*,\\s*")).mapToInt(Integer::decode).toArray();
	}

	/** null when the package has no such R class or field */
	private static Object value(String iPackage, String iType, String iName) {
		try {
			Field field = Class.forName(iPackage + ".R$" + iType).getField(iName);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/**
	 * For example, 255 shows as 0xff; a null value shows as missing.
	 */
	private static String show(Object iValue) {
		return (iValue instanceof int[]) ? Arrays.toString((int[]) iValue) : (iValue instanceof Integer) ? "0x" + Integer.toHexString((Integer) iValue) : "missing";
	}
}
