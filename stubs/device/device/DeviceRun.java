// The README's start command runs this (mvn -q -Pstart test [-Dsteps=FILE]): the API server
// replacement and the phone stand-in, launching the app and running the steps file line by line.
package device;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRun {

	private ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void run() throws Exception {
		Device device = new Device();
		device.launch();
		System.out.println(device.describe());
		String steps = System.getProperty("steps", "");
		if (steps.isEmpty()) {
			return;
		}
		for (String line : Files.readAllLines(Paths.get(steps))) {
			if (line.trim().isEmpty() || line.trim().startsWith("#")) {
				continue;
			}
			System.out.println("> " + line.trim());
			if (!device.step(line)) {
				System.out.println("unknown step: " + line.trim());
				continue;
			}
			System.out.println(device.describe());
		}
	}
}
