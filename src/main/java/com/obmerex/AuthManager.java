/*
 * Logs in to a web login page by posting form-encoded credentials, retrying with longer timeouts
 * on each pass. The target address comes from a system property with a built-in default. Any
 * response that arrives ends the loop and is classified by searching its text for fixed markers.
 * Only when every attempt throws does login report Unreachable.
 */
package com.obmerex;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class AuthManager {

	public static LoginStatus login(String username, String password,
			int numAttempts) {

		// Attempts count from 1, so with numAttempts of zero or less the loop is skipped and
		// Unreachable is returned at once.
		for (int i = 1; i <= numAttempts; i++) {
			try {
				URL url = new URL(System.getProperty("obmerex.loginUrl", "https://vwism.tau.ac.il/login.html"));
				URLConnection conn = url.openConnection();

				// Sending compulsory parameters to server
				if (conn instanceof HttpURLConnection) {
					HttpURLConnection httpConnection = (HttpURLConnection) conn;
					httpConnection.setRequestMethod("POST");
				}
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				conn.setDoOutput(true);
				// Timeouts grow per attempt: attempt 3 allows 3000 ms to connect and another 3000
				// ms to read.
				conn.setConnectTimeout(i * 1000);
				conn.setReadTimeout(i * 1000);

				// Writing the request string
				String requestStr = String
						.format("buttonClicked=4&err_flag=0&err_msg=&info_flag=0&info_msg=&redirect_url=&username=%s&password=%s",
								URLEncoder.encode(String.valueOf(username), "UTF-8"),
								URLEncoder.encode(String.valueOf(password), "UTF-8"));
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				try {
					wr.write(requestStr);
				} finally {
					wr.close();
				}

				// Reading the result
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				StringBuffer result = new StringBuffer();
				try {
					while ((line = rd.readLine()) != null) {
						result.append(line);
					}
					
				} finally {
					rd.close();
				}
				String requestResult = result.toString();
				// Lines are joined without separators before matching, and success is checked
				// first, so a page holding both markers counts as Success.
				if (requestResult.contains("Login Successful") || requestResult.contains("You are already logged in. No further action is required on your part."))
				{
					return LoginStatus.Success;
				}
				else if (requestResult.contains("<INPUT TYPE=\"hidden\" NAME=\"err_flag\" SIZE=\"16\" MAXLENGTH=\"15\" VALUE=\"1\">"))
				{
					return LoginStatus.BadUsernameOrPassword;
				}
				else
				{
					return LoginStatus.UnknownServerResponse;
				}
				
			} catch (Exception e) {
				// Any failure, including a timeout or bad address, is only logged and the loop
				// moves on to the next attempt.
				Log.e("ObmeRex", "Error sending auth request: " + e.getMessage());
			}
		}
		
		return LoginStatus.Unreachable; // if we got here, every attempt failed and the server is unreachable


	}
	
	public static enum LoginStatus
	{
		/**
		 * login never returns None.
		 */
		Success, BadUsernameOrPassword, UnknownServerResponse, Unreachable, None
	}
}
