// Stand-in for the Public-TAU Wi-Fi portal's login page, which can't be reached here.
// Run: java stubs/PortalStub.java PORT user:password ...   (PORT 0 takes a free port)
// Listens on this machine only and answers the form that AuthManager posts to /login.html.
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PortalStub {

	public static void main(String[] args) throws Exception {
		Map<String, String> users = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			users.put(args[i].split(":", 2)[0], args[i].split(":", 2)[1]);
		}
		Set<String> loggedIn = new HashSet<>();

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/login.html", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] pair = field.split("=", 2);
				form.put(pair[0], pair.length < 2 ? "" : URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
			}
			String username = form.getOrDefault("username", ""), password = form.getOrDefault("password", "");

			String page;
			if (username.isEmpty() || password.isEmpty()) {
				page = loginPage(0);
			} else if (!password.equals(users.get(username))) {
				page = loginPage(1);
			} else if (!loggedIn.add(username)) {
				page = "<HTML><BODY>You are already logged in. No further action is required on your part.</BODY></HTML>";
			} else {
				page = "<HTML><BODY>Login Successful</BODY></HTML>";
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("Portal stand-in on http://localhost:" + server.getAddress().getPort() + "/login.html");
	}

	// The login form, its hidden err_flag field set to 1 after rejected credentials
	private static String loginPage(int errFlag) {
		return "<HTML><BODY><FORM METHOD=\"POST\" ACTION=\"login.html\">"
				+ "<INPUT TYPE=\"hidden\" NAME=\"err_flag\" SIZE=\"16\" MAXLENGTH=\"15\" VALUE=\"" + errFlag + "\"></FORM></BODY></HTML>";
	}
}
