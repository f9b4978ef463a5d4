/*
 * Checks, under Robolectric, the rules behind finding and opening clips: the extension check
 * against the app's supported list, a find filter built from a regular expression, the bounded
 * most-recent path list, and the files dialog's move and rename on real files. The first two tests
 * call static helpers directly; the last starts the activity on a copied GIF, opens the files
 * manager from the options menu and drives the dialog through its views.
 */
package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ua.taltetec.movesexplorer.misc.ListHelpers;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.misc.FindFilesFilter;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.openfiledialog.misc.ItemText;

/** The rules that finding and opening clips rest on: supported extensions and filters, list limits, move and rename on disk. */
@RunWith(RobolectricTestRunner.class)
public class OpenRulesTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private File file(File iDir, String iName, String iText) throws Exception {
		File file = new File(iDir, iName);
		Files.write(file.toPath(), iText.getBytes());
		return file;
	}

	/**
	 * Copies a raw resource byte for byte; Files.copy without options throws if the target already
	 * exists, so each name can be used once per folder.
	 */
	private File gif(File iDir, String iName, int iRawId) throws Exception {
		File file = new File(iDir, iName);
		try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(iRawId)) {
			Files.copy(in, file.toPath());
		}
		return file;
	}

	@Test
	public void supportedExtensionsAndFindFilter() throws Exception {
		BaseFilesListDialog.setSupportedExtensions(PreferencesActivity.SupportedExtensions);
		assertTrue(AppHelper.checkExtension("match.ts"));
		// Upper-case names pass too, and a name without any dot fails.
		assertTrue(AppHelper.checkExtension("CLIP.GIF"));
		assertFalse(AppHelper.checkExtension("notes.txt"));
		assertFalse(AppHelper.checkExtension("noext"));

		File dir = mFolder.getRoot();
		assertTrue(new File(dir, "sub").mkdir());
		// The pattern go+al matches one or more o's, so MyGoooal.MP4 passes alongside goal.ts;
		// goal.txt fails on its extension and other.gif on the pattern, while the folder sub
		// passes although its name does not match.
		FindFilesFilter filter = FindFilesFilter.create("go+al", PreferencesActivity.SupportedExtensions, true, null);
		assertTrue(filter.accept(dir, "sub"));
		assertTrue(filter.accept(dir, "MyGoooal.MP4"));
		assertTrue(filter.accept(dir, "goal.ts"));
		assertFalse(filter.accept(dir, "goal.txt"));
		assertFalse(filter.accept(dir, "other.gif"));
		// An unbalanced bracket is not a valid regular expression, so the filter built from it
		// reports itself invalid.
		assertFalse(FindFilesFilter.isValid(FindFilesFilter.create("[", PreferencesActivity.SupportedExtensions, true, null)));
	}

	@Test
	public void pathListKeepsTheNewestFirstWithinItsLimit() throws Exception {
		File dir = mFolder.getRoot();
		File a = file(dir, "a.gif", "a"), b = file(dir, "b.gif", "b"), c = file(dir, "c.gif", "c");
		List<ItemData> list = new ArrayList<>();
		// Each insert returns 0, the new entry's place at the front; with a limit of 2 the third
		// insert drops a, leaving c then b.
		assertEquals(0, ListHelpers.insertPathItem(list, a.getPath(), 2, 0));
		assertEquals(0, ListHelpers.insertPathItem(list, b.getPath(), 2, 0));
		assertEquals(0, ListHelpers.insertPathItem(list, c.getPath(), 2, 0));
		assertEquals(2, list.size());
		// Inserting b again moves it to the front instead of adding a copy, so the list stays at
		// two with b at 0 and c at 1.
		assertEquals(0, ListHelpers.insertPathItem(list, b.getPath(), 2, 0));
		assertEquals(2, list.size());
		assertEquals(0, ListHelpers.findPathItem(list, new ua.taltetec.openfiledialog.misc.FileItemData(b.getCanonicalPath())));
		assertEquals(1, ListHelpers.findPathItem(list, new ua.taltetec.openfiledialog.misc.FileItemData(c.getCanonicalPath())));
		// A path to a file that does not exist is refused with a negative result and leaves the
		// list untouched.
		assertTrue(ListHelpers.insertPathItem(list, new File(dir, "gone.gif").getPath(), 2, 0) < 0);
		assertEquals(2, list.size());
	}

	@Test
	public void moveAndRenameNeverOverwriteOrLoseAFile() throws Exception {
		File dir = mFolder.newFolder("clips");
		File a = gif(dir, "a.gif", R.raw.neymar);
		File b = gif(dir, "b.gif", R.raw.vturn);
		long aLength = a.length(), bLength = b.length();
		Host.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a))).onOptionsItemSelected(new RoboMenuItem(R.id.files_manager_item));
		BaseFilesListDialog files = ReflectionHelpers.getField(Host.controller.get(), "mFilesDialog");
		// The listing is polled for up to five seconds until both GIFs appear.
		assertTrue(Host.waitFor(() -> files.getList() != null && files.getList().size() == 2, 5000));

		// Moving into its own folder or into a folder that does not exist returns false, and b
		// keeps its length.
		assertFalse(files.moveFile(b, dir));
		assertFalse(files.moveFile(b, new File(dir, "missing")));
		assertEquals(bLength, b.length());

		ListView list = files.getListView();
		// A long press on row 1's image opens that row's context menu; the loop then clicks each
		// entry whose text starts with the rename label.
		list.getAdapter().getView(1, null, list).findViewById(R.id.ofd_item_image).performLongClick();
		Host.idle(300);
		BaseItemsDialog<ItemText> menu = ReflectionHelpers.getField(files, "mContextMenuDialog");
		for (int i = 0; i < menu.getItemsAmount(); i++) {
			if (menu.getItemValue(i).getText().startsWith(Host.controller.get().getString(R.string.ofd_rename_text))) {
				list = menu.getListView();
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		Host.idle(300);
		// The newest dialog is the name prompt; entering a, the stem of the other file's name, and
		// confirming must leave both files at their original lengths.
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.inputEdit)).setText("a");
		input.findViewById(R.id.positiveButton).performClick();
		Host.idle(300);
		assertEquals(aLength, a.length());
		assertEquals(bLength, b.length());
	}
}
