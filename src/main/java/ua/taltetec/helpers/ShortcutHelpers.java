package ua.taltetec.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Launcher shortcuts that open a file in the calling activity, with string extras. From Android
 * 8.0 they are pinned through ShortcutManager (dynamic where the launcher cannot pin); below that
 * the launcher's install and uninstall broadcasts are used. A shortcut is known by its name, which
 * is also its id.
 */
public class ShortcutHelpers {

	/**
	 * Below Android 8.0 the launcher cannot be asked, so the result is false there.
	 */
	public static boolean hasShortCut(Context iContext, String iShortcutName) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (findShortcut(iContext, iShortcutName) != null);
	}

	/**
	 * Gives an existing shortcut a new icon and extras; it keeps its file and type. iIconResName,
	 * like "R.drawable.ic_launcher", names the icon used when iBitmap is null. False when there is
	 * no such shortcut or the update is refused, and always below Android 8.0, where a shortcut
	 * cannot be changed in place.
	 */
	public static boolean updateShortCut(Activity iActivity, String iShortcutName, Bitmap iBitmap, int iWidth, int iHeight, String iIconResName, List<StringsPair> iExtras) {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ShortcutInfo shortcut = findShortcut(iActivity, iShortcutName);
			if (shortcut != null && shortcut.getIntent() != null) {
				String[] names = iIconResName.split("\\.");
				int iconResId = (iBitmap == null) ? iActivity.getResources().getIdentifier(names[names.length - 1], names[names.length - 2], iActivity.getPackageName()) : 0;
				Intent intent = shortcut.getIntent();
				putExtras(intent, iExtras);
				result = iActivity.getSystemService(ShortcutManager.class).updateShortcuts(Collections.singletonList(buildShortcut(iActivity, iShortcutName, intent, iBitmap, iWidth, iHeight, iconResId)));
			}
		}
		return result;
	}

	/**
	 * From Android 8.0 an app cannot unpin a shortcut, so only a dynamic one is removed there.
	 */
	public static void removeFileShortcut(Activity iActivity, String iShortcutName, File iFile, String iType) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			iActivity.getSystemService(ShortcutManager.class).removeDynamicShortcuts(Collections.singletonList(iShortcutName));
		} else {
			HelpersNew.removeShortcut(iActivity, iShortcutName, iFile, iType);
		}
	}

	/**
	 * The icon is iBitmap scaled to iWidth x iHeight, or the resource iIconResId when iBitmap is
	 * null. From Android 8.0 the launcher asks the user to confirm the pinning.
	 */
	public static void createFileShortcut(Activity iActivity, File iFile, String iShortcutName, String iType, Bitmap iBitmap, int iWidth, int iHeight, List<StringsPair> iExtras, int iIconResId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent intent = HelpersNew.getActivityIntent(iActivity, iFile, iType);
			putExtras(intent, iExtras);
			ShortcutInfo shortcut = buildShortcut(iActivity, iShortcutName, intent, iBitmap, iWidth, iHeight, iIconResId);
			ShortcutManager manager = iActivity.getSystemService(ShortcutManager.class);
			if (manager.isRequestPinShortcutSupported()) {
				manager.requestPinShortcut(shortcut, null);
			} else {
				manager.addDynamicShortcuts(Collections.singletonList(shortcut));
			}
		} else {
			HelpersNew.createShortcut(iActivity, iShortcutName, iFile, iType, iBitmap, iWidth, iHeight, false, iExtras, iIconResId);
		}
	}

	public static boolean isShortcutIntent(Intent iIntent) {
		return "true".equalsIgnoreCase(getStringExtra(iIntent, "shortcut"));
	}

	/**
	 * The extra as text, whatever its type, or null when the intent or the extra is missing.
	 */
	public static String getStringExtra(Intent iIntent, String iKey) {
		Bundle extras = (iIntent != null) ? iIntent.getExtras() : null;
		Object value = (extras != null) ? extras.get(iKey) : null;
		return (value != null) ? value.toString() : null;
	}

	private static void putExtras(Intent iIntent, List<StringsPair> iExtras) {
		if (iExtras != null) {
			for (StringsPair extra : iExtras) {
				iIntent.putExtra(extra.getKey(), extra.getValue());
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private static ShortcutInfo findShortcut(Context iContext, String iShortcutName) {
		ShortcutManager manager = iContext.getSystemService(ShortcutManager.class);
		List<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>(manager.getPinnedShortcuts());
		shortcuts.addAll(manager.getDynamicShortcuts());
		for (ShortcutInfo shortcut : shortcuts) {
			if (shortcut.getId().equals(iShortcutName)) {
				return shortcut;
			}
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.O)
	private static ShortcutInfo buildShortcut(Context iContext, String iShortcutName, Intent iIntent, Bitmap iBitmap, int iWidth, int iHeight, int iIconResId) {
		Icon icon = (iBitmap != null)
				? Icon.createWithBitmap(Bitmap.createScaledBitmap(iBitmap, iWidth, iHeight, true))
				: Icon.createWithResource(iContext, iIconResId);
		return new ShortcutInfo.Builder(iContext, iShortcutName).setShortLabel(iShortcutName).setIcon(icon).setIntent(iIntent).build();
	}
}
