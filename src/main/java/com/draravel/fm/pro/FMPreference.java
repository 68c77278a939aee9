/*
 * Builds the settings screen in code, grouped into view options, look and feel, root access and
 * about, and reports changes back to the caller through its result intent. The font and theme
 * listeners compare the new value with the one read when the screen was built and put a
 * ThemeChanged flag in the intent extras. A theme change also restarts this screen. The root
 * explorer and mount checkboxes run shell actions through ShellHelper and reject the stored change
 * when those fail. Dialogs are opened by id through showDialog and onCreateDialog, and every exit
 * goes through finish, which returns RESULT_OK with the launching intent.
 */
package com.draravel.fm.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.draravel.fm.core.AnalyticsAPI;
import com.draravel.fm.core.BackupAPI;
import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.ShellHelper;
import com.draravel.fm.core.StrictModeAPI;
import com.draravel.fm.core.ThemeManager;
import com.draravel.fm.dialog.AboutDialog;
import com.draravel.fm.dialog.HomeDialog;
import com.draravel.fm.dialog.ToolbarDialog;
import com.ixvatra.security.MoSecurityApplication;

import java.text.MessageFormat;

/**
 * PreferenceActivity's showDialog, onCreateDialog and setPreferenceScreen are deprecated platform
 * APIs, hence the suppression.
 */
@SuppressWarnings("deprecation")
public class FMPreference extends PreferenceActivity {
	/**
	 * Dialog ids that onCreateDialog switches on.
	 */
	private static final int DIALOG_PAYMENT_DOWNLOAD = 1;
	private static final int DIALOG_HOME = 2;
	private static final int DIALOG_TOOLBAR = 3;
	private static final int DIALOG_ABOUT = 4;

	/**
	 * Request codes that onActivityResult treats the same way.
	 */
	private static final int REQUEST_PAYMENT = 1;
	private static final int REQUEST_ACTIVATOR = 2;

	/**
	 * Kept as a field so the home dialog's dismiss listener can update its summary.
	 */
	private Preference homePref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that it takes effect for this activity.
		ThemeManager.applyActivityTheme(this);
		StrictModeAPI.permitAll();

		super.onCreate(savedInstanceState);
		// Registered here and removed again in onDestroy, so the two calls stay paired over the
		// activity's life.
		MoSecurityApplication.getInstance().addActivity(this);
		setPreferenceScreen(createPreferenceHierarchy());
	}

	@Override
	public void onBackPressed() {
		// Back goes through finish, so the RESULT_OK result set there is always delivered.
		finish();
	}

	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		PreferenceCategory viewPrefCat = new PreferenceCategory(this);
		viewPrefCat.setTitle(R.string.view_settings);
		root.addPreference(viewPrefCat);

		// Show Hidden Files
		CheckBoxPreference checkBoxPref = new CheckBoxPreference(this);
		checkBoxPref.setKey("showHidden");
		checkBoxPref.setTitle(R.string.showHidden);
		checkBoxPref.setSummary(R.string.showHiddenDesc);
		checkBoxPref.setDefaultValue(true);
		viewPrefCat.addPreference(checkBoxPref);

		// Show Thumbnails
		CheckBoxPreference thumbnailsPref = new CheckBoxPreference(this);
		thumbnailsPref.setKey("showThumbnails");
		thumbnailsPref.setTitle(R.string.showThumbnails);
		thumbnailsPref.setSummary(R.string.showThumbnailsDesc);
		thumbnailsPref.setDefaultValue(true);
		viewPrefCat.addPreference(thumbnailsPref);

		// Home Directory
		homePref = new Preference(this);
		homePref.setKey("home");
		homePref.setTitle(R.string.homeDir);
		// The summary shows the home directory currently reported by FileHelper, while the stored
		// default is the external storage path.
		homePref.setSummary(getString(R.string.homeDirDesc, FileHelper.getHomeDirectory(this)));
		homePref.setDefaultValue(Environment.getExternalStorageDirectory().getPath());
		homePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_HOME);
				return true;
			}
		});

		viewPrefCat.addPreference(homePref);

		// The font value is read once, when the hierarchy is built. For example, with "0" stored,
		// picking "2" sets ThemeChanged to true, and picking "0" again sets it to false.
		final String oldFont = PreferenceManager.getDefaultSharedPreferences(this).getString("fontSize", "0");
		ListPreference fontPref = new ListPreference(this);
		fontPref.setKey("fontSize");
		fontPref.setTitle(R.string.fontSize);
		fontPref.setSummary(R.string.fontSizeDesc);
		fontPref.setEntries(R.array.fontSizes);
		// These stored values pair by position with the R.array.fontSizes labels, so both must
		// keep the same order and length.
		fontPref.setEntryValues(new String[] { "0", "1", "2" });
		fontPref.setDefaultValue("0");
		fontPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Intent intent = getIntent();
				if (oldFont.equals(newValue)) {
					intent.putExtra("ThemeChanged", false);
				} else {
					intent.putExtra("ThemeChanged", true);
				}

				setResult(Activity.RESULT_OK, intent);

				// Returning true lets the preference save the new value.
				return true;
			}

		});
		viewPrefCat.addPreference(fontPref);

		// This anonymous Preference has no key, so clicking it only opens the toolbar dialog and
		// stores nothing.
		Preference toolbarPref = new Preference(this) {

			@Override
			protected void onClick() {
				showDialog(DIALOG_TOOLBAR);
			}

		};
		toolbarPref.setTitle(R.string.toolbarConf);
		toolbarPref.setSummary(R.string.toolbarConfDesc);
		viewPrefCat.addPreference(toolbarPref);

		PreferenceCategory lookAndFeelCat = new PreferenceCategory(this);
		lookAndFeelCat.setTitle(R.string.look_feel);
		root.addPreference(lookAndFeelCat);

		// The theme is captured the same way as the font, so ThemeChanged reflects the difference
		// from the value this screen started with.
		final String oldTheme = PreferenceManager.getDefaultSharedPreferences(this).getString(
				"theme", Constants.THEME_DEFAULT);

		ListPreference themePref = new ListPreference(this);
		themePref.setKey("theme");
		themePref.setTitle(R.string.theme);
		themePref.setSummary(R.string.theme_desc);
		themePref.setEntries(R.array.themes);
		// The stored strings pair by position with the R.array.themes labels.
		themePref.setEntryValues(new String[] { "THEME_DARK", "THEME_LIGHT" });
		themePref.setDefaultValue(Constants.THEME_DEFAULT);
		themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Intent intent = getIntent();
				if (oldTheme.equals(newValue)) {
					intent.putExtra("ThemeChanged", false);
				} else {
					intent.putExtra("ThemeChanged", true);
				}

				setResult(Activity.RESULT_OK, intent);
				// finish sends RESULT_OK with the flag, and a fresh FMPreference is then started
				// so that its onCreate applies the newly chosen theme.
				finish();

				Intent newIntent = new Intent();
				newIntent.setClass(FMPreference.this, FMPreference.class);
				startActivity(newIntent);

				return true;
			}

		});
		lookAndFeelCat.addPreference(themePref);

		PreferenceCategory rootCat = new PreferenceCategory(this);
		rootCat.setTitle(R.string.root_settings);
		root.addPreference(rootCat);

		CheckBoxPreference rootExplorerPref = new CheckBoxPreference(this);
		rootExplorerPref.setKey("rootExplorer");
		rootExplorerPref.setTitle(R.string.root_explorer);
		rootExplorerPref.setSummary(R.string.root_explorer_desc);
		rootExplorerPref.setDefaultValue(false);

		rootCat.addPreference(rootExplorerPref);

		final CheckBoxPreference mountPref = new CheckBoxPreference(this);
		mountPref.setKey("rootMount");
		mountPref.setTitle(R.string.mount_system);
		mountPref.setSummary(R.string.mount_system_desc);
		mountPref.setDefaultValue(false);
		// The mount option starts enabled only if root explorer was already checked, and the
		// listener below toggles it afterwards.
		mountPref.setEnabled(rootExplorerPref.isChecked());

		rootCat.addPreference(mountPref);

		rootExplorerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean allowChange = true;
				AnalyticsAPI.sendEvent("Storage Action", "Activate Root Explorer", "Root Explorer");
				// Enabling needs su to work and the remount, using the stored rootMount value, to
				// succeed. Only then is the checkbox allowed to become checked.
				if (Boolean.TRUE.equals(newValue)) {
					boolean result = ShellHelper.INSTANCE.canSU();
					if (result) {
						boolean writable = PreferenceManager.getDefaultSharedPreferences(FMPreference.this).getBoolean(
								"rootMount", false);

						if (ShellHelper.INSTANCE.mount(writable)) {
							mountPref.setEnabled(true);
							Toast.makeText(FMPreference.this, getText(R.string.root_explorer_enable), Toast.LENGTH_LONG)
									.show();
							return allowChange;
						}
					}

					Toast.makeText(FMPreference.this, getText(R.string.root_explorer_fail), Toast.LENGTH_LONG).show();
					// Returning false rejects the change, so the checkbox stays unchecked after a
					// failure.
					allowChange = false;

				} else {
					// Turning root off is never rejected: the mount option is disabled and the
					// mount call is made with writable set to false.
					mountPref.setEnabled(false);
					ShellHelper.INSTANCE.mount(false);
					Toast.makeText(FMPreference.this, getText(R.string.root_explorer_disable), Toast.LENGTH_LONG)
							.show();
				}

				return allowChange;
			}
		});

		mountPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean allowChange = true;
				// newValue is the checkbox's Boolean, so toString and parseBoolean give true for a
				// writable mount and false for read-only.
				boolean result = ShellHelper.INSTANCE.mount(Boolean.parseBoolean(newValue.toString()));
				if (result) {
					int mountResult = R.string.mount_system_readonly;
					if (Boolean.TRUE.equals(newValue)) {
						mountResult = R.string.mount_system_writable;
					}
					Toast.makeText(FMPreference.this, getText(mountResult), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(FMPreference.this, getText(R.string.mount_system_fail), Toast.LENGTH_LONG).show();
					// A failed mount rejects the change, so the checkbox keeps its previous state.
					allowChange = false;
				}

				return allowChange;
			}
		});

		PreferenceCategory aboutCat = new PreferenceCategory(this);
		aboutCat.setTitle(R.string.about);
		root.addPreference(aboutCat);

		Preference aboutPref = new Preference(this) {

			@Override
			protected void onClick() {
				showDialog(DIALOG_ABOUT);
			}

		};

		String aboutFormat = getString(R.string.aboutApp);
		String appName = getString(R.string.app_name);
		// MessageFormat puts the app name into the {0} placeholder of the aboutApp string.
		String message = MessageFormat.format(aboutFormat, appName);

		aboutPref.setTitle(message);
		aboutCat.addPreference(aboutPref);

		return root;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Both request codes share one handling, and any other request code is ignored here.
		if ((requestCode == REQUEST_ACTIVATOR) || (requestCode == REQUEST_PAYMENT)) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				// The flag is written synchronously with commit, and the whole screen is then
				// rebuilt.
				PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("donate", true)
						.commit();
				setPreferenceScreen(createPreferenceHierarchy());

				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						BackupAPI.requestBackup(FMPreference.this);
						return null;
					}
				};

				break;
			// A cancel is only logged, and result codes other than OK and CANCELED do nothing.
			case Activity.RESULT_CANCELED:
				Log.i("com.draravel.fm", "payment/activator cancel");
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// An id that matches no case makes the method return null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PAYMENT_DOWNLOAD:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.paymentRequired)
					.setMessage(R.string.paymentDesc)
					.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String pkgName = "com.draravel.payment";
							// Each fallback runs only when the previous view intent finds no
							// handling activity: first the market details link, then a market
							// search by package name, then a web store page.
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id=" + pkgName));
								startActivity(intent);
							} catch (ActivityNotFoundException anfe) {
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("market://search?q=pname:" + pkgName));
									startActivity(intent);
								} catch (ActivityNotFoundException anfe2) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("http://play.google.com/store/apps/details?id="
											+ pkgName));
									startActivity(intent);
								}
							}

						}
					}).setNegativeButton(R.string.cancel, null).create();
			break;
		case DIALOG_HOME:
			HomeDialog homeDialog = new HomeDialog(this);
			dialog = homeDialog;

			homeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					String newValue = ((HomeDialog) dialog).getNewValue();
					// A null value from the dialog leaves the summary unchanged.
					if (newValue != null) {
						homePref.setSummary(getString(R.string.homeDirDesc, newValue));
					}
				}
			});

			break;

		case DIALOG_TOOLBAR:
			dialog = new ToolbarDialog(this);
			break;
		case DIALOG_ABOUT:
			dialog = new AboutDialog(this);
			break;
		}

		return dialog;
	}

	@Override
	public void finish() {
		// Every close returns RESULT_OK with the launching intent, so any ThemeChanged extra
		// placed on it by the listeners reaches the caller. This also replaces any result set
		// earlier.
		setResult(Activity.RESULT_OK, getIntent());
		super.finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics tracking starts here and stops in onStop, so start and stop stay paired with
		// the visible lifetime.
		AnalyticsAPI.activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsAPI.activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This is the counterpart of the addActivity call in onCreate.
		MoSecurityApplication.getInstance().removeActivity(this);
	}

}
