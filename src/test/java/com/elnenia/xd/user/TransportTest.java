/*
 * Follows a manager call through to its callback against the stub server. Result turns the
 * callback into a CompletableFuture: the data completes it on success, and the exception itself
 * completes it on failure. Each test therefore reads one value and checks its type. The cases are
 * a city list, a server error with code and message, and a port with nothing listening.
 */
package com.elnenia.xd.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnenia.xd.user.exception.NetworkException;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.logic.ManagerCallback;
import com.elnenia.xd.user.logic.ProfileManager;
import com.elnenia.xd.user.logic.ProfileManagerFactory;
import com.elnenia.xd.user.logic.SearchManager;
import com.elnenia.xd.user.logic.SearchManagerFactory;
import com.elnenia.xd.user.model.CityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** A manager's task reaches the stub server through HttpScheduler and its result or failure reaches the caller. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

	/** The manager callback as a future: the value on success, the exception on failure. */
	private static class Result extends CompletableFuture<Object> implements ManagerCallback<Object> {
		public void onSucc(Object data) { complete(data); }
		public void onFail(Exception e) { complete(e); }
		/**
		 * Failures complete normally with the exception as the value, so get() throws no
		 * ExecutionException. Waiting first makes get() return at once.
		 */
		Object get15() throws Exception { Robo.waitUntil(this::isDone); return get(); }
	}

	@Test
	@SuppressWarnings("unchecked")
	public void cityListComesFromTheServer() throws Exception {
		Result r = new Result();
		assertTrue(((SearchManager) SearchManagerFactory.createInterFace(RuntimeEnvironment.getApplication())).getCityList(r));
		List<CityInfo> cities = (List<CityInfo>) r.get15();
		assertEquals(2, cities.size());
		assertEquals("1", cities.get(0).city_id);
		assertEquals("北京", cities.get(0).city_name);
		assertEquals("上海", cities.get(1).city_name);
	}

	@Test
	public void serverErrorReachesCallerWithCodeAndMsg() throws Exception {
		Result r = new Result();
		((ProfileManager) ProfileManagerFactory.createInterface(RuntimeEnvironment.getApplication())).requestAuthcode(r, "12345");
		// The number 12345 draws code 21 from the server, carried in a ServerException with the
		// server's message.
		ServerException e = (ServerException) r.get15();
		assertEquals(21, e.getCode());
		assertEquals("请输入正确的手机号", e.getMessage());
	}

	@Test
	public void serverNotListeningIsNetworkException() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		// Only the port is swapped, by matching ":digits/", for one that was taken free and
		// released. finally restores BASE_URL for later tests.
		GlobalConstants.BASE_URL = TestApp.server.url().replaceFirst(":\\d+/", ":" + port + "/");
		try {
			Result r = new Result();
			((SearchManager) SearchManagerFactory.createInterFace(RuntimeEnvironment.getApplication())).getCityList(r);
			assertTrue(r.get15() instanceof NetworkException);
		} finally {
			GlobalConstants.BASE_URL = TestApp.server.url();
		}
	}
}
