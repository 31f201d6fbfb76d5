package jp.co.calrotec.angeldrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import gameserver.GameServer;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotification;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new GameServer(0, tmp.getRoot());
		System.setProperty("angeldrop.server", server.url());
	}

	@After
	public void tearDown() {
		server.stop();
		GCMIntentService.clearNotification(app);
	}

	// GCM が送るインテントをサービスに渡し、処理が終わるまでルーパーを回す
	static void deliver(String action, String key, String value) {
		Intent intent = new Intent(action).putExtra(key, value);
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
	}

	static Notification shown(Context context) {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(GCMIntentService.ID_NOTIFICATION);
	}

	@Test
	public void registrationReachesServerAndUnregistrationTakesItOff() {
		deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-1");
		assertEquals("reg-1", CGMDataMan._regId);
		assertEquals(Collections.singleton("reg-1"), server.regIds);

		deliver("com.google.android.c2dm.intent.REGISTRATION", "unregistered", "com.example");
		assertEquals("", CGMDataMan._regId);
		assertTrue(server.regIds.isEmpty());
	}

	@Test
	public void messageGivesNotificationOnlyWhileOptionOn() {
		CGMDataMan.setHasNotification(false);
		deliver("com.google.android.c2dm.intent.RECEIVE", "message", "Come back!");
		Notification n = shown(app);
		ShadowNotification sn = shadowOf(n);
		assertEquals("マジカルコイン", sn.getContentTitle().toString());
		assertEquals("Come back!", sn.getContentText().toString());
		assertEquals(app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName()), n.icon);
		assertTrue(n.icon != 0);
		assertEquals("jp.co.calrotec.magicalcoin.UnityPlayerProxyActivity",
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(CGMDataMan._hasNotification);

		GCMIntentService.clearNotification(app);
		CGMDataMan.SetNotificationState(app, false);
		deliver("com.google.android.c2dm.intent.RECEIVE", "message", "again");
		assertNull(shown(app));
	}

	@Test
	public void pauseHidesAndRestartShowsAgainUntilCleared() {
		deliver("com.google.android.c2dm.intent.RECEIVE", "message", "hello");
		Notification first = shown(app);
		GCMIntentService.pauseNotification(app);
		assertNull(shown(app));
		GCMIntentService.restartNotification(app);
		assertSame(first, shown(app));
		GCMIntentService.clearNotification(app);
		assertNull(shown(app));
		GCMIntentService.restartNotification(app);
		assertNull(shown(app));
	}
}
