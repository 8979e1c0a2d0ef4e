/*
 * Integration tests that start stubs/PortalStub.java as a separate java process with two accounts
 * and take the login URL from its first line of output. Before each test they point the system
 * property obmerex.loginUrl at that URL. One test takes the service through a network other than
 * Public-TAU, then a portal that accepts connections but never answers, then the local portal. The
 * other checks which LoginStatus AuthManager.login gives for each kind of portal reply.
 */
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
		// Blocks until the child process prints its first line; errors share the stream, so this
		// is whatever it prints first.
		String line = new BufferedReader(new InputStreamReader(s_Portal.getInputStream())).readLine();
		s_LoginUrl = line.substring(line.indexOf("http"));
	}

	@AfterClass
	public static void stopPortal() {
		s_Portal.destroy();
	}

	@Before
	public void pointAtPortal() {
		// Set again before every test, because connectingToPublicTauLogsIn changes it partway
		// through.
		System.setProperty("obmerex.loginUrl", s_LoginUrl);
	}

	@Test
	public void connectingToPublicTauLogsIn() throws Exception {
		ObmeRexRun.save("student", "secret");
		ObmeRexRun.startService();
		// A network other than Public-TAU is expected to post no notification at all.
		assertNull(ObmeRexRun.connect("OtherNetwork"));

		// A portal that doesn't answer holds up the login, not the main thread
		ServerSocket portal = new ServerSocket(0);
		// The ServerSocket is bound to a free port but never reads or replies, so the connection
		// opens and the login waits.
		System.setProperty("obmerex.loginUrl", "http://localhost:" + portal.getLocalPort() + "/login.html");
		assertEquals("Authenticating...", ObmeRexRun.connect("Public-TAU").tickerText);
		// Closing the socket ends the pending login, and outcome waits for the resulting error
		// notification.
		portal.close();
		assertEquals("Connection Error!", ObmeRexRun.outcome().tickerText);

		System.setProperty("obmerex.loginUrl", s_LoginUrl);
		ObmeRexRun.connect("Public-TAU");
		assertEquals("Authenticated!", ObmeRexRun.outcome().tickerText);
	}

	@Test
	public void loginMapsPortalReplies() throws Exception {
		assertEquals(LoginStatus.BadUsernameOrPassword, AuthManager.login("guest", "wrong", 3));
		assertEquals(LoginStatus.Success, AuthManager.login("guest", "guest1", 3));
		// A second login for the same user gets the portal's already-logged-in page, which is also
		// expected to give Success.
		assertEquals(LoginStatus.Success, AuthManager.login("guest", "guest1", 3));
		// An empty password brings back the plain login form with err_flag 0, which matches
		// neither success nor rejection.
		assertEquals(LoginStatus.UnknownServerResponse, AuthManager.login("guest", "", 3));
		// Even with valid credentials, passing 0 as the third argument is expected to give
		// Unreachable.
		assertEquals(LoginStatus.Unreachable, AuthManager.login("guest", "guest1", 0));
	}
}
