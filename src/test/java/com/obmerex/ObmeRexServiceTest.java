package com.obmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obmerex.AuthManager.LoginStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Runs the app against the portal stand-in from stubs/
@RunWith(RobolectricTestRunner.class)
public class ObmeRexServiceTest {

	private static Process s_Portal;

	private static String s_LoginUrl;

	@BeforeClass
	public static void startPortal() throws Exception {
		s_Portal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PortalStub.java", "0",
				"student:secret", "guest:guest1").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(s_Portal.getInputStream())).readLine();
		s_LoginUrl = line.substring(line.indexOf("http"));
	}

	@AfterClass
	public static void stopPortal() {
		s_Portal.destroy();
	}

	@Before
	public void pointAtPortal() {
		System.setProperty("obmerex.loginUrl", s_LoginUrl);
	}

	@Test
	public void connectingToPublicTauLogsIn() {
		ObmeRexRun.save("student", "secret");
		ObmeRexRun.startService();
		assertNull(ObmeRexRun.connect("OtherNetwork"));
		assertEquals("Authenticated!", ObmeRexRun.connect("Public-TAU").tickerText);
	}

	@Test
	public void loginMapsPortalReplies() throws Exception {
		assertEquals(LoginStatus.BadUsernameOrPassword, AuthManager.login("guest", "wrong", 3));
		assertEquals(LoginStatus.Success, AuthManager.login("guest", "guest1", 3));
		assertEquals(LoginStatus.Success, AuthManager.login("guest", "guest1", 3));
		assertEquals(LoginStatus.UnknownServerResponse, AuthManager.login("guest", "", 3));
		assertEquals(LoginStatus.Unreachable, AuthManager.login("guest", "guest1", 0));

		ServerSocket socket = new ServerSocket(0);
		socket.close();
		System.setProperty("obmerex.loginUrl", "http://localhost:" + socket.getLocalPort() + "/login.html");
		assertEquals(LoginStatus.Unreachable, AuthManager.login("guest", "guest1", 2));
	}
}
