/*
 * Robolectric tests run MainActivity through full start-up and check its screen as a background
 * scan of installed packages finishes. Each test writes a virus list to a temporary file and names
 * it in a system property, which the scan engine reads to decide each package's level. Packages
 * are added through the shadow package manager before the activity is built. Because results
 * arrive on other threads, tests poll the on-screen text while idling the main looper. They then
 * click the action button and check what is started or whether the activity finishes.
 */
package com.lorsatro.virusesavira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The summary text expected once no counted virus remains, whether right after the scan or
	 * after the button has been handled.
	 */
	private static final String HEALTHY = "扫描完毕！您的电视很健康哦~";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Without this, one test's list path would carry into the next, and a deleted temporary file
	 * would fail that scan instead of falling back to the bundled list.
	 */
	@After
	public void clearVirusList() {
		System.clearProperty("agj.cloudscan.list");
	}

	/**
	 * Each entry becomes one line of package,level,description in a fresh file that the
	 * TemporaryFolder rule deletes after the test.
	 */
	private void virusList(String... entries) throws Exception {
		File list = folder.newFile();
		Files.write(list.toPath(), Arrays.asList(entries));
		System.setProperty("agj.cloudscan.list", list.getPath());
	}

	/**
	 * nonLocalizedLabel is the name the activity puts into its scanning text, as in Player for
	 * com.example.player.
	 */
	private void install(String pkgName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkgName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkgName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	// The scan answers on other threads, one package a second: idle the main looper until done.
	private void waitUntil(BooleanSupplier done) throws InterruptedException {
		// The 20-second bound makes a scan that never ends fail the test instead of hanging it.
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			// Runs the callbacks that scan threads posted to the main thread, so the text view
			// actually changes between polls.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String text(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.antivirus_ing)).getText().toString();
	}

	private static int visibility(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	/**
	 * Gives the drawable resource the background was inflated from, so it can be compared with
	 * R.drawable.sd_good or sd_clear.
	 */
	private static int background(Button button) {
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	@Test
	public void startScansInstalledAppsAndFindsNothing() throws Exception {
		// The only listed package is not installed, so every scanned package comes back with level
		// 0.
		virusList("com.example.other,2,Trojan");
		install("com.example.player", "Player");
		// The last package's name gives way to the summary at once, so another one follows.
		install("com.example.notes", "Notes");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		// setup() runs create, start and resume, so the window feature, flags and the im_zhen
		// animation are checked as they stand before any result.
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(View.VISIBLE, visibility(activity, R.id.im_sao_bg));
		assertNotNull(activity.findViewById(R.id.im_zhen).getAnimation());

		List<String> seen = new ArrayList<String>();
		// ArrayList.add always returns true, so each poll records the current text before testing
		// for the summary, and intermediate texts survive in seen.
		waitUntil(() -> seen.add(text(activity)) && text(activity).equals(HEALTHY));
		assertTrue(seen.contains("正在快速扫描软件:Player"));
		assertEquals(View.VISIBLE, visibility(activity, R.id.sdGood));
		assertEquals(View.GONE, visibility(activity, R.id.sdClear));
		assertEquals(View.GONE, visibility(activity, R.id.im_zhen));
		Button button = activity.findViewById(R.id.bt_antivirus);
		assertEquals(R.drawable.sd_good, background(button));

		controller.pause(); // reports the page's end to the analytics SDK
		button.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noNetworkShowsToastAndStartsNoScan() {
		// The activity is built without setup so that connectivity can be cut before onCreate runs
		// its network check.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		ConnectivityManager connectivity = (ConnectivityManager) controller.get()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity activity = controller.setup().get();

		assertEquals("你的网络不稳定，检测网络后在使用该工具", ShadowToast.getTextOfLatestToast());
		assertNull(activity.findViewById(R.id.im_zhen).getAnimation());
		activity.findViewById(R.id.bt_antivirus).performClick();
		// With no scan started, the button does not close the activity.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void firstStartStoresDateAndLaterStartsCountDays() throws Exception {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// The first start stores today's date as yyyy-MM-dd under key date in the preferences file
		// date.
		assertEquals(df.format(new Date()),
				first.getSharedPreferences("date", Context.MODE_PRIVATE).getString("date", null));

		// 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms back gives the date three calendar days
		// earlier.
		String threeDaysAgo = df.format(new Date(System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000));
		first.getSharedPreferences("date", Context.MODE_PRIVATE).edit().putString("date", threeDaysAgo).commit();
		MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
		Field dateCha = MainActivity.class.getDeclaredField("dateCha");
		dateCha.setAccessible(true);
		// A stored date three days back gives 4, so the count takes in both the stored day and
		// today.
		assertEquals(4L, dateCha.getLong(later));
		// A later start leaves the first stored date in place instead of overwriting it.
		assertEquals(threeDaysAgo, later.getSharedPreferences("date", Context.MODE_PRIVATE).getString("date", null));
	}

	@Test
	public void virusesFoundAreCountedAndUninstalled() throws Exception {
		virusList("com.example.fakeplayer,2,Trojan", "tv.tv9ikan.app,2,Trojan", "com.example.adclean,1,Adware");
		install("com.example.fakeplayer", "Fake player");
		install("tv.tv9ikan.app", "Ikan");
		install("com.example.adclean", "Ad clean");
		install("com.example.notes", "Notes");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// tv.tv9ikan.app alone still reaches this found screen in the next test. So the count of 2
		// includes it, and one of the other two listed packages is left out.
		waitUntil(() -> text(activity).startsWith("发现"));
		assertEquals("发现2个危险文件！，建议您立即处理", text(activity));
		assertEquals(View.VISIBLE, visibility(activity, R.id.sdClear));
		assertEquals(View.GONE, visibility(activity, R.id.sdGood));
		assertEquals(View.GONE, visibility(activity, R.id.im_zhen));
		assertEquals(View.GONE, visibility(activity, R.id.im_sao_bg));
		Button button = activity.findViewById(R.id.bt_antivirus);
		assertEquals(R.drawable.sd_clear, background(button));

		button.performClick();
		// Only com.example.fakeplayer gets an uninstall request, and the next check shows that no
		// second one follows.
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.fakeplayer", uninstall.getDataString());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());

		// Idling runs the work posted by the click, which switches the screen to the healthy
		// state.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HEALTHY, text(activity));
		assertEquals(View.VISIBLE, visibility(activity, R.id.sdGood));
		assertEquals(R.drawable.sd_good, background(button));
	}

	@Test
	public void onlyLeftOutVirusesTurnHealthyOnClick() throws Exception {
		virusList("tv.tv9ikan.app,2,Trojan");
		install("tv.tv9ikan.app", "Ikan");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		waitUntil(() -> text(activity).startsWith("发现"));
		Button button = activity.findViewById(R.id.bt_antivirus);
		button.performClick();
		// The click starts no uninstall for tv.tv9ikan.app, yet after idling the screen turns
		// healthy.
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HEALTHY, text(activity));
		button.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedScanLeavesScreenAsItWas() throws Exception {
		// The path names a file that is never created, so reading the list fails and the engine
		// reports -1 with no results.
		System.setProperty("agj.cloudscan.list", new File(folder.getRoot(), "missing").getPath());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		waitUntil(() -> !ShadowLog.getLogsForTag("agjcloud").isEmpty());
		assertEquals("check app failed:-1", ShadowLog.getLogsForTag("agjcloud").get(0).msg);
		shadowOf(Looper.getMainLooper()).idle();
		// Neither summary is shown and the animated view stays visible, so a failed scan changes
		// nothing on screen.
		assertEquals("", text(activity));
		assertEquals(View.VISIBLE, visibility(activity, R.id.im_zhen));
		assertEquals(View.GONE, visibility(activity, R.id.sdGood));
		assertEquals(View.GONE, visibility(activity, R.id.sdClear));
	}
}
