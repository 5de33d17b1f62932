package org.cocos2dx.cpp.api.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApiServiceTest {
	private MockWebServer server;
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		server = new MockWebServer();
		server.start();
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	@Test
	public void processPostsParamAndReturnsBody() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"status\":1}"));
		String url = server.url("/api/doSample.do").toString();
		assertEquals("{\"status\":1}", BaseApiService.process(ctx, url, "a=1&b=2"));
		RecordedRequest request = server.takeRequest();
		assertEquals("POST", request.getMethod());
		assertEquals("a=1&b=2", request.getBody().readUtf8());

		server.shutdown();
		assertNull(BaseApiService.process(ctx, url, "a=1"));
	}

	@Test
	public void processFileSendsMultipart() throws Exception {
		server.enqueue(new MockResponse().setBody("ok"));
		Map<String, String> params = new HashMap<String, String>();
		params.put("title", "表情");
		Map<String, InputStream> files = new HashMap<String, InputStream>();
		files.put("pic", new ByteArrayInputStream(new byte[] {1, 2, 3, 'x'}));
		assertEquals("ok", BaseApiService.processFile(ctx, server.url("/up").toString(), params, files));

		RecordedRequest request = server.takeRequest();
		assertEquals("POST", request.getMethod());
		assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data;boundary="));
		String body = request.getBody().readUtf8();
		assertTrue(body.contains("name=\"title\"\r\n\r\n表情\r\n"));
		assertTrue(body.contains("name=\"pic\"; filename="));
		assertTrue(body.contains("\r\n\r\n\u0001\u0002\u0003x\r\n"));
	}

	@Test
	public void getUrlImageDecodesServedPng() throws Exception {
		Buffer png = new Buffer();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png.outputStream());
		server.enqueue(new MockResponse().setBody(png.clone()));
		server.enqueue(new MockResponse().setBody(png));
		server.enqueue(new MockResponse().setResponseCode(404));

		Bitmap first = BaseApiService.getUrlImage(ctx, server.url("/a.png").toString());
		Bitmap second = BaseApiService.getUrlImage(server.url("/a.png").toString());
		assertEquals(3, first.getWidth());
		assertEquals(2, first.getHeight());
		assertEquals(3, second.getWidth());
		assertNull(BaseApiService.getUrlImage(server.url("/none.png").toString()));
	}

	@Test
	public void judgesServerAnswers() throws Exception {
		BaseApiService api = new BaseApiService();
		assertFalse(api.checkResponseResult(null));
		assertFalse(api.checkResponseResult(" "));
		assertFalse(api.checkResponseResult("{msg:'url error'}"));
		assertFalse(api.checkResponseResult("{msg:'network fail'}"));
		assertTrue(api.checkResponseResult("{\"status\":0}"));

		assertTrue(api.checkResponseStatus(new JSONObject("{\"status\":1}")));
		assertFalse(api.checkResponseStatus(new JSONObject("{\"status\":2}")));
		assertFalse(api.checkResponseStatus(new JSONObject("{}")));
		assertFalse(api.checkResponseStatus(null));
	}
}
