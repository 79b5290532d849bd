package com.elnenia.xd.user;

import server.StubServer;

/** The host's part under Robolectric: one stub server per run, and GlobalConstants pointed at it before the app starts. */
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
		GlobalConstants.BASE_URL = server.url();
		GlobalConstants.BASE_URL_HTTPS = server.url();
		super.onCreate();
	}
}
