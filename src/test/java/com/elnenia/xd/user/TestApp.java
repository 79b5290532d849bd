package com.elnenia.xd.user;

import com.elnenia.xd.user.com.ComInterface;
import com.elnenia.xd.user.logic.*;

import server.StubServer;

/**
 * The host's part under Robolectric: one stub server per run, and GlobalConstants pointed at it before the app starts.
 * A phone has one Application per process; Robolectric makes one per test, so the managers' static instances made for
 * an earlier test's Application are released first.
 */
public class TestApp extends JiajiaApplication {
	public static StubServer server;

	@Override
	public void onCreate() {
		if (server == null) {
			try {
				server = StubServer.start(0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		ComInterface[] managers = { ProfileManagerFactory.createInterface(this), SearchManagerFactory.createInterFace(this),
				OrderManagerFactory.createInterFace(this), PayManagerFactory.createInterface(this), ShopManagerFactory.createInterface(this),
				AddressManagerFactory.createInterface(this), CartManagerFactory.createInterface(this), ConfigureManagerFactory.createInterface(this) };
		for (ComInterface manager : managers)
			manager.release();
		GlobalConstants.BASE_URL = server.url();
		GlobalConstants.BASE_URL_HTTPS = server.url();
		super.onCreate();
	}
}
