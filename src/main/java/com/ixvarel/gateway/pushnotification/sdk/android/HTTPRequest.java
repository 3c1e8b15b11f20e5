/*
 * Gathers the parts of one gateway call through its setters, then build() turns them into an
 * HttpsURLConnection with its query string, method, headers and JSON body already in place,
 * leaving the caller to read the answer. The setters only store values, so they must all run
 * before build.
 */
package com.ixvarel.gateway.pushnotification.sdk.android;

import com.ixvarel.gateway.pushnotification.sdk.android.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * One REST call to the gateway: address, query parameters, headers and an optional JSON content.
 * The method is POST unless set otherwise.
 */
class HTTPRequest {
	private String address;
	/**
	 * Insertion order becomes query order; adding a name again replaces its value but keeps its
	 * first place.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private Object content;
	private String methodType = "POST";

	HTTPRequest(String address) {
		this.address = address;
	}

	void setAddress(String address) {
		this.address = address;
	}

	void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	void addHeader(String name, String value) {
		headers.put(name, value);
	}

	void setContent(Object content) {
		this.content = content;
	}

	void setMethodType(String methodType) {
		this.methodType = methodType;
	}

	/**
	 * Opens the connection with the parameters in the query string; the content, if any, is
	 * written as JSON.
	 */
	HttpsURLConnection build() throws IOException {
		final StringBuilder url = new StringBuilder(address);
		// With address a and parameters x=1 then y=b c, the loop yields a?x=1&y=b+c, because
		// URLEncoder turns the space into a plus; a null name or value makes URLEncoder throw
		// NullPointerException.
		char separator = '?';
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			url.append(separator).append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
			separator = '&';
		}
		final HttpsURLConnection conn = (HttpsURLConnection) new URL(url.toString()).openConnection();
		conn.setRequestMethod(methodType);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
		if (content != null) {
			conn.setDoOutput(true);
			// Set after the header loop, so it replaces any Content-Type given through addHeader.
			conn.setRequestProperty("Content-Type", "application/json");
			// Getting the output stream connects, so the method and all headers have to be set
			// before this point.
			final OutputStream out = conn.getOutputStream();
			out.write(Utils.getJSONMapper().writeValueAsBytes(content));
			out.close();
		}
		return conn;
	}
}
