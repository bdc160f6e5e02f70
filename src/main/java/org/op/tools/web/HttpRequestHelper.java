package org.op.tools.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.op.tools.logging.Logger;

/**
 * Plain HTTP requests (GET, form POST) with Apache HttpClient
 */
public class HttpRequestHelper
{
	private static final int TIMEOUT_MS = 15000;

	private HttpClient client = null;

	public HttpRequestHelper()
	{
	}

	/**
	 * Creates the request for the url: an HttpPost when post is true, else an HttpGet
	 */
	public HttpRequestBase GetRequest(String url, boolean post)
	{
		return post ? new HttpPost(url) : new HttpGet(url);
	}

	/**
	 * Sets the fields as the request's url-encoded (UTF-8) form body
	 */
	public void setPostParams(HttpPost post, HashMap<String, String> params)
	{
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : params.entrySet())
		{
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		// With UTF-8, non-ASCII values are percent-encoded as their UTF-8 bytes.
		post.setEntity(new UrlEncodedFormEntity(pairs, java.nio.charset.StandardCharsets.UTF_8));
	}

	/**
	 * Gets the client of this helper (created on the first call)
	 */
	public HttpClient getClient()
	{
		if (client == null)
		{
			// Connecting, waiting for a pooled connection and waiting between data packets are
			// each limited to 15 s.
			RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS)
					.setConnectionRequestTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build();
			client = HttpClients.custom().setDefaultRequestConfig(config).build();
		}
		return client;
	}

	/**
	 * Runs the request and returns the response body; null when it fails or the status is not 2xx
	 */
	public String executeRequest(HttpClient client, HttpUriRequest request)
	{
		try
		{
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check, so the entity is always consumed. A
			// response with no entity gives "".
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			// Only 2xx counts: e.g. 204 gives "" and 404 gives null.
			if (status < 200 || status >= 300)
			{
				Logger.getLogger().log("HTTP " + status + " from " + request.getURI());
				return null;
			}
			return body;
		} catch (Exception ex) {
			Logger.getLogger().log("HTTP request failed: " + request.getURI() + " " + ex);
			return null;
		}
	}

	/**
	 * GETs the url as text; null on failure
	 */
	public String executeGetRequest(String url)
	{
		try
		{
			// GetRequest throws IllegalArgumentException on a malformed url; it is caught here so
			// the caller still gets null.
			return executeRequest(getClient(), GetRequest(url, false));
		} catch (Exception ex) {
			Logger.getLogger().log("HTTP request failed: " + url + " " + ex);
			return null;
		}
	}
}
