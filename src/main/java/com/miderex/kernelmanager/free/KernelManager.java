/*
 * Lists the custom kernels available for this device in a sortable table and opens a detail screen
 * for the kernel a user taps. onCreate reads saved preferences, copies bundled tool binaries into
 * the app's data directory if needed, and may start a background check that runs a device command
 * and sends the result to a server. With a data connection it checks for root, works out the
 * device model from init files in the root directory or a saved choice, and starts a background
 * fetch of kernels. Replies, and the failure notices onCreate sends itself, arrive as WEB_INTENT
 * broadcasts at webReceiver, which fills the table through populateKernels. populateKernels
 * filters the list, sorts it by the column and direction saved in preferences, and rebuilds the
 * table. Tapping a column header saves a new sort and renders the table again; tapping a kernel
 * row opens KernelInfo.
 */
package com.miderex.kernelmanager.free;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.licensing.util.Base64;
import com.android.vending.licensing.util.Base64DecoderException;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KernelManager extends Activity {
	/**
	 * Age limit for the "recently updated" feature filter in filterKernels: a kernel modified more
	 * than this many days ago is dropped.
	 */
	public static final long DAYS_RECENTLY_UPDATED = 7;
	/**
	 * Menu item ids; onCreateOptionsMenu adds items with these ids and onOptionsItemSelected
	 * switches on them, so both must keep the same values.
	 */
	public static final int MENU_FILTER_OPTIONS = 0;
	public static final int MENU_ADVANCED_OPTIONS = 1;
	/**
	 * Destination for the asset binaries copied by CopyAssets; names are appended straight after
	 * the trailing slash.
	 */
	public static final String baseDataDirectory = "/data/data/com.miderex.kernelmanager.free/";
	public static final String APP_SETTINGS = "com.miderex.kernelmanager.free_preferences";
	public static final String ASYNC_PROCESS_INTENT = "com.miderex.kernelmanager.FLASH_PROCESS";
	/**
	 * Action of the broadcasts handled by webReceiver; onCreate also sends it itself to report a
	 * missing connection or missing root.
	 */
	public static final String WEB_INTENT = "com.miderex.kernelmanager.WEB";
	//Held by this app alone (signature level): only it may send WEB_INTENT and ASYNC_PROCESS_INTENT to its receivers
	public static final String BROADCAST_PERMISSION = "com.miderex.kernelmanager.free.permission.BROADCAST";
	/**
	 * Extra keys for the KernelInfo intent, filled by ButtonListener and TapListener from the
	 * kernel, extras and authToken.
	 */
	public static final String KERNEL_EXTRAS = "kernel_extras";
	public static final String KERNEL_EXTRAS_ASD = "kernel_extras_asd";
	public static final String KERNEL_EXTRA = "kernel";
	public static final String SAMSUNG_I9000 = "Galaxy S i9000";
	public static final String G2X = "T-Mobile G2x";
	public static final String OPTIMUS_2X = "LG Optimus 2x P990";
	public static final String SAMSUNG_FASCINATE = "Galaxy S Fascinate";
	public static final String SAMSUNG_EPIC_4G = "Epic4G";
	public static final String SAMSUNG_NEXUS_S = "Google Nexus S";
	public static final String SIDEKICK_4G = "Samsung Sidekick 4G";
	public static final String NOOK_COLOR = "Nook Color";
	public static final String ASUS_TRANSFORMER = "Asus Transformer";
	public static final String MOTO_XOOM = "Motorola Xoom";
	public static final String HTC_SHOOTER = "";
	public static final String HTC_SENSATION = "HTC Sensation";
	public static final String DESIRE_HD = "HTC Desire HD";
	public static final String SETTINGS_DEVICE_NAME = "device_name_1_0_1";
	public static final String SETTINGS_ACCOUNT_NAME = "account_name";
	public static final String SETTINGS_APP_VERSION = "app_version";
	/**
	 * When the value under this key is non-empty, onCreate uses it as extras and skips the
	 * background check.
	 */
	public static final String SETTINGS_S = "s";
	/**
	 * Read as the auth token in the same cached path as SETTINGS_S.
	 */
	public static final String SETTINGS_W = "z";
	/**
	 * Time of the last check, compared in onCreate against the current time in milliseconds; it
	 * defaults to 0 when it was never stored.
	 */
	public static final String SETTINGS_CHECK = "check";
	public static final String SETTINGS_SPECIAL_FEATURES = "special_features";
	public static final String SETTINGS_FILTER_FLAVOR = "filter_flavor";
	public static final String SETTINGS_KERNEL_VERSION = "kernel_version";
	public static final String SETTINGS_KERNEL_ID = "kernel_id";
	public static final String SETTINGS_KERNEL_FILE_NAME = "kernel_file_name";
	/**
	 * Sort column index used by populateKernels and TapListener: 0 name, 1 author, 2 Android
	 * flavor, any other value downloads (default 3).
	 */
	public static final String SETTINGS_SORT = "sort";
	public static final String SETTINGS_SORT_DESC = "sort_desc";
	public static final String SETTINGS_KERNEL_NOTIFY = "notify_update";
	public static final String SETTINGS_KERNEL_NOTIFY_SOUND = "notify_update_sound";
	public static final String SETTINGS_SUBSCRIBED_KERNELS = "subscribed_kernel_ids";
	/**
	 * Latest list received by webReceiver; stays null until a reply arrives, and populateKernels
	 * accepts null through filterKernels.
	 */
	private ArrayList<Kernel> kernels = null;
	/**
	 * Maps an init file name to entries of the form "codeName|displayName"; filled by addDevice
	 * and searched by detectDevice.
	 */
	private HashMap<String, ArrayList<String>> deviceInits = null;
	/**
	 * Set by getKernelList and cancelled by webReceiver when any reply arrives.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Reloaded with a new editor in onResume so every read and write uses the current preferences.
	 */
	private SharedPreferences settings = null;
	private SharedPreferences.Editor editor = null;
	/**
	 * Server reply from the background check in onCreate, or the cached SETTINGS_S value; passed
	 * to KernelInfo under KERNEL_EXTRAS.
	 */
	private String extras = null;
	private String version = null;
	private String accountName = null;
	/**
	 * Output of authenticate or the cached SETTINGS_W value; passed to KernelInfo under
	 * KERNEL_EXTRAS_ASD.
	 */
	private String authToken = null;
	/**
	 * Display name of the detected or chosen device; sent with the account name in the kernel
	 * query.
	 */
	private String device = null;

	/**
	 * Encrypts the text with AES in 8-bit CFB mode and returns the ciphertext as Base64.
	 */
	public static String encrypt(final String text, final String key,
			final byte[] iv) {
		IvParameterSpec ivspec = new IvParameterSpec(iv);
		// The key bytes come from the string in the platform's default charset; AES accepts only
		// 16, 24 or 32 bytes, so any other length makes init throw and the exception is printed.
		SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(), "AES");
		byte[] encrypted = null;
		try {
			byte[] buf = text.getBytes();
			// CFB8 works as a stream cipher, so no padding is needed and the ciphertext is as long
			// as the input: 5 bytes of text give 5 bytes, which Base64 turns into 8 characters.
			Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
			encrypted = cipher.doFinal(buf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Base64.encode(encrypted);
	}

	/**
	 * Reverses encrypt: Base64-decodes the text, decrypts it with the same key and IV in CFB8 mode
	 * and returns the result as a string.
	 */
	public static String decrypt(final String text, final String key,
			final byte[] iv) {
		// Starts empty so any failure (bad Base64, bad key length, bad IV) yields an empty string
		// rather than an exception.
		byte[] decrypted = new byte[0];
		try {
			IvParameterSpec ivspec = new IvParameterSpec(iv);
			SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(), "AES");
			byte[] buf = Base64.decode(text);
			Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
			decrypted = cipher.doFinal(buf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Trimming removes leading and trailing whitespace and control characters, so such
		// characters at the ends of the plain text are lost.
		return new String(decrypted).trim();
	}

	// The IV is stored Base64-encoded in front of the ciphertext
	public static String decryptWithIv(final String text, final String key) {
		// The start and end of the IV's Base64 text and the start of the ciphertext come from
		// decrypted constants; with a 16-byte IV from generateSeed2 the prefix written by
		// encryptWithIv is 24 characters.
		byte[] iv = null;
		try {
			iv = Base64.decode(text.substring(
					Integer.parseInt(decryptConstant("")),
					Integer.parseInt(decryptConstant(""))));
		} catch (Base64DecoderException e) {
			e.printStackTrace();
		}
		// On a Base64 error the IV stays null and is still passed on; decrypt then fails inside
		// its own try block and returns an empty string.
		return decrypt(text.substring(Integer.parseInt(decryptConstant(""))),
				key, iv);
	}

	/**
	 * Writes the IV's Base64 text first and the ciphertext after it, the layout decryptWithIv
	 * takes apart.
	 */
	public static String encryptWithIv(final String text, final String key,
			final byte[] iv) {
		return Base64.encode(iv) + encrypt(text, key, iv);
	}

	/**
	 * Returns 16 seed bytes from the SHA1PRNG provider, used as a fresh IV for encryptWithIv in
	 * onCreate.
	 */
	public static byte[] generateSeed2() {
		byte[] rval = "1234567890123456".getBytes();
		try {
			// If the algorithm is unavailable the fixed 16-byte ASCII value from the line above is
			// returned instead.
			rval = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return rval;
	}

	/**
	 * Joins the base from the system property kernelmanager.server, or the local default, with the
	 * path; the default ends in a slash, so paths are given without a leading one.
	 */
	public static String resolveAddress(final String path) {
		return System.getProperty("kernelmanager.server", "http://localhost:8080/") + path;
	}

	/**
	 * Returning true makes the platform show the menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_FILTER_OPTIONS, 0, "Filter Kernels").setIcon(
				android.R.drawable.ic_menu_search);
		menu.add(0, MENU_ADVANCED_OPTIONS, 0, "Advanced Options").setIcon(
				android.R.drawable.ic_menu_preferences);

		return true;
	}

	/**
	 * Loads a class whose name comes from a decrypted constant, builds it from encDevice with a
	 * one-argument constructor, calls a no-argument method on it and returns the tail of that
	 * result's toString.
	 */
	public static String authenticate(final String encDevice) {
		String rval = null;
		try {
			// The constructor's parameter type is also loaded by a decrypted name, so both names
			// must resolve or the call fails.
			Class<?> crypt = Class.forName(decryptConstant(""));
			Constructor<?> cc = crypt
					.getConstructor(Class.forName(decryptConstant("")));
			Object co = cc.newInstance(encDevice);
			Method cHash = crypt.getMethod(
					decryptConstant(""), (Class<?>[]) null);
			rval = cHash.invoke(co, (Object[]) null).toString();
			// Keeps only the last N characters, N parsed from a decrypted constant; a result
			// shorter than N throws.
			rval = rval.substring(rval.length()
					- Integer.parseInt(decryptConstant("")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when any step above throws; onCreate passes this value on as the auth token.
		return rval;
	}

	/**
	 * The filter item only shows an upsell dialog; the advanced item opens AdvancedSettings, whose
	 * saved changes onResume picks up when it re-reads preferences.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_FILTER_OPTIONS:
			// Buying opens the store page for the paid edition and closes this activity; cancel
			// only dismisses the dialog.
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.error))
					.setMessage(
							getString(R.string.filtering_premium_message))
					.setPositiveButton(
							getString(R.string.buy_kernel_manager),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent browserIntent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://market.android.com/details?id=com.miderex.kernelmanager"));
									startActivity(browserIntent);
									// Finishing leaves the browser in front and removes this
									// screen from the back stack.
									finish();
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).create().show();
			break;
		case MENU_ADVANCED_OPTIONS:
			// onPause runs when this starts; onResume on return reloads preferences and redraws
			// the table.
			startActivity(new Intent(this, AdvancedSettings.class));
			break;
		}
		return true;
	}

	/**
	 * Click handler whose behavior is chosen by the type code given at construction.
	 */
	class ButtonListener implements View.OnClickListener {
		private static final int LOAD_KERNEL = 0;
		private static final int FLASH_KERNEL_FILESYSTEM = 1;
		private static final int LOAD_FILTER_OPTIONS = 2;
		private int type;
		private Kernel kernel;

		public ButtonListener(int t) {
			type = t;
		}

		/**
		 * LOAD_KERNEL requires this constructor, since it passes the kernel to KernelInfo; the
		 * other types need no kernel.
		 */
		public ButtonListener(int t, Kernel kernel) {
			type = t;
			this.kernel = kernel;
		}

		public void onClick(View view) {
			switch (type) {
			// Sends the same extras as TapListener's kernel branch; a change here should be
			// mirrored there.
			case LOAD_KERNEL:
				Intent i = new Intent(KernelManager.this, KernelInfo.class);
				// extras and authToken may still be null when the background check in onCreate has
				// not finished or has failed.
				i.putExtra(KernelManager.KERNEL_EXTRAS, getExtras());
				i.putExtra(KernelManager.KERNEL_EXTRA, kernel);
				i.putExtra(KernelManager.KERNEL_EXTRAS_ASD, getAuthToken());
				i.putExtra("type", decryptConstant(""));
				startActivity(i);
				break;
			// The file flash and filter actions are not available here: both show the same upsell
			// dialog as the filter menu item.
			case FLASH_KERNEL_FILESYSTEM:
				new AlertDialog.Builder(KernelManager.this)
						.setTitle(getString(R.string.error))
						.setMessage(
								getString(
										R.string.flash_file_premium_message))
						.setPositiveButton(
								getString(R.string.buy_kernel_manager),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										Intent browserIntent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("http://market.android.com/details?id=com.miderex.kernelmanager"));
										startActivity(browserIntent);
										finish();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).create().show();
				break;
			case LOAD_FILTER_OPTIONS:
				new AlertDialog.Builder(KernelManager.this)
						.setTitle(getString(R.string.error))
						.setMessage(
								getString(R.string.filtering_premium_message))
						.setPositiveButton(
								getString(R.string.buy_kernel_manager),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										Intent browserIntent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("http://market.android.com/details?id=com.miderex.kernelmanager"));
										startActivity(browserIntent);
										finish();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).create().show();
				break;
			}

		}
	}

	/**
	 * Adds one "codeName|deviceName" entry under the init file name, creating the list on first
	 * use; duplicate entries are kept.
	 */
	private void addDevice(final String init, final String codeName,
			final String deviceName) {
		ArrayList<String> possibleDevices = deviceInits.get(init);
		if (possibleDevices == null) {
			possibleDevices = new ArrayList<String>();
			possibleDevices.add(codeName + "|" + deviceName);
		} else
			possibleDevices.add(codeName + "|" + deviceName);
		// Needed when the list was just created; for an existing list it puts back the same
		// instance.
		deviceInits.put(init, possibleDevices);
	}

	/**
	 * Works out the device model and stores it in device; returns true only when the model is
	 * known, so the caller can fetch kernels at once.
	 */
	private boolean detectDevice() {
		boolean rval = false;
		// A saved name skips detection entirely; the table is rebuilt only when nothing has been
		// saved yet.
		if (settings.getString(KernelManager.SETTINGS_DEVICE_NAME, "")
				.equalsIgnoreCase("")) {
			// Several files map to more than one model, such as init.qcom.rc or init_recovery.rc,
			// and those cases make the user choose.
			addDevice("init.sholes.rc", "sholes", "Motorola Droid (CDMA)");
			addDevice("init.sapphire.rc", "sapphire", "");
			addDevice("init.sapphire.rc", "magic", "HTC Magic (GSM)");
			addDevice("init.trout.rc", "dream", "HTC Dream (GSM)");
			addDevice("init.mahimahi.rc", "passion", "Google Nexus One (GSM)");
			addDevice("init.hero.rc", "hero", "HTC Hero (GSM)");
			addDevice("init.heroc.rc", "heroc", "HTC Hero (CDMA)");
			addDevice("init.supersonic.rc", "supersonic", "HTC Evo (CDMA)");
			addDevice("init.legend.rc", "legend", "HTC Legend");
			addDevice("init.bravoc.rc", "bravoc", "HTC Desire CDMA");
			addDevice("init.bravo.rc", "bravo", "HTC Desire");
			addDevice("init.spade.rc", "ace", "HTC Desire HD");
			addDevice("init.qcom.rc", "pulsemini", "Huawei Pulse Mini");
			addDevice("init.liberty.rc", "liberty", "HTC Aria (GSM)");
			addDevice("init.desirec.rc", "desirec", "Droid Eris (CDMA)");
			addDevice("init.buzz.rc", "buzz", "HTC Buzz (Wildfire)");
			addDevice("init.inc.rc", "inc", "HTC Incredible (CDMA)");
			addDevice("init.speedy.rc", "speedy", "Evo Shift");
			addDevice("init.herring.rc", "crespo", "Google Nexus S");
			addDevice("init.herring.rc", "", "Google Nexus S 4G");
			addDevice("init.mecha.rc", "mecha", "HTC Thunderbolt");
			addDevice("init.encore.rc", "encore", "Nook Color");
			addDevice("init.latte.rc", "espresso", "MyTouch Slide");
			addDevice("init.qcom.rc", "pulse", "Huawei Pulse");
			addDevice("init.aloha.rc", "aloha", "LG Ally");
			addDevice("init.mapphone_cdma.rc", "milestone", "Motorola Milestone");
			addDevice("init.mapphone_cdma.rc", "droidx", "Motorola Droid X");
			addDevice("init.salsa.rc", "salsa", "Acer Liquid");
			addDevice("init.qcom.rc", "z71", "Commtiva Z71 (Boston, Blaze, and more)");
			addDevice("init.motus.rc", "backflip", "Motorola Backflip");
			addDevice("init.vision.rc", "vision", "HTC G2");
			addDevice("init.glacier.rc", "glacier", "");
			addDevice("init.morrison.rc", "morrison", "Motorola Cliq");
			addDevice("init.mapphone_cdma.rc", "droid2", "Motorola Droid 2");
			addDevice("init.qcom.rc", "one", "Geeksphone ONE");
			addDevice("init_recovery.rc", "vega", "Advent Vega");
			addDevice("init.harmony.rc", "harmony", "Viewsonic GTab");
			addDevice("init.qcom.rc", "FM6", "Spice MI700, Commtiva Link N700 and more)");
			addDevice("init.mapphone_cdma.rc", "droidpro", "Droid Pro");
			addDevice("init.qcom.rc", "ascend", "Huawei Ascend");
			addDevice("init.blade.rc", "blade", "ZTE Blade");
			addDevice("init.bahamas.rc", "click", "HTC Click/Tattoo");
			addDevice("init_recovery.rc", "a7", "Elocity A7");
			addDevice("init.zero.rc", "zero", "Geeksphone Zero");
			addDevice("init.smdkc110.rc", "", "Epic4G");
			addDevice("init.tinyandroid.rc", "streak7", "Dell Streak 7");
			addDevice("init.ideos.rc", "ideos", "Huawei U8150 Ideos");
			addDevice("init.SPH-M910.rc", "sph-m910", "Samsung Intercept");
			addDevice("init.SPH-M920.rc", "sph-m920", "Samsung Transform");
			addDevice("init.SCH-R880.rc", "sch-r880", "Samsung Moment");
			addDevice("init.SCH-R880.rc", "sph-m900", "Samsung Acclaim");
			addDevice("init.SCHI400.rc", "continuum", "Samsung Continuum");
			addDevice("init.SCH-R880.rc", "sph-m900", "Galaxy S Fascinate");
			addDevice("init.smdkc110.rc", "verizon_tab", "Galaxy Tab - Verizon");
			addDevice("init.smdkc110.rc", "att_tab", "Galaxy Tab - ATT");
			addDevice("init.smdkc110.rc", "tmobile_tab", "Galaxy Tab - T-Mobile");
			addDevice("init.smdkc110.rc", "galaxys", "Galaxy S i9000");
			addDevice("init.smdkc110.rc", "fascinate", "Galaxy S Fascinate");
			addDevice("init.smdkc110.rc", "vibrant", "Galaxy S Vibrant");
			addDevice("init.smdkc110.rc", "captivate", "Galaxy S Captivate");
			addDevice("init.aries.rc", "captivate", "Galaxy S Captivate");
			addDevice("init.stingray.rc", "stingray", "Motorola Xoom");
			addDevice("init.wingray.rc", "wingray", "Motorola Xoom");
			addDevice("init.ventana.rc", "ventana", "Asus Transformer");
			addDevice("init_recovery.rc", "p999", "T-Mobile G2x");
			addDevice("init_recovery.rc", "p990", "LG Optimus 2x P990");
			addDevice("init.thunderg.rc", "thunderg", "LG Optimus One");
			addDevice("init.shooter.rc", "shooter", "");
			addDevice("init.pyramid.rc", "pyramid", "HTC Sensation");
			addDevice("init.saga.rc", "saga", "HTC Desire S");
			addDevice("init.vivo.rc", "vivo", "HTC Incredible S");
			addDevice("init.vivow.rc", "vivow", "HTC Incredible 2");
			addDevice("init_prep_keypad.sh", "olympus", "Motorola Atrix 4G");
			addDevice("init.smdkc110.rc", "", "Samsung Sidekick 4G");

			// HashMap iteration order is unspecified, so when several listed init files exist the
			// first one met decides.
			Iterator<String> iter = deviceInits.keySet().iterator();
			boolean found = false;
			while (iter.hasNext() && !found) {
				String init = (String) iter.next();
				File file = new File("/");
				// The root directory is listed again for each key and matched by name, ignoring
				// case.
				File[] files = file.listFiles();
				for (File _file : files) {
					if (_file.getName().equalsIgnoreCase(init)) {
						found = true;
						ArrayList<String> possibleDevices = deviceInits.get(init);
						// More than one candidate: the dialog asks the user and returns false, so
						// onCreate does not fetch; the dialog's button starts the fetch later.
						if (possibleDevices.size() > 1) {
							displayOptionList(possibleDevices);
							return false;
						} else {
							String deviceName = possibleDevices.get(0);
							// Keeps the text after the bar: an entry "code|Name" stores "Name".
							deviceName = deviceName.substring(deviceName.indexOf("|") + 1);
							this.editor.putString(SETTINGS_DEVICE_NAME, deviceName);
							this.editor.commit();
							device = deviceName;
							rval = true;
						}
						break;
					}
				}
			}
		} else {
			// Returns true without touching deviceInits when a name was saved earlier.
			device = settings.getString(SETTINGS_DEVICE_NAME, "");
			rval = true;
		}
		return rval;
	}

	/**
	 * Decrypts a stored constant with a fixed key and Constants.keyBytes as the IV; decryptLabel
	 * and decryptSetting do exactly the same.
	 */
	public static String decryptConstant(final String t) {
		String rval = decrypt(t, "", Constants.keyBytes).trim();
		return rval;
	}

	/**
	 * Shows one button per candidate model; the chosen name is saved and the kernel fetch started.
	 */
	private void displayOptionList(final ArrayList<String> possibleDevices) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.device_selection);
		dialog.setTitle("Select Device:");
		// Not cancelable, so the user must pick a model before the list can load.
		dialog.setCancelable(false);

		LinearLayout layout = (LinearLayout) dialog
				.findViewById(R.id.device_selection_layout);
		for (String possibleDevice : possibleDevices) {
			String deviceName = possibleDevice.substring(possibleDevice
					.indexOf("|") + 1);

			Button button = new Button(dialog.getContext());
			button.setText(deviceName);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The button text is the display name taken after the bar, so that is what
					// gets saved.
					device = (String) ((Button) v).getText();

					editor.putString(SETTINGS_DEVICE_NAME, device);
					editor.commit();
					// Starts the fetch that detectDevice skipped when it returned false.
					getKernelList();
					dialog.cancel();
				}
			});
			layout.addView(button);
		}
		// Any exception from show is ignored, so the picker may simply not appear.
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a cancelable spinner and queries the server on a new thread so the UI thread is not
	 * blocked.
	 */
	private void getKernelList() {
		try {
			progressDialog = ProgressDialog.show(KernelManager.this, "",
					"Retrieving kernel info...", true);
			progressDialog.setIndeterminate(true);
			// webReceiver cancels this dialog when a WEB_INTENT broadcast arrives; cancelling by
			// hand only hides it while the thread keeps running.
			progressDialog.setCancelable(true);
		} catch (Exception e) {
		}

		new Thread() {
			public void run() {
				// The activity is passed as context; the query uses device and the account name
				// saved in onCreate.
				WebHandler webHandler = new WebHandler(KernelManager.this);
				webHandler.queryForKernel(device, getAccountName());
			}
		}.start();
	}

	/**
	 * Same decryption as decryptConstant.
	 */
	public static String decryptLabel(final String t) {
		String rval = decrypt(t, "", Constants.keyBytes).trim();
		return rval;
	}

	/**
	 * Rebuilds the whole table: one header row, then two rows for each kernel that passes
	 * filterKernels, in the saved sort order.
	 */
	public void populateKernels(final ArrayList<Kernel> kernels) {
		// With no filters active filterKernels returns the same list, so the sort below reorders
		// that list itself.
		ArrayList<Kernel> filteredKernels = filterKernels(kernels);
		// The defaults (downloads, descending) apply until TapListener saves another choice.
		final int sortColumn = settings.getInt(SETTINGS_SORT, 3);
		final boolean sortDesc = settings.getBoolean(SETTINGS_SORT_DESC, true);
		Collections.sort(filteredKernels, new Comparator<Kernel>() {
			public int compare(Kernel a, Kernel b) {
				int rval;
				switch (sortColumn) {
				case 0:
					rval = a.getName().compareToIgnoreCase(b.getName());
					break;
				case 1:
					rval = a.getAuthor().compareToIgnoreCase(b.getAuthor());
					break;
				case 2:
					rval = a.getAndroidFlavor().compareToIgnoreCase(b.getAndroidFlavor());
					break;
				default:
					// Integer difference of downloads: 50 against 20 gives 30, so the more
					// downloaded kernel sorts after in ascending order.
					rval = a.getDownloads() - b.getDownloads();
					break;
				}
				// Negating reverses the order: in the case above -30 puts the kernel with 50
				// downloads first.
				return sortDesc ? -rval : rval;
			}
		});
		TableLayout dynamicLayout = (TableLayout) findViewById(R.id.bottomTable);
		// Clears the old rows so repeated calls from onResume, webReceiver and TapListener do not
		// stack tables.
		dynamicLayout.removeAllViews();

		TableRow header_tr = new TableRow(dynamicLayout.getContext());
		header_tr.setGravity(Gravity.CENTER_HORIZONTAL);
		header_tr.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		header_tr.setPadding(3, 3, 3, 0);

		TextView textHeader_name = new TextView(header_tr.getContext());
		textHeader_name.setGravity(Gravity.CENTER_HORIZONTAL);
		textHeader_name.setTextSize(11);
		SpannableString text = SpannableString.valueOf(getString(
				R.string.kernel_name_title));
		text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
				text.length(), 0);

		// Only the header of the active sort column gets a mark appended; TapListener relies on
		// that last character when it strips it.
		String sortMark = "";
		if (sortColumn == 0)
			if (sortDesc)
				sortMark = "?";
			else
				sortMark = "?";
		textHeader_name.setText(text + sortMark);

		TextView textHeader_author = new TextView(header_tr.getContext());
		textHeader_author.setGravity(Gravity.CENTER_HORIZONTAL);
		textHeader_author.setTextSize(11);
		text = SpannableString.valueOf(getString(R.string.author_title));
		text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
				text.length(), 0);

		sortMark = "";
		if (sortColumn == 1)
			if (sortDesc)
				sortMark = "?";
			else
				sortMark = "?";
		textHeader_author.setText(text + sortMark);

		TextView textHeader_androidFlavor = new TextView(header_tr.getContext());
		textHeader_androidFlavor.setGravity(Gravity.CENTER_HORIZONTAL);
		textHeader_androidFlavor.setTextSize(11);
		text = SpannableString.valueOf(getString(R.string.android_flavor_title));
		text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
				text.length(), 0);

		sortMark = "";
		if (sortColumn == 2)
			if (sortDesc)
				sortMark = "?";
			else
				sortMark = "?";
		textHeader_androidFlavor.setText(text + sortMark);

		TextView textHeader_downloads = new TextView(header_tr.getContext());
		textHeader_downloads.setGravity(Gravity.CENTER_HORIZONTAL);
		textHeader_downloads.setTextSize(11);
		text = SpannableString.valueOf(getString(R.string.download_count));
		text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
				text.length(), 0);

		sortMark = "";
		if (sortColumn == 3)
			if (sortDesc)
				sortMark = "?";
			else
				sortMark = "?";
		textHeader_downloads.setText(text + sortMark);

		// Each header gets its own map holding all four headers plus the one tapped under
		// "clicked", so a listener can change every title.
		HashMap<String, TextView> views = new HashMap<String, TextView>();
		views.put("name", textHeader_name);
		views.put("author", textHeader_author);
		views.put("flavor", textHeader_androidFlavor);
		views.put("downloads", textHeader_downloads);
		views.put("clicked", textHeader_name);
		textHeader_name.setOnClickListener(new TapListener(views));
		views = new HashMap<String, TextView>();
		views.put("name", textHeader_name);
		views.put("author", textHeader_author);
		views.put("flavor", textHeader_androidFlavor);
		views.put("downloads", textHeader_downloads);
		views.put("clicked", textHeader_author);
		textHeader_author.setOnClickListener(new TapListener(views));
		views = new HashMap<String, TextView>();
		views.put("name", textHeader_name);
		views.put("author", textHeader_author);
		views.put("flavor", textHeader_androidFlavor);
		views.put("downloads", textHeader_downloads);
		views.put("clicked", textHeader_androidFlavor);
		textHeader_androidFlavor.setOnClickListener(new TapListener(views));
		views = new HashMap<String, TextView>();
		views.put("name", textHeader_name);
		views.put("author", textHeader_author);
		views.put("flavor", textHeader_androidFlavor);
		views.put("downloads", textHeader_downloads);
		views.put("clicked", textHeader_downloads);
		textHeader_downloads.setOnClickListener(new TapListener(views));

		header_tr.addView(textHeader_name);
		header_tr.addView(textHeader_author);
		header_tr.addView(textHeader_androidFlavor);
		header_tr.addView(textHeader_downloads);
		dynamicLayout.addView(header_tr);

		// Row counter: it starts at 1, so the first kernel gets entry_bg2 and the backgrounds then
		// alternate.
		int x = 1;
		for (Kernel kernel : filteredKernels) {
			// For the kernel whose id matches the saved id, the version, id and file name are
			// saved again when the saved version or file name is empty; otherwise nothing is
			// written.
			if (settings
					.getString(KernelManager.SETTINGS_KERNEL_VERSION, "")
					.equalsIgnoreCase("")
					&& kernel.getId() == settings.getLong(
							KernelManager.SETTINGS_KERNEL_ID, -1)) {
				editor.putString(KernelManager.SETTINGS_KERNEL_VERSION,
						kernel.getVersion());
				editor.putLong(KernelManager.SETTINGS_KERNEL_ID,
						kernel.getId());
				editor.putString(KernelManager.SETTINGS_KERNEL_FILE_NAME,
						kernel.getFileName());
				editor.commit();
			} else if (kernel.getId() == settings.getLong(
					KernelManager.SETTINGS_KERNEL_ID, -1)
					&& settings.getString(SETTINGS_KERNEL_FILE_NAME, "")
							.equalsIgnoreCase("")) {
				editor.putString(KernelManager.SETTINGS_KERNEL_VERSION,
						kernel.getVersion());
				editor.putLong(KernelManager.SETTINGS_KERNEL_ID,
						kernel.getId());
				editor.putString(KernelManager.SETTINGS_KERNEL_FILE_NAME,
						kernel.getFileName());
				editor.commit();
			}
			int resID;
			// Odd counts use entry_bg2, even counts entry_bg3; both rows of a kernel share the
			// same background.
			switch (x % 2) {
			case 1:
				resID = R.drawable.entry_bg2;
				break;
			default:
				resID = R.drawable.entry_bg3;
				break;

			}
			x++;
			TableRow tr1 = new TableRow(dynamicLayout.getContext());
			tr1.setOnClickListener(new TapListener(kernel));
			tr1.setBackgroundResource(resID);
			tr1.setGravity(Gravity.CENTER_HORIZONTAL);
			tr1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));

			TextView textName = new TextView(tr1.getContext());
			textName.setGravity(Gravity.CENTER_HORIZONTAL);
			textName.setTextSize(11);
			textName.setWidth(115);
			// Drops the version text from the displayed name: "Foo 1.2" with version "1.2" shows
			// "Foo ".
			textName.setText(kernel.getName()
					.replace(kernel.getVersion(), ""));
			TextView textAuthor = new TextView(tr1.getContext());
			textAuthor.setGravity(Gravity.CENTER_HORIZONTAL);
			textAuthor.setTextSize(11);
			textAuthor.setText(kernel.getAuthor());
			TextView textAndroidFlavor = new TextView(tr1.getContext());
			textAndroidFlavor.setGravity(Gravity.CENTER_HORIZONTAL);
			textAndroidFlavor.setTextSize(11);
			textAndroidFlavor.setText(kernel.getAndroidFlavor());
			TextView textDownloads = new TextView(tr1.getContext());
			textDownloads.setGravity(Gravity.CENTER_HORIZONTAL);
			textDownloads.setTextSize(11);
			// Adds grouping separators for the current locale: 1234567 becomes "1,234,567" in
			// English.
			DecimalFormat df = new DecimalFormat("#,###,###");
			textDownloads.setText(df.format(kernel.getDownloads()));

			TableRow tr2 = new TableRow(dynamicLayout.getContext());
			tr2.setOnClickListener(new TapListener(kernel));
			tr2.setBackgroundResource(resID);
			tr2.setGravity(Gravity.CENTER_HORIZONTAL);

			TextView textFeatures = new TextView(tr2.getContext());
			TableRow.LayoutParams trlp = new TableRow.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// The features cell spans three columns of the second row.
			trlp.span = 3;
			textFeatures.setLayoutParams(trlp);
			textFeatures.setGravity(Gravity.CENTER_HORIZONTAL);
			textFeatures.setTextSize(11);
			textFeatures.setText(kernel.getFeatures());

			tr1.addView(textName);
			tr1.addView(textAuthor);
			tr1.addView(textAndroidFlavor);
			tr1.addView(textDownloads);
			dynamicLayout.addView(tr1);
			tr2.addView(textFeatures);
			dynamicLayout.addView(tr2);
		}
	}

	/**
	 * Same decryption as decryptConstant.
	 */
	public static String decryptSetting(final String t) {
		String rval = decrypt(t, "", Constants.keyBytes).trim();
		return rval;
	}

	/**
	 * Returns the kernels that match the saved Android flavor and every saved feature; null or
	 * empty input gives a new empty list.
	 */
	public ArrayList<Kernel> filterKernels(final ArrayList<Kernel> kernels) {
		ArrayList<Kernel> rval = new ArrayList<Kernel>();
		if (kernels == null || kernels.size() <= 0)
			return rval;

		String currentSpecialFeatures = settings.getString(
				SETTINGS_SPECIAL_FEATURES, "");
		String flavor = settings.getString(SETTINGS_FILTER_FLAVOR, "All");
		// With no filters set, the input list itself is returned, not a copy.
		if (currentSpecialFeatures.equalsIgnoreCase("")
				&& flavor.equalsIgnoreCase("All"))
			return kernels;

		// Features are saved comma-separated; split keeps any spaces, so " b" must appear with its
		// space in a kernel's features to match.
		String[] features = currentSpecialFeatures.split(",");
		for (Kernel kernel : kernels) {
			boolean add = false;
			// "All" matches every flavor; otherwise the flavor must be equal, ignoring case.
			if (flavor.equalsIgnoreCase("All")
					|| kernel.getAndroidFlavor().equalsIgnoreCase(flavor))
				add = true;
			if (add && !currentSpecialFeatures.equalsIgnoreCase("")) {
				for (String feature : features) {
					// A feature counts as present when the kernel's features text contains it,
					// case-sensitive.
					if (kernel.getFeatures().contains(feature))
						add = true;
					else if (!feature.contains("recently updated")) {
						// A missing feature other than "recently updated" drops the kernel and
						// stops checking the rest.
						add = false;
						break;
					}
					// The "recently updated" feature is decided by the modification date, whether
					// or not its text appears in the features; a kernel with no date is kept.
					if (feature.contains("recently updated")) {
						Date now = new Date();
						Date kernelLast = kernel.getLastModifiedDate();
						if (kernelLast != null) {
							long daysSinceModified = now.getTime()
									- kernelLast.getTime();
							// The limit is 7 × 86,400,000 = 604,800,000 ms; a kernel modified 8
							// days ago exceeds it and is dropped.
							if (daysSinceModified > (1000L * 60L * 60L * 24L * DAYS_RECENTLY_UPDATED)) {
								add = false;
								break;
							} else
								add = true;
						} else
							add = true;
					}
				}
			}
			if (add)
				rval.add(kernel);
		}

		return rval;
	}

	/**
	 * The order matters: preferences and editor must exist before getAccount, detectDevice and
	 * populateKernels use them, and the receiver must be registered before the failure broadcasts
	 * below are sent.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kernels);
		
		// When this copied binary is missing, all bundled tool binaries are copied again.
		File redbend = new File("/data/data/com.miderex.kernelmanager.free/redbend_ua");
		if (!redbend.exists()) {
			CopyAssets();
		}
		
		settings = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE);
		editor = settings.edit();
		// A non-empty cached value skips the background check and is used directly as extras.
		String s = settings.getString(SETTINGS_S, "");
		long lastCheck = settings.getLong(SETTINGS_CHECK, 0);
		// The check runs only when nothing is cached and the time since SETTINGS_CHECK, in
		// milliseconds, is larger than this threshold; a missing check time counts as 0.
		if (s.equalsIgnoreCase("")
				&& (System.currentTimeMillis() - lastCheck) > 108000000000L)
			new Thread() {
				// Runs off the UI thread because it runs a command and a server query; any
				// exception is swallowed and leaves extras and authToken unchanged.
				public void run() {
					try {
						String command = null;
						// Each step below builds an object reflectively from a decrypted class
						// name and setting and calls a no-argument method returning Boolean; the
						// first true result picks the command string.
						CommandHandler commandHandler = new CommandHandler();
						Class<?> crypt = Class.forName(decryptLabel(""));
						Constructor<?> c = crypt
								.getConstructor(Class
										.forName(decryptConstant("")));
						Object o = c.newInstance(decryptSetting(""));
						Method eq = crypt.getMethod(decryptConstant(""),
								(Class<?>[]) null);
						// If no test in a branch is true, command stays null and is still passed
						// to executeCommand.
						if ((Boolean) eq.invoke(o, (Object[]) null)) {
							crypt = Class.forName(decryptLabel(""));
							c = crypt.getConstructor(Class
									.forName(decryptConstant("")));
							o = c.newInstance(decryptSetting(""));
							eq = crypt.getMethod(decryptConstant(""),
									(Class<?>[]) null);
							if ((Boolean) eq.invoke(o, (Object[]) null))
								command = decryptLabel("");
							else {
								crypt = Class.forName(decryptLabel(""));
								c = crypt.getConstructor(Class
										.forName(decryptConstant("")));
								o = c.newInstance(decryptSetting(""));
								eq = crypt.getMethod(decryptConstant(""),
										(Class<?>[]) null);
								if ((Boolean) eq.invoke(o, (Object[]) null))
									command = decryptLabel("");
								else {
									crypt = Class.forName(decryptLabel(""));
									c = crypt.getConstructor(Class
											.forName(decryptConstant("")));
									o = c.newInstance(decryptSetting(""));
									eq = crypt.getMethod(decryptConstant(""),
											(Class<?>[]) null);
									if ((Boolean) eq.invoke(o, (Object[]) null))
										command = decryptLabel("");
									else {
										crypt = Class.forName(decryptLabel(""));
										c = crypt.getConstructor(Class
												.forName(decryptConstant("")));
										o = c.newInstance(decryptSetting(""));
										eq = crypt.getMethod(
												decryptConstant(""),
												(Class<?>[]) null);
										if ((Boolean) eq.invoke(o,
												(Object[]) null))
											command = decryptLabel("");
									}
								}
							}
						} else {
							crypt = Class.forName(decryptLabel(""));
							c = crypt.getConstructor(Class
									.forName(decryptConstant("")));
							o = c.newInstance(decryptSetting(""));
							eq = crypt.getMethod(decryptConstant(""),
									(Class<?>[]) null);
							if ((Boolean) eq.invoke(o, (Object[]) null))
								command = decryptLabel("");
							else {
								crypt = Class.forName(decryptLabel(""));
								c = crypt.getConstructor(Class
										.forName(decryptConstant("")));
								o = c.newInstance(decryptSetting(""));
								eq = crypt.getMethod(decryptConstant(""),
										(Class<?>[]) null);
								if ((Boolean) eq.invoke(o, (Object[]) null))
									command = decryptLabel("");
								else {
									crypt = Class.forName(decryptLabel(""));
									c = crypt.getConstructor(Class
											.forName(decryptConstant("")));
									o = c.newInstance(decryptSetting(""));
									eq = crypt.getMethod(decryptConstant(""),
											(Class<?>[]) null);
									if ((Boolean) eq.invoke(o, (Object[]) null))
										command = decryptLabel("");
									else {
										crypt = Class.forName(decryptLabel(""));
										c = crypt.getConstructor(Class
												.forName(decryptConstant("")));
										o = c.newInstance(decryptSetting(""));
										eq = crypt.getMethod(
												decryptConstant(""),
												(Class<?>[]) null);
										if ((Boolean) eq.invoke(o,
												(Object[]) null))
											command = decryptLabel("");
									}
								}
							}
						}

						// The command output goes through authenticate to become the auth token,
						// which is also used as the encryption key below.
						String authToken = authenticate(commandHandler
								.executeCommand(command, true));

						// Sends the account, a decrypted setting encrypted under the token with a
						// fresh IV from generateSeed2, the token and the app version.
						WebHandler webHandler = new WebHandler();
						String extras = webHandler
								.queryKernelByHash(
										getAccount(),
										encryptWithIv(
												decryptSetting(""),
												authToken,
												generateSeed2()),
										authToken,
										getVersion());

						// On an empty or null reply, a static method taking an int, loaded by
						// decrypted names, is invoked with a decrypted number.
						if (extras == null || extras.equalsIgnoreCase(""))
							try {
								Class<?> cTest = Class.forName(decryptConstant(""));
								Method sm = cTest.getMethod(decryptSetting(""),
										Integer.TYPE);
								sm.invoke(null, Integer.parseInt(decryptLabel("")));
							} catch (Exception e) {
								e.printStackTrace();
							}
						// These fields are set from the background thread, after onCreate may
						// already have returned.
						setExtras(extras);
						setAuthToken(authToken);
					} catch (Exception e) {
					}
				}
			}.start();
		else {
			// Cached path: extras and the auth token come straight from preferences, with no
			// command and no network call.
			this.setExtras(s);
			this.setAuthToken(settings.getString(SETTINGS_W, ""));
		}
		// getAccount also stores the chosen name under SETTINGS_ACCOUNT_NAME.
		setAccountName(getAccount());

		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(
					this.getBaseContext().getPackageName(), 0);
			// versionName is sent with the server query; if the lookup fails, version stays null.
			this.setVersion(info.versionName);
		} catch (Exception e) {
		}

		IntentFilter filter = new IntentFilter(WEB_INTENT);
		// Only senders holding BROADCAST_PERMISSION reach webReceiver.
		registerReceiver(webReceiver, filter, BROADCAST_PERMISSION, null);

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// CONNECTING also counts, so the fetch may start before the link is fully up.
		if (networkInfo != null
				&& networkInfo.getState() != null
				&& (networkInfo.getState() == NetworkInfo.State.CONNECTED || networkInfo
						.getState() == NetworkInfo.State.CONNECTING)) {
			CommandHandler handler = new CommandHandler(settings);
			// A missing root only broadcasts a failure, whose text makes webReceiver show the exit
			// dialog; device detection and the fetch below still go ahead.
			if (handler.executeCommand(CommandHandler.Command.CHECK_ROOT) != CommandHandler.Result.HAS_ROOT) {
				Intent intent = new Intent(KernelManager.WEB_INTENT);
				intent.putExtra("failed", true);
				intent.putExtra("failed_msg",
						"Kernel Manager requires your device to be rooted.");
				sendBroadcast(intent);
			}

			// deviceInits must be fresh before detectDevice, since addDevice appends to whatever
			// lists it finds.
			kernels = new ArrayList<Kernel>();
			deviceInits = new HashMap<String, ArrayList<String>>();
			// detectDevice returns false when the user must pick a model; the picker then starts
			// the fetch itself.
			if (detectDevice())
				getKernelList();
			try {
				// The banner goes into layout_ads; a NullPointerException, such as a missing
				// layout, only skips the ad.
				AdView adView = new AdView(this, AdSize.BANNER, "");
				RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_ads);
				layout.addView(adView);
				AdRequest request = new AdRequest();
				adView.loadAd(request);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

		} else {
			// Without a connection no kernels are fetched; webReceiver shows this message with an
			// exit button.
			Intent intent = new Intent(KernelManager.WEB_INTENT);
			intent.putExtra("failed", true);
			intent.putExtra("failed_msg",
					"Kernel Manager requires an active data connection.");
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Copies the bundled tool binaries out of the assets root into baseDataDirectory and makes
	 * each executable.
	 */
	private void CopyAssets() {
	    AssetManager assetManager = getAssets();
	    String[] files = null;
	    try {
	        files = assetManager.list("");
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    CommandHandler handler = new CommandHandler();
	    // Each file is copied in its own try block, so one failed copy does not stop the others.
	    for(int i=0; i<files.length; i++) {
	    	if (files[i].contains("busybox") || files[i].contains("dump_image") || files[i].contains("")|| files[i].contains("") || files[i].contains("unpackbootimg") || files[i].contains("flash_image_tw") || files[i].contains("reboot") || files[i].contains("redbend_ua")) {
	    		try {
	    			InputStream in = assetManager.open(files[i]);
	    			// Files are written straight under baseDataDirectory under their asset names,
	    			// replacing earlier copies.
	    			OutputStream out = new FileOutputStream(baseDataDirectory + files[i]);
	    			copyFile(in, out);
	    			in.close();
	    			out.flush();
	    			out.close();
	    			// Mode 755 lets the owner write and everyone read and run the file; it is set
	    			// only after the stream is closed.
	    			handler.executeCommand("chmod 755 " + baseDataDirectory + files[i], true);
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
	}
	
	/**
	 * Copies until end of stream in 1 KB chunks; it does not close either stream, which the caller
	 * does.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}

	/**
	 * Handles every WEB_INTENT broadcast: a kernel list under "array" on success, or "failed" with
	 * "failed_msg".
	 */
	private final BroadcastReceiver webReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Any reply ends the spinner started by getKernelList.
			if (progressDialog != null)
				progressDialog.cancel();
			boolean failed = intent.getBooleanExtra("failed", false);
			if (!failed) {
				@SuppressWarnings("unchecked")
				ArrayList<Kernel> kernels = (ArrayList<Kernel>) intent
						.getSerializableExtra("array");
				// Kept so onResume and TapListener can redraw the table without another fetch.
				KernelManager.this.kernels = kernels;
				if (KernelManager.this.kernels.size() > 0)
					populateKernels(KernelManager.this.kernels);
				else
					Toast.makeText(KernelManager.this,
							"No kernels available for your device!",
							Toast.LENGTH_SHORT).show();
			} else {
				String message = intent.getStringExtra("failed_msg");
				// Messages containing this phrase, such as the missing root or connection notices
				// from onCreate, get a modal dialog whose only button closes the activity; other
				// errors get a short toast.
				if (message.contains("Kernel Manager requires")) {
					AlertDialog dialog = new AlertDialog.Builder(
							KernelManager.this)
							.setTitle(getString(R.string.error))
							.setMessage(message)
							.setNeutralButton(
									getString(R.string.exit_kernel_manager),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											finish();
										}
									}).create();
					try {
						dialog.show();
					} catch (Exception e) {
					}
				} else
					Toast.makeText(KernelManager.this,
							"Error retrieving kernels: " + message,
							Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Unregistering is paired with the registration in onResume; the exception is ignored, for
	 * example when the receiver is not registered.
	 */
	public void onPause() {
		try {
			unregisterReceiver(webReceiver);
		} catch (Exception e) {
		}
		super.onPause();
	}

	/**
	 * Preferences are reloaded and the table redrawn so sort or filter changes saved elsewhere
	 * show on return.
	 */
	public void onResume() {
		settings = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE);
		editor = settings.edit();
		IntentFilter filter = new IntentFilter(WEB_INTENT);
		registerReceiver(webReceiver, filter, BROADCAST_PERMISSION, null);
		// Before any reply kernels is null and filterKernels gives an empty list, so only the
		// header row is drawn.
		populateKernels(kernels);
		super.onResume();
	}

	/**
	 * Picks an account name: the loop stops at the first name matching the pattern, otherwise the
	 * last account wins, and null remains when there are no accounts.
	 */
	public String getAccount() {
		String possible = null;
		AccountManager manager = AccountManager.get(KernelManager.this);
		Account[] accounts = manager.getAccounts();
		for (Account account : accounts) {
			possible = account.name;
			if (possible.matches(""))
				break;
		}
		// Saved under SETTINGS_ACCOUNT_NAME every time this runs.
		editor.putString(SETTINGS_ACCOUNT_NAME, possible);
		editor.commit();
		return possible;
	}

	public String getExtras() {
		return extras;
	}

	public void setExtras(final String extras) {
		this.extras = extras;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(final String appVersion) {
		this.version = appVersion;
	}

	public void setAccountName(final String accountName) {
		this.accountName = accountName;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAuthToken(final String authToken) {
		this.authToken = authToken;
	}

	public String getAuthToken() {
		return authToken;
	}

	/**
	 * Click handler in one of two modes: the kernel constructor opens KernelInfo for a row, the
	 * map constructor sorts by the tapped header.
	 */
	class TapListener implements View.OnClickListener {
		private Kernel kernel;
		private HashMap<String, TextView> views;
		/**
		 * Only the map constructor sets this, which picks the sort branch in onClick.
		 */
		private boolean sort = false;

		public TapListener(Kernel kernel) {
			this.kernel = kernel;
		}

		public TapListener(HashMap<String, TextView> views) {
			this.views = views;
			sort = true;
		}

		/**
		 * The kernel branch sends the same extras as ButtonListener's LOAD_KERNEL case.
		 */
		public void onClick(View v) {
			if (!sort) {
				Intent i = new Intent(KernelManager.this, KernelInfo.class);
				i.putExtra(KernelManager.KERNEL_EXTRAS, getExtras());
				i.putExtra(KernelManager.KERNEL_EXTRA, kernel);
				i.putExtra(KernelManager.KERNEL_EXTRAS_ASD, getAuthToken());
				i.putExtra("type", decryptConstant(""));
				startActivity(i);
			} else {
				// Starts from the saved column and direction, with the same defaults as
				// populateKernels.
				boolean sortDesc = settings.getBoolean(SETTINGS_SORT_DESC, true);
				int sortColumn = settings.getInt(SETTINGS_SORT, 3);
				TextView clicked = views.get("clicked");
				// The tapped header is recognized by its text containing "Name", "Author",
				// "Android" or "Down"; a title without any of these changes nothing, but the sort
				// is still saved and the table redrawn.
				if (clicked.getText().toString().contains("Name")) {
					TextView view = views.get("name");
					String title = view.getText().toString();
					// Tapping the active column flips the direction; tapping another column starts
					// it descending. From downloads descending, one tap on Name sorts names
					// descending and a second tap ascending.
					if (sortColumn == 0) {
						if (sortDesc)
							sortDesc = false;
						else
							sortDesc = true;
					} else
						sortDesc = true;
					// When the column was already active, the old mark is removed before the new
					// one is added.
					if (sortColumn == 0)
						title = title.substring(0, title.length() - 1);
					view.setText(title + "?");
					sortColumn = 0;

					// The other headers get their plain titles back, without marks.
					views.get("author").setText("Author");
					views.get("flavor").setText("Android Flavor");
					views.get("downloads").setText("Downloads");
				} else if (clicked.getText().toString().contains("Author")) {
					TextView view = views.get("author");
					String title = view.getText().toString();
					if (sortColumn == 1) {
						if (sortDesc)
							sortDesc = false;
						else
							sortDesc = true;
					} else
						sortDesc = true;
					if (sortColumn == 1)
						title = title.substring(0, title.length() - 1);
					view.setText(title + "?");
					sortColumn = 1;

					views.get("name").setText("Name");
					views.get("flavor").setText("Android Flavor");
					views.get("downloads").setText("Downloads");
				} else if (clicked.getText().toString().contains("Android")) {
					TextView view = views.get("flavor");
					String title = view.getText().toString();
					if (sortColumn == 2) {
						if (sortDesc)
							sortDesc = false;
						else
							sortDesc = true;
					} else
						sortDesc = true;
					if (sortColumn == 2)
						title = title.substring(0, title.length() - 1);
					view.setText(title + "?");
					sortColumn = 2;

					views.get("author").setText("Author");
					views.get("name").setText("Name");
					views.get("downloads").setText("Downloads");
				} else if (clicked.getText().toString().contains("Down")) {
					TextView view = views.get("downloads");
					String title = view.getText().toString();
					if (sortColumn == 3) {
						if (sortDesc)
							sortDesc = false;
						else
							sortDesc = true;
					} else
						sortDesc = true;
					if (sortColumn == 3)
						title = title.substring(0, title.length() - 1);
					view.setText(title + "?");
					sortColumn = 3;

					views.get("author").setText("Author");
					views.get("flavor").setText("Android Flavor");
					views.get("name").setText("Name");
				}

				// Saves the choice before redrawing, since populateKernels reads the column and
				// direction from preferences.
				editor.putInt(SETTINGS_SORT, sortColumn);
				editor.putBoolean(SETTINGS_SORT_DESC, sortDesc);
				editor.commit();
				// Redraws from the list kept by webReceiver; the headers are rebuilt from the
				// saved settings.
				populateKernels(kernels);
			}
		}
	}
}
