package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.cocos2dx.cpp.api.constant.URLConstant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateManagerTest {
	private MockWebServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = new MockWebServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private String release(int versionCode, String filename) {
		return "{\"versionCode\":\"" + versionCode + "\",\"versionName\":\"2.0\",\"versionDetail\":\"fixes\","
				+ "\"versionFilename\":\"" + filename + "\",\"versionPath\":\"" + server.url("/app.apk") + "\"}";
	}

	/** Runs the main looper until what the screen should show is there. */
	private <T> T await(Callable<T> shown) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T result = shown.call();
			if (result != null) {
				return result;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("not shown");
	}

	private AlertDialog awaitDialog(String title) throws Exception {
		return await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
		});
	}

	private void startCheck() {
		new AutoUpdateManager(activity, server.url("/api/checkForUpdate.do").toString(), true).checkForUpdate();
	}

	private AlertDialog checkWith(String answer) throws Exception {
		server.enqueue(new MockResponse().setBody(answer));
		startCheck();
		server.takeRequest(5, TimeUnit.SECONDS);
		return awaitDialog("更新:");
	}

	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void appStartChecksForUpdateAtConfiguredUrl() throws Exception {
		URL check = new URL(URLConstant.CHECK_UPDATE);
		server.start(InetAddress.getByName(check.getHost()), check.getPort());
		server.enqueue(new MockResponse().setBody(release(2, "a.apk")));
		Robolectric.buildActivity(AppActivity.class).setup();

		RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals("POST", request.getMethod());
		assertEquals("/api/checkForUpdate.do?busi_code=ywz", request.getPath());
		assertEquals("发现新版本：2.0\nfixes", String.valueOf(shadowOf(awaitDialog("更新:")).getMessage()));
	}

	@Test
	public void noNewerVersionOrNoAnswerShowsToast() throws Exception {
		server.enqueue(new MockResponse().setBody(release(1, "a.apk")));
		startCheck();
		assertEquals("已是最新版本..", await(ShadowToast::getTextOfLatestToast));

		ShadowToast.reset();
		server.shutdown();
		startCheck();
		assertEquals("已是最新版本..", await(ShadowToast::getTextOfLatestToast));
	}

	@Test
	public void updateDownloadsAndInstalls() throws Exception {
		AlertDialog update = checkWith(release(2, "update-test.apk"));
		byte[] apk = new byte[3000];
		apk[0] = 'P';
		apk[2999] = 'K';
		server.enqueue(new MockResponse().setBody(new okio.Buffer().write(apk)));
		click(update, AlertDialog.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("正在下载更新。。。", String.valueOf(shadowOf(progress).getMessage()));

		Intent install = await(() -> shadowOf(activity).getNextStartedActivity());
		assertTrue(progress.getProgress() >= 99);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File file = new File(install.getData().getPath());
		assertEquals("update-test.apk", file.getName());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void cancelledDownloadOffersToDownloadAgain() throws Exception {
		AlertDialog update = checkWith(release(2, "cancel-test.apk"));
		MockResponse slow = new MockResponse().setBody(new okio.Buffer().write(new byte[20000]))
				.throttleBody(512, 100, TimeUnit.MILLISECONDS);
		server.enqueue(slow);
		server.enqueue(slow);
		click(update, AlertDialog.BUTTON_POSITIVE);
		AlertDialog progress = awaitDialog("");
		server.takeRequest(5, TimeUnit.SECONDS);
		click(progress, AlertDialog.BUTTON_POSITIVE);

		AlertDialog warning = awaitDialog("警告");
		assertEquals("本次下载已经被取消，是否重新下载？", String.valueOf(shadowOf(warning).getMessage()));
		click(warning, AlertDialog.BUTTON_POSITIVE);
		AlertDialog again = awaitDialog("");
		assertEquals("/app.apk", server.takeRequest(5, TimeUnit.SECONDS).getPath());
		click(again, AlertDialog.BUTTON_POSITIVE);
		assertTrue(awaitDialog("警告") != warning);
	}

	@Test
	public void failedDownloadOffersRetry() throws Exception {
		AlertDialog update = checkWith(release(2, "fail-test.apk"));
		server.enqueue(new MockResponse().setResponseCode(500));
		server.enqueue(new MockResponse().setResponseCode(500));
		click(update, AlertDialog.BUTTON_POSITIVE);
		AlertDialog error = awaitDialog("错误");
		assertTrue(String.valueOf(shadowOf(error).getMessage()).endsWith("\n下载更新失败，是否重试？"));

		click(error, AlertDialog.BUTTON_POSITIVE);
		server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals("/app.apk", server.takeRequest(5, TimeUnit.SECONDS).getPath());
		assertTrue(awaitDialog("错误") != error);
	}

	@Test
	public void fileNameOutsideStorageFolderFails() throws Exception {
		AlertDialog update = checkWith(release(2, "../escape.apk"));
		click(update, AlertDialog.BUTTON_POSITIVE);
		AlertDialog error = awaitDialog("错误");
		assertTrue(String.valueOf(shadowOf(error).getMessage()).startsWith("Invalid file name: ../escape.apk"));
	}
}
