/*
 * Covers the app's start. Each routing test launches the splash, advances the main looper past its
 * 2 s delay, and then starts the activity the splash requested. Where it goes depends on what was
 * stored beforehand in key-value storage: the guide version and a saved live area. Other tests
 * check the jobs the start runs: token refresh, device upload, and fetching the configuration and
 * retrying it after a failure. The last test drives the looper by hand to check that the delay
 * restarts after a pause.
 */
package com.elnenia.xd.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import com.elnenia.xd.user.activity.IndexActivity;
import com.elnenia.xd.user.activity.LocationSearchActivity;
import com.elnenia.xd.user.activity.UserGuideActivity;
import com.elnenia.xd.user.com.ComInterface;
import com.elnenia.xd.user.kvstorage.IKvStorage;
import com.elnenia.xd.user.kvstorage.KvFactory;
import com.elnenia.xd.user.logic.ConfigureManagerImp;
import com.elnenia.xd.user.logic.ProfileManager;
import com.elnenia.xd.user.logic.ProfileManagerFactory;
import com.elnenia.xd.user.model.LiveAreaInfo;
import com.elnenia.xd.user.model.PicInfo;
import com.elnenia.xd.user.util.Utils;
import com.elnenia.xd.user.view.ConfigureController;
import com.elnenia.xd.user.view.IndexController;
import com.elnenia.xd.user.view.MainController;
import com.elnenia.xd.user.view.ProfileController;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The app's start: splash (IndexActivity), its start jobs, and the route after 2 s to the guide, the live-area choice or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * This is the same storage the app writes. It is read directly for the guide version and the
	 * login token.
	 */
	private final IKvStorage kv = (IKvStorage) KvFactory.createInterface(app);

	/** A fresh process per test: the static ProfileManager would otherwise keep the previous test's application. */
	@Before
	public void freshManager() {
		((ComInterface) ProfileManagerFactory.createInterface(app)).release();
	}

	/** Launches the splash, waits out its 2 s and starts the screen it asked for. */
	private static Activity launch() {
		Activity splash = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// 2500 ms clears the 2 s delay with margin. The splash must finish itself once it has
		// routed.
		Robo.idle(2500);
		assertTrue(splash.isFinishing());
		return Robo.startNext();
	}

	private void saveArea() {
		LiveAreaInfo a = new LiveAreaInfo();
		// A stored live area changes the route. With it, the guide leads to the main screen, and
		// once the guide has been seen the splash goes there directly.
		a.live_area_id = "102"; a.live_area_name = "三里屯小区"; a.region_id = "11"; a.region_name = "朝阳区"; a.city_name = "北京";
		new MainController(app, null).saveLiveInfo(a);
	}

	@Test
	public void firstLaunchShowsGuideOnceAndGuideGoesToAreaChoice() {
		Activity guide = launch();
		assertTrue(guide instanceof UserGuideActivity);
		// Showing the guide records the current version name under this key. The second launch
		// below skips the guide because of it.
		assertEquals(Utils.getVersionName(app), kv.getString("user_guide_version_key", ""));
		// The session is read before the second launch, so a new start can be shown to replace it.
		String session = JiajiaApplication.getInstance().config.getString("SESSION");
		guide.findViewById(R.id.guide_start).performClick();
		assertTrue(guide.isFinishing());
		Activity choice = Robo.startNext();
		assertTrue(choice instanceof LocationSearchActivity);
		assertTrue(choice.getIntent().getBooleanExtra(IndexActivity.STARTING_APP, false));

		// The guide is skipped this time. With no stored area, the route goes to the area choice
		// flagged STARTING_APP.
		Activity next = launch();
		assertTrue(next instanceof LocationSearchActivity);
		assertTrue(next.getIntent().getBooleanExtra(IndexActivity.STARTING_APP, false));
		assertNotEquals(session, JiajiaApplication.getInstance().config.getString("SESSION"));
	}

	@Test
	public void guideGoesToMainWhenAnAreaIsStored() {
		saveArea();
		Activity guide = launch();
		guide.findViewById(R.id.guide_start).performClick();
		Activity main = Robo.startNext();
		assertTrue(main instanceof MainActivity);
		assertEquals("102", ((LiveAreaInfo) main.getIntent().getSerializableExtra("liveareainfo")).live_area_id);
	}

	@Test
	public void storedAreaGoesToMainAndTheServedStartupPictureShowsUntilItExpires() {
		// Recording the current version first skips the guide, so the splash routes straight to
		// the main screen.
		new IndexController(app, null).setUserGuideVersion(Utils.getVersionName(app));
		saveArea();
		Activity main = launch();
		assertTrue(main instanceof MainActivity);
		LiveAreaInfo info = (LiveAreaInfo) main.getIntent().getSerializableExtra("liveareainfo");
		assertEquals("三里屯小区", info.live_area_name);
		assertEquals(MainActivity.INTENT_FROM_INDEX, main.getIntent().getIntExtra(MainActivity.INTENT_FROM, -1));

		// The home screen fetched the picture list into the database and the picture into the disk cache.
		ProfileManager pm = (ProfileManager) ProfileManagerFactory.createInterface(app);
		// The main screen fetches the picture list after it opens. The test polls the database,
		// then the image loader's disk cache, before building another splash.
		Robo.waitUntil(() -> pm.getStartupPics(null).size() == 1);
		String image = pm.getStartupPics(null).get(0).image;
		assertEquals(TestApp.server.url() + "img/startup.png", image);
		Robo.waitUntil(() -> { File f = ImageLoader.getInstance().getDiskCache().get(image); return f != null && f.exists(); });

		IndexActivity again = Robolectric.buildActivity(IndexActivity.class).setup().get();
		assertNotNull(((ImageView) again.findViewById(R.id.startup_pic)).getDrawable());

		// The same picture once its time is over is no longer shown.
		ArrayList<PicInfo> pics = new ArrayList<>(pm.getStartupPics(null));
		// end_date is in seconds. Now minus one makes it already past, e.g. now 1,000,000,000
		// gives 999,999,999.
		pics.get(0).end_date = System.currentTimeMillis() / 1000 - 1;
		pm.saveStartupPics(null, pics);
		// The new splash is built only after the saved list reads back with the past end_date.
		Robo.waitUntil(() -> { List<PicInfo> l = pm.getStartupPics(null); return !l.isEmpty() && l.get(0).end_date < System.currentTimeMillis() / 1000; });
		IndexActivity later = Robolectric.buildActivity(IndexActivity.class).setup().get();
		assertNull(((ImageView) later.findViewById(R.id.startup_pic)).getDrawable());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void startUploadsDeviceAndRefreshesToken() throws Exception {
		// A fixed ANDROID_ID makes the device key known, so the server's devices map can be
		// checked for it.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "start-test-device");
		ProfileController pc = new ProfileController(app, null);
		pc.requestAuthcode("13700030001");
		Robo.waitUntil(() -> TestApp.server.captcha("13700030001") != null);
		// This logs in with the captcha the stub server recorded for this number. The next wait
		// holds until a token is stored.
		pc.login("13700030001", TestApp.server.captcha("13700030001"));
		Robo.waitUntil(() -> !kv.getString("token", "").isEmpty());
		String token = kv.getString("token", "");

		// Creating the splash alone starts its jobs. No routing is waited for here.
		Robolectric.buildActivity(IndexActivity.class).setup();
		Robo.waitUntil(() -> !token.equals(kv.getString("token", "")));
		assertFalse(kv.getString("token", "").isEmpty());
		// backend and devices are private fields of the stub server, reached by reflection. The
		// map is read live, so the last wait sees the device once the upload adds it.
		Field b = TestApp.server.getClass().getDeclaredField("backend");
		b.setAccessible(true);
		Field d = b.get(TestApp.server).getClass().getDeclaredField("devices");
		d.setAccessible(true);
		Map<String, String> devices = (Map<String, String>) d.get(b.get(TestApp.server));
		Robo.waitUntil(() -> devices.containsKey("start-test-device"));
	}

	@Test
	public void configurationFetchedAtStartIsKept() {
		ConfigureController cc = new ConfigureController(app, null);
		// The app's own start fetches the configuration, so a new controller only has to wait for
		// it.
		Robo.waitUntil(() -> cc.getConfigure() != null);
		assertEquals("新鲜", cc.getConfigure().evaluate_goods[0][1]);
	}

	/** A configuration request that fails is made again, 5 s later. */
	@Test
	public void configurationRequestThatFailsIsMadeAgain() throws Exception {
		ConfigureController cc = new ConfigureController(app, null);
		// BASE_URL is changed only around init(). The first request goes to a failing path; the
		// retry, made later, reaches the working server.
		GlobalConstants.BASE_URL = TestApp.server.url() + "down/";
		cc.init();
		GlobalConstants.BASE_URL = TestApp.server.url();
		Field tries = ConfigureController.class.getDeclaredField("mCurRetryTimes");
		tries.setAccessible(true);
		// The wait holds until mCurRetryTimes is 1. A reflection failure becomes an AssertionError
		// because the lambda cannot throw a checked exception.
		Robo.waitUntil(() -> { try { return tries.getInt(cc) == 1; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
		Field kept = ConfigureManagerImp.class.getDeclaredField("mCurConfigure");
		kept.setAccessible(true);
		kept.set(null, null);   // what the start fetched goes; the retry fetches it again
		Robo.waitUntil(() -> cc.getConfigure() != null);
	}

	/** Leaving the splash before its 2 s routes nowhere; coming back waits 2 s again and routes once. */
	@Test
	public void splashLeftAndResumedRoutesOnceAfterTwoSeconds() {
		ActivityController<IndexActivity> splash = Robolectric.buildActivity(IndexActivity.class).setup();
		// Advancing the main looper by hand places the pause and the resume exactly inside and
		// after the 2 s window.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idleFor(Duration.ofMillis(1500));
		splash.pause();
		// 1500 ms before the pause plus 3000 ms after is 4.5 s, well past 2 s. Still nothing has
		// started, so no route runs while paused.
		looper.idleFor(Duration.ofMillis(3000));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		splash.resume();
		// 1500 ms after the resume is not enough, but 2500 ms is. So the 2 s count starts again
		// from the resume, rather than adding to the 1500 ms spent before the pause.
		looper.idleFor(Duration.ofMillis(1500));
		assertFalse(splash.get().isFinishing());
		looper.idleFor(Duration.ofMillis(1000));
		assertTrue(splash.get().isFinishing());
		assertTrue(Robo.startNext() instanceof UserGuideActivity);
		// A second startNext giving null shows the route ran only once.
		assertNull(Robo.startNext());
	}
}
