/*
 * Gathers the native entry points for accounts, logging, HTTP, DTMF and playback, plus two Java
 * helpers: a file logger and a builder that turns a simple XML string into a full account. The
 * builder starts from the native empty account and merges the simple XML's fields through
 * Account.add. It then passes the result, a fresh id and the bundled account template to the
 * native createAccount.
 */
package cz.dorvezo.jni;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.Util;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class JNI {

	public static boolean initialized = false;

	/**
	 * Appends one line per call to /sdcard/log.txt, but only when Settings.loggingEnabled is set;
	 * any failure is swallowed after closing the stream.
	 */
	public static void log3(final String str) {

		if (Settings.loggingEnabled) {

			FileOutputStream fos = null;
			try {

				fos = new FileOutputStream("/sdcard/log.txt", true);
				OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");

				Calendar c = Calendar.getInstance();
				final int h = c.get(Calendar.HOUR_OF_DAY);
				final int m = c.get(Calendar.MINUTE);
				final int s = c.get(Calendar.SECOND);

				// Float division minus integer division leaves just the fraction of a second. For
				// 1234567 ms this gives 1234.567 - 1234 = 0.567, which the format below prints as
				// .567000 right after the seconds, as in 9:5:7.567000; hours, minutes and seconds
				// are not zero-padded.
				final double time = (double)c.getTimeInMillis()/1000
						- c.getTimeInMillis()/1000;

				DecimalFormat f = new DecimalFormat("#.000000");

				out.write(h + ":"+m+":"+s+f.format(time)+" " + str+"\n");
				out.close();
				fos.close();
			} catch (Exception exc) {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}



	public static native String makePath(String fileName);



	public static native String createEditPlist(String accountTemplateString);
	public static native String getAccount(String accountId);
	public static native String createAccount(String accountTemplate, HashMap<String, Node> accountParameters, String accountId
			, boolean limitUpdate, boolean createNew, boolean loadPersistentData, boolean fillDefaultVasName);
	public static native void deleteAccount(String accountId);
	public static native String imeiLoginString(String imei);
	public static native void postRegistration(String url, String data);
	public static native void unregisterAll();
	public static native String base64DesDecode(String data, String key);

	public static native HashMap<String, String> getEmptyAccount();
	public static native String getAccountId(int i);
	public static native int getAccountCount();
	public static native String getDefaultAccountId();
	public static native int[] getEnabledAccounts();
	public static native void setDefaultAccountId(String id);
	public static native void savePersistentData();
	public static native void clearLog();
	public static native boolean saveSipLog(String path);
	public static native void setLoggingEnabled();


	public static native String base64DesEncode(String data, String key);
	public static native void trafficLog(final String str);
	public static native void log2(final String logString);

	public static native String getApplicationId();
	public static native String getLog();
	public static native String[] getAccounts();
	public static native String getG729AddonId();
	public static native void setAddonEnabled(String addonId, boolean enabled);
	public static native boolean isAddonEnabled(String addonId);
	public static native String accountFromAccounts(String username, int accountCount);
	public static native String getOptionValue(final String key);
	public static native void setOptionValue(final String key, final String value);
	public static native String getBalanceForAccount(final String accountId);
	public static native String sha1HexaString(byte[] data);
	public static native void dtmfOn(byte digit);
	public static native void dtmfOff();
	public static native void postCall(String text, String string);
	public static native boolean postSipLog(String d, String string, HttpsCallback httpsCallback);
	public static native boolean getHttps(String url, HttpsCallback callback);
	public static native boolean postHttps(String d, String d2, HttpsCallback callback);
	public static native int[] getWavFileInfo(String path);
	public static native boolean playWavFile(String path, int repeat);
	public static native void stopPlayback();
	public static native boolean isPlaybackFile();
	public static native int getCurrentPlaybackPosition();
	public static native void setCurrentPlaybackPosition(int currentPlaybackPosition);
	public static native void triggerSettingsChanged();

	public static String createNewAccountFromSimpleXml(String s ) {
		HashMap<String, String> emptyAccount = JNI.getEmptyAccount();

		// The native empty account, converted to Node values, is the map finally passed to
		// createAccount.
		HashMap<String, Node> map = Util.convertMap(emptyAccount);

		Tree simpleTree = new Tree();
		simpleTree.load(s); //load simple tree
		HashMap<String, Node> map2 = new HashMap<String, Node> ();

		// Each top-level child becomes one entry keyed by its name; when two children share a
		// name, the later one replaces the earlier.
		for (Iterator<Tree> it = simpleTree.getChildren().iterator(); it.hasNext();) {
			Tree tree = it.next();
			map2.put(tree.getName(), new Node(tree.getName(), tree.getData()));
		}


		// The tree is deleted only after all child names and data have been copied into map2.
		simpleTree.delete();
		String accountTemplateString = Util.readResource(Settings.mapPlist2Resource.get("accounttemplate.plist"));
		String newAccountId = Util.generateId();
		Tree accountTemplate = new Tree();
		// The template is loaded into a tree only to pass it with map to
		// Util.addPropsToDefaultValues, then deleted; createAccount later receives the template as
		// the raw string.
		accountTemplate.load(accountTemplateString);
		Util.addPropsToDefaultValues(accountTemplate, map);
		accountTemplate.delete();

		Account.add(map, map2);

		// Passes limitUpdate true, createNew false, loadPersistentData false and
		// fillDefaultVasName true, together with the freshly generated id.
		return createAccount(accountTemplateString, map, newAccountId, true, false, false, true);
	}


	public static native void createAccountSimple(final String s);



}
