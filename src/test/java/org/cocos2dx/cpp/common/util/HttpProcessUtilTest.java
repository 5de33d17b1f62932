package org.cocos2dx.cpp.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.InputStream;
import java.net.HttpURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HttpProcessUtilTest {
	private MockWebServer server;

	@Before
	public void setUp() throws Exception {
		server = new MockWebServer();
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.shutdown();
	}

	@Test
	public void getInputStreamByUrlGivesBytesOnlyOn200() throws Exception {
		server.enqueue(new MockResponse().setBody("bytes"));
		server.enqueue(new MockResponse().setResponseCode(404));
		InputStream in = HttpProcessUtil.getInputStreamByUrl(server.url("/f").toString());
		assertArrayEquals("bytes".getBytes(), in.readAllBytes());
		assertNull(HttpProcessUtil.getInputStreamByUrl(server.url("/f").toString()));
	}

	@Test
	public void connectsThroughDefaultProxyUnlessOnWifi() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		System.setProperty("http.proxyHost", server.getHostName());
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		server.enqueue(new MockResponse().setBody("via proxy"));

		String url = "http://update.invalid/api/checkForUpdate.do";
		assertEquals("via proxy", HttpProcessUtil.process(ctx, url, ""));
		assertEquals("POST " + url + " HTTP/1.1", server.takeRequest().getRequestLine());

		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		ReflectionHelpers.setField(cm.getActiveNetworkInfo(), "mTypeName", "WIFI");
		HttpURLConnection conn = HttpProcessUtil.getURLConnection(ctx, url);
		assertFalse(conn.usingProxy());
	}
}
