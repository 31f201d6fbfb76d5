package jp.co.calrotec.angeldrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class DataDownloaderTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Activity activity;
	private GameServer server;
	private File zipFile;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).create().get();
		server = new GameServer(0, tmp.getRoot());
		System.setProperty("angeldrop.server", server.url());
		zipFile = new File(tmp.getRoot(), "angeldrop_basedata.zip");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// 名前と中身の組からzipを作る(名前が/で終わればフォルダ)
	private static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
			zos.write(namesAndTexts[i + 1].getBytes("UTF-8"));
		}
		zos.close();
		return bytes.toByteArray();
	}

	// ゲームと同じく、0(DL中)と1(展開中)を抜けるまでステータスを見る
	static String download(Activity activity) throws Exception {
		DataDownloader.startDownload(activity);
		String status = DataDownloader.getCurrentStatus();
		for (int i = 0; i < 500 && (status.startsWith("0.") || status.startsWith("1.")); i++) {
			Thread.sleep(20);
			status = DataDownloader.getCurrentStatus();
		}
		return status;
	}

	@Test
	public void downloadsOnceUntilCacheCleared() throws Exception {
		char[] talk = new char[100000]; // 読み込みの区切りを文字がまたぐ長さの日本語
		Arrays.fill(talk, 'あ');
		byte[] data = zip("items.json", "{\"sword\":1}", "master/", "", "master/stage.json", "[\"forest\"]",
				"master/talk.txt", new String(talk));
		Files.write(zipFile.toPath(), data);

		assertEquals("2." + data.length + "." + data.length, download(activity));
		assertEquals(new HashSet<String>(Arrays.asList("items.json", "stage.json", "talk.txt")),
				new HashSet<String>(Arrays.asList(DataDownloader.getAllFiles().split(","))));
		assertEquals("{\"sword\":1}", DataDownloader.getContents("items.json"));
		assertEquals("[\"forest\"]", DataDownloader.getContents("stage.json"));
		assertTrue("talk.txt", new String(talk).equals(DataDownloader.getContents("talk.txt")));

		assertTrue(download(activity).startsWith("3."));

		DataDownloader.clearCache(activity);
		assertTrue(download(activity).startsWith("2."));
	}

	@Test
	public void missingOrBrokenZipGivesError() throws Exception {
		assertTrue(download(activity).startsWith("4."));

		byte[] data = zip("items.json", "{\"sword\":1,\"shield\":2,\"bow\":3}");
		Files.write(zipFile.toPath(), Arrays.copyOf(data, 45));
		assertTrue(download(activity).startsWith("4."));
		assertEquals("", DataDownloader.getETag());
	}

	@Test
	public void unzipObbExtractsOnlySwfInsideFolder() throws Exception {
		String folder = tmp.getRoot().getPath();
		assertFalse(DataDownloader.isDownloadedObb(activity, folder + "/main.obb"));
		assertFalse(DataDownloader.unzipObb(activity, folder, "main.obb"));
		assertFalse(DataDownloader.isExtractedObb(activity));

		Files.write(new File(folder, "main.obb").toPath(), zip("assets/uniYurushito.swf", "FWS swf",
				"assets/readme.txt", "text", "../outside.swf", "FWS out"));
		assertTrue(DataDownloader.isDownloadedObb(activity, folder + "/main.obb"));
		assertTrue(DataDownloader.unzipObb(activity, folder, "main.obb"));
		assertTrue(DataDownloader.isExtractedObb(activity));
		String swfPath = DataDownloader.getSwfFilePath(activity);
		assertEquals("FWS swf", new String(Files.readAllBytes(new File(swfPath, "uniYurushito.swf").toPath()), "UTF-8"));
		assertFalse(new File(swfPath, "readme.txt").exists());
		assertFalse(new File(DataDownloader.getObbFilePath(activity), "../outside.swf").exists());
	}

	@Test
	public void moveToGooglePlayOpensStorePage() {
		DataDownloader.moveToGooglePlay(activity);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=jp.co.calrotec.angeldrop", started.getDataString());
	}

	@Test
	public void setGalleryScansPicturesFileAsPng() {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		assertEquals(pictures.getPath() + "/", DataDownloader.getOutputPath());
		assertTrue(pictures.isDirectory());
		String path = pictures.getPath() + "/shot.png";
		DataDownloader.setGallery(activity, path);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
		assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("image/png"));
	}

	@Test
	public void heapInfoGivesItsFigures() {
		String info = DataDownloader.getHeapInfo(activity);
		assertTrue(info, info.matches("All heap:\\d+ .*nativeHeap:\\d+ javaHeap:\\d+ maxJavaHeap:\\d+"));
	}
}
