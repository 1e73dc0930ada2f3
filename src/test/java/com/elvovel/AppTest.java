package com.elvovel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;
import server.ApiServer;

/** Each test runs the app on the phone stand-in against a freshly seeded API server replacement. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected ApiServer server;
	protected Device device;

	@Before
	public void startServerAndPhone() throws Exception {
		server = ApiServer.start();
		server.reset();
		device = new Device();
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
