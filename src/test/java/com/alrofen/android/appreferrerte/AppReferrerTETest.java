/*
 * Robolectric tests that start AppReferrerTE through the manifest's launcher intent and check what
 * each user action produces. Before each test, four fake packages go into the shadow package
 * manager, one of them flagged as a system app. The helpers share the activity field: they tap or
 * long-press a row by package name, pick menu items, and read back the next started intent, the
 * clipboard text or the latest alert dialog. The activity field must be set, by launch or by a
 * test itself, before any helper runs, and awaitList must run before the list helpers so an
 * adapter exists.
 */
package com.alrofen.android.appreferrerte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.MessageQueue;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppReferrerTETest {
	/**
	 * MARKET and DETAILS are the two URL forms the app builds from ALPHA: an http search link and
	 * an https details link.
	 */
	static final String ALPHA = "com.example.alpha";
	static final String MARKET = "http://market.android.com/search?q=pname:" + ALPHA;
	static final String DETAILS = "https://market.android.com/details?id=" + ALPHA;
	/**
	 * Null until launch or a test assigns it, so each test sets it before using any helper.
	 */
	AppReferrerTE activity;

	@Before
	public void installApps() {
		// Labels mix case: the browse test expects "beta" between "App Referrer" and "Charlie", so
		// the list order ignores case.
		install("beta", "com.example.beta", 0);
		install("Alpha", ALPHA, 0);
		install("Charlie", "com.example.charlie", 0);
		// The system flag is the only difference from the other installs, and the browse test
		// expects this app to be left out.
		install("Phone", "com.android.phone", ApplicationInfo.FLAG_SYSTEM);
	}

	/**
	 * The label goes in nonLocalizedLabel, so the package manager returns it as is, without a
	 * string resource.
	 */
	static void install(String label, String packageName, int flags) {
		PackageInfo p = new PackageInfo();
		p.packageName = packageName;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = packageName;
		p.applicationInfo.processName = packageName;
		p.applicationInfo.nonLocalizedLabel = label;
		p.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}

	// Launches the manifest's launcher activity as the host does, then waits for the loader thread to attach the list.
	void launch() throws InterruptedException {
		Intent main = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.alrofen.android.appreferrerte");
		// Checks that the manifest's launcher entry resolves to AppReferrerTE before the activity
		// is built from that intent.
		assertEquals(AppReferrerTE.class.getName(), main.getComponent().getClassName());
		activity = Robolectric.buildActivity(AppReferrerTE.class, main).setup().get();
		awaitList();
	}

	void awaitList() throws InterruptedException {
		// Polls up to 500 times at 10 ms each, about 5 seconds, idling the main looper each round
		// so work posted from the loader thread runs. On timeout it returns quietly, and a later
		// assertion fails instead.
		for (int i = 0; i < 500 && activity.list.getAdapter() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	List<String> shownNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < activity.list.getAdapter().getCount(); i++) {
			// Each row is built fresh through getView with no view to reuse, so the text read is
			// what the adapter binds.
			View row = activity.list.getAdapter().getView(i, null, activity.list);
			names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	int position(String packageName) {
		// Compares against getClassName, which holds the package name, as the browse test's
		// classname check shows.
		for (int i = 0; i < activity.apps.size(); i++)
			if (activity.apps.get(i).getClassName().equals(packageName)) return i;
		throw new AssertionError(packageName + " is not listed");
	}

	void tap(String packageName) {
		int p = position(packageName);
		// The view is null and the id equals the position, because only the position is used to
		// find the app.
		activity.list.performItemClick(null, p, p);
	}

	// Long presses the app's row and picks one way from the dialog.
	AlertDialog longPress(String packageName, int way) {
		int p = position(packageName);
		// Calls the listener directly rather than faking a touch, then takes the dialog it opened.
		// The way is an item index from 0 to 6.
		activity.list.getOnItemLongClickListener().onItemLongClick(activity.list, null, p, p);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(way);
		return dialog;
	}

	// Picks an item from the options menu that the app inflates.
	void pick(int item) {
		// RoboMenu stands in for the options panel, so findItem works once the activity has
		// inflated its menu into it.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(item));
	}

	Intent started() {
		// Each call consumes the next recorded start, so repeated calls return starts in the order
		// they happened.
		return shadowOf(activity).getNextStartedActivity();
	}

	String clipboard() {
		return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	String latestMessage() {
		// Missing-app dialogs and the About text both arrive as alert dialog messages.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void browseShowsInstalledAppsSortedWithTheirRows() throws Exception {
		launch();
		// The system app is skipped, and "beta" sorts between "App Referrer" and "Charlie".
		assertEquals(Arrays.asList("Alpha", "App Referrer", "beta", "Charlie"), shownNames());
		// The loading dialog must be gone once the list is attached.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		View row = activity.list.getAdapter().getView(position(ALPHA), null, activity.list);
		assertEquals(ALPHA, ((TextView) row.findViewById(R.id.classname)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
	}

	@Test
	public void turningThePhoneWhileLoadingKeepsOneLoadingDialog() throws Exception {
		Intent main = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.alrofen.android.appreferrerte");
		ActivityController<AppReferrerTE> controller;
		MessageQueue queue = Looper.getMainLooper().getQueue();
		// Holding the main queue stops the loader at its first message, so the turn comes while it loads.
		synchronized (queue) {
			controller = Robolectric.buildActivity(AppReferrerTE.class, main).setup();
			// Copies the current configuration and changes only the orientation, so the controller
			// applies a real change.
			Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
			turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
			controller.configurationChange(turned);
		}
		// Counts only dialogs still showing after the turn; exactly one loading dialog may remain.
		int showing = 0;
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing()) showing++;
		assertEquals(1, showing);
		// Read after the turn, because the controller may now hold a recreated activity.
		activity = controller.get();
		awaitList();
		assertEquals(Arrays.asList("Alpha", "App Referrer", "beta", "Charlie"), shownNames());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void rowOfAnAppWithoutIconShowsTheDefaultImage() throws Exception {
		launch();
		// Fills a freshly inflated row from a new application object, so the wrapper falls back to
		// the R.drawable.aicon resource.
		View row = activity.getLayoutInflater().inflate(R.layout.row, null);
		activity.new ApplicationWrapper(row).populateFrom(new application());
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		assertEquals(R.drawable.aicon, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tapUsesTheSavedWayAndQRCodeWhenNoneIsSaved() throws Exception {
		launch();
		tap(ALPHA);
		Intent qr = started();
		assertEquals("com.google.zxing.client.android.ENCODE", qr.getAction());
		assertEquals("market://search?q=pname:" + ALPHA, qr.getStringExtra("ENCODE_DATA"));
		// commit writes synchronously, so the next tap already reads "Market URL" and copies the
		// http search link.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("referralType", "Market URL").commit();
		tap(ALPHA);
		assertEquals(MARKET, clipboard());
	}

	@Test
	public void longPressOffersSevenWaysAndDoesTheChosenOne() throws Exception {
		launch();
		// Item 5 is Market URL; the dialog's title is one_time.
		AlertDialog dialog = longPress(ALPHA, 5);
		assertEquals(activity.getString(R.string.one_time), shadowOf(dialog).getTitle().toString());
		assertEquals(7, shadowOf(dialog).getItems().length);
		assertEquals(MARKET, clipboard());
		assertEquals("Market URL for Alpha is on the clipboard.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachLongPressWayStartsItsOwnWork() throws Exception {
		launch();
		// Item 1 is SMS, 2 is email through a chooser (hence EXTRA_INTENT), 3 is the Twidroid
		// tweet, 4 copies a chart link and 6 is a plain text share through a chooser.
		longPress(ALPHA, 1);
		Intent sms = started();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("Check out Alpha at " + DETAILS, sms.getStringExtra("sms_body"));
		longPress(ALPHA, 2);
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Check out the app Alpha", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(DETAILS, mail.getStringExtra(Intent.EXTRA_TEXT));
		longPress(ALPHA, 3);
		Intent tweet = started();
		assertEquals("com.twidroidpro.SendTweet", tweet.getAction());
		assertEquals("Check out Alpha at " + DETAILS, tweet.getStringExtra("com.twidroidpro.extra.MESSAGE"));
		longPress(ALPHA, 4);
		assertEquals("http://chart.apis.google.com/chart?cht=qr&chs=135x135&chl=market://search?q=pname:" + ALPHA, clipboard());
		longPress(ALPHA, 6);
		Intent other = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", other.getType());
		assertEquals("Check out the app Alpha: " + DETAILS, other.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void missingAppsAreToldInADialog() throws Exception {
		launch();
		// With checking on, a start that no activity resolves throws, so each way falls through to
		// its missing-app dialog.
		shadowOf(activity.getApplication()).checkActivities(true);
		longPress(ALPHA, 0);
		assertTrue(latestMessage().startsWith("Barcode Scanner is not installed."));
		// Turned off before the dialog's positive button is pressed, so the store link for the
		// scanner is recorded instead of throwing.
		shadowOf(activity.getApplication()).checkActivities(false);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the click handler that the button press posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://market.android.com/details?id=com.google.zxing.client.android", started().getDataString());
		shadowOf(activity.getApplication()).checkActivities(true);
		longPress(ALPHA, 1);
		assertEquals("Unable to find any app which can send an SMS message!", latestMessage());
		longPress(ALPHA, 3);
		assertEquals(activity.getString(R.string.missing_twitter_client), latestMessage());
	}

	@Test
	public void twitterFallsBackToTheNextClient() throws Exception {
		launch();
		shadowOf(activity.getApplication()).checkActivities(true);
		// Only Twidgit resolves here. The Twidroid start fails, and the result shows the Twidgit
		// intent with its own message extra is started next.
		Intent twidgit = new Intent("com.disretrospect.twidgit.TWEET");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.disretrospect.twidgit";
		info.activityInfo.name = "Tweet";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(twidgit, info);
		longPress(ALPHA, 3);
		Intent tweet = started();
		assertEquals("com.disretrospect.twidgit.TWEET", tweet.getAction());
		assertEquals("Check out Alpha at " + DETAILS, tweet.getStringExtra("com.disretrospect.twidgit.extras.MESSAGE"));
	}

	@Test
	public void settingsSavesTheChosenWayForATap() throws Exception {
		launch();
		pick(R.id.settings);
		Intent intent = started();
		// Checks that the Settings intent resolves to an activity declared in the manifest.
		assertNotNull(activity.getPackageManager().resolveActivity(intent, 0));
		editPreferences settings = Robolectric.buildActivity(editPreferences.class, intent).setup().get();
		// Row 0 is the category, row 1 the referral type; its dialog lists the seven ways.
		settings.getPreferenceScreen().onItemClick(null, null, 1, 1);
		// A frame lays the list dialog out; a pick then saves the way and closes it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Item 1 is SMS, the same index as in the long-press dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SMS", PreferenceManager.getDefaultSharedPreferences(activity).getString("referralType", null));
		// The tap now reads the saved "SMS" and starts the SMS composer.
		tap(ALPHA);
		assertEquals("vnd.android-dir/mms-sms", started().getType());
	}

	@Test
	public void emailAllListsEveryShownApp() throws Exception {
		launch();
		// The email text gives each shown app as its name, a newline, its http search link and
		// another newline.
		pick(R.id.emailAll);
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// Uses the MARKET search form, not DETAILS as the single-app email does.
		assertTrue(text.contains("Alpha\n" + MARKET + "\n"));
		assertTrue(text.contains("Charlie\nhttp://market.android.com/search?q=pname:com.example.charlie\n"));
	}

	@Test
	public void aboutShowsTheTextAuthorAndIconCreator() throws Exception {
		launch();
		// The About message starts with about_message and also contains the author and
		// icon_creator strings.
		pick(R.id.about);
		String message = latestMessage();
		assertTrue(message.startsWith(activity.getString(R.string.about_message)));
		assertTrue(message.contains(activity.getString(R.string.author)));
		assertTrue(message.contains(activity.getString(R.string.icon_creator)));
	}
}
