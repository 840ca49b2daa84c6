/*
 * Wraps one Apache HTTP client and one context that every request reuses, so cookie state kept by
 * the client carries over between posts. post overwrites the shared request, response and body
 * fields on each call and returns the body text. postJson sends a JSON body through post. shutdown
 * closes the connection manager, after which the session cannot send requests.
 */
package com.common.util;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpSession {
	private DefaultHttpClient httpClient;
	private HttpContext httpContext;
	private HttpResponse response = null;
	private HttpPost postRequest = null;
	private HttpGet getRequest = null;
	private String responseBody;

	/**
	 * Sets both the connect and the read timeout to 10 s.
	 */
	public HttpSession()
	{
		HttpParams myParams = new BasicHttpParams();

	    HttpConnectionParams.setConnectionTimeout(myParams, 10000);
	    HttpConnectionParams.setSoTimeout(myParams, 10000);
		httpClient = new DefaultHttpClient(myParams);
		httpContext = new BasicHttpContext();
	}

	/**
	 * Returns the response body, or null if executing the request or reading the body fails. A
	 * null contentType falls back to form-urlencoded.
	 */
	public String post(String url,String sendData,String contentType) {
		responseBody = null;
		httpClient.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.RFC_2109);
		postRequest = new HttpPost(url);
		response = null;

		if(contentType != null)
			postRequest.setHeader("Content-Type", contentType);
		else
			postRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");

		StringEntity entity = null;
		try{
			// If encoding fails, entity stays null and the request is sent without a body.
			entity = new StringEntity(sendData, HTTP.UTF_8);
		} catch(Exception e) {
		}

		postRequest.setEntity(entity);

		try {
			response = httpClient.execute(postRequest,httpContext);
			if(response!=null) {
				responseBody = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
		}

		return responseBody;
	}

	public String postJson(String url,JSONObject json) {
		return post(url,json.toString(),"application/json");
	}

	/**
	 * Errors during shutdown are swallowed.
	 */
	public void shutdown() {
		try{
			if(httpClient!=null) {
				httpClient.getConnectionManager().shutdown();
			}
		} catch(Exception e) {
		}
	}
}
