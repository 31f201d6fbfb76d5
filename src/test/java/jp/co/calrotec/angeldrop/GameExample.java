package jp.co.calrotec.angeldrop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;

import gameserver.GameServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotification;

/**
 * ゲーム(Unity)の代わりにプラグインを呼ぶ例。テストではなく、何も確かめずに結果を表示する。
 * mvn -q test -Dtest=GameExample -Dfolder=<angeldrop_basedata.zip のあるフォルダ> -Dmessage=<通知の文> [-DregId=<登録ID>]
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	@Test
	public void run() throws Exception {
		GameServer server = new GameServer(0, new File(System.getProperty("folder")));
		System.setProperty("angeldrop.server", server.url());
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();

		System.out.println("status: " + DataDownloaderTest.download(activity));
		System.out.println("files: " + DataDownloader.getAllFiles());
		for (String name : DataDownloader.getAllFiles().split(",")) {
			if (name.length() > 0) System.out.println(name + ": " + DataDownloader.getContents(name));
		}

		GCMIntentServiceTest.deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id",
				System.getProperty("regId", "example-reg-id"));
		System.out.println("server's ids: " + server.regIds);
		GCMIntentServiceTest.deliver("com.google.android.c2dm.intent.RECEIVE", "message", System.getProperty("message"));
		Notification n = GCMIntentServiceTest.shown(activity);
		if (n == null) {
			System.out.println("notification: none");
		} else {
			ShadowNotification sn = shadowOf(n);
			System.out.println("notification: " + sn.getContentTitle() + " / " + sn.getContentText());
		}
		GCMIntentService.clearNotification(activity);
		server.stop();
	}
}
