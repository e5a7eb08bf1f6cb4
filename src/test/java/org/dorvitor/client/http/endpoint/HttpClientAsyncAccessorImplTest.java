/*
 * Drives the HTTP client accessors end to end through a kernel, against a local mock web server.
 * Each test queues canned responses, issues an active: request built from the server's URL plus
 * extra arguments, and then checks two things: the kernel response (representation, mime type,
 * status and header metadata) and the request the server recorded. setUp builds a fresh kernel and
 * server for every test, so queued responses and recorded requests never carry over. A few tests
 * call the accessor base class or the cache directly instead.
 */
package org.dorvitor.client.http.endpoint;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.nio.reactor.IOReactorStatus;
import org.dorvitor.client.http.representation.HttpCacheRepresentation;
import org.dorvitor.client.http.representation.HttpClientResponseRepresentation;
import org.dorvitor.client.http.representation.OAuthCredentials;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.Kernel;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.dorvitor.layer0.nkf.impl.NKFResponseImpl;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpClientAsyncAccessorImplTest
{
	private Kernel mKernel;
	private MockWebServer mServer = new MockWebServer();
	/**
	 * Points at path /p on the mock server. refusedConnectionIsAnError replaces it with a port
	 * where nothing listens.
	 */
	private String mURL;

	@Before
	public void setUp() throws Exception
	{
		mKernel = new Kernel();
		// Port 0 lets the system pick a free port, which is then read back through getPort to
		// build the URL.
		mServer.start(InetAddress.getByName("127.0.0.1"), 0);
		mURL = "http://127.0.0.1:" + mServer.getPort() + "/p";
	}

	@After
	public void tearDown() throws Exception
	{
		mKernel.decommission();
		mServer.shutdown();
	}

	/**
	 * Sets the class the kernel must hand back the response as before issuing the request.
	 */
	private NKFResponseImpl issue(NKFRequestImpl aRequest, Class<?> aClass) throws Exception
	{
		aRequest.setRepresentationClass(aClass);
		return mKernel.issue(aRequest);
	}

	/**
	 * Builds "active:<type>+url@<mURL><arguments>", so aArguments must be empty or begin with "+",
	 * as in "+cache@active:simpleInMemoryCache". The result is asked for as a String.
	 */
	private NKFResponseImpl issue(String aType, String aArguments) throws Exception
	{
		return issue(new NKFRequestImpl("active:" + aType + "+url@" + mURL + aArguments), String.class);
	}

	/**
	 * The text/plain content type is what the mime type assertions expect to see passed through.
	 */
	private MockResponse response(String aBody)
	{
		return new MockResponse().setBody(aBody).setHeader("Content-Type", "text/plain");
	}

	@Test
	public void getGivesBodyMimeTypeStatusAndHeaders() throws Exception
	{
		mServer.enqueue(response("hello").setHeader("X-Answer", "42"));
		NKFResponseImpl response = issue("httpGet", "");
		assertEquals("hello", response.getRepresentation());
		assertEquals("text/plain", response.getMimeType());
		// The status code and the response headers come back as response header metadata, not as
		// part of the body.
		assertEquals(200, response.getHeaders().get("HTTP_ACCESSOR_STATUS_CODE_METADATA"));
		assertEquals("42", ((IHDSNode)response.getHeaders().get("HTTP_ACCESSOR_RESPONSE_HEADERS_METADATA")).getFirstValue("X-Answer"));
		assertEquals("GET /p HTTP/1.1", mServer.takeRequest().getRequestLine());
	}

	@Test
	public void postPutAndPatchSendTheBodyWithItsMimeType() throws Exception
	{
		for (String method : new String[] { "Post", "Put", "Patch" })
		{
			// EXPECT_CONTINUE makes the mock server answer the client's Expect: 100-continue
			// before it reads the body.
			mServer.enqueue(response("done " + method).setSocketPolicy(SocketPolicy.EXPECT_CONTINUE));
			// The body argument is a data: URI, and its mime type becomes the Content-Type of the
			// outgoing request.
			assertEquals("done " + method, issue("http" + method, "+body@data:application/json,{\"a\":1}").getRepresentation());
			RecordedRequest request = mServer.takeRequest();
			assertEquals(method.toUpperCase(), request.getMethod());
			assertEquals("{\"a\":1}", request.getBody().readUtf8());
			assertEquals("application/json", request.getHeader("Content-Type"));
		}
	}

	@Test
	public void postSendsNvpFieldsAsAForm() throws Exception
	{
		mServer.enqueue(response("ok").setSocketPolicy(SocketPolicy.EXPECT_CONTINUE));
		// Each child element of the nvp document becomes one form field, taken in document order.
		issue("httpPost", "+nvp@data:text/xml,<nvp><a>1</a><b>x y</b></nvp>");
		RecordedRequest request = mServer.takeRequest();
		// The form encoding turns the space in "x y" into "+".
		assertEquals("a=1&b=x+y", request.getBody().readUtf8());
		// Only the prefix is checked, so the header may also carry a charset parameter.
		assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
	}

	@Test
	public void deleteAndOptionsSendTheirMethod() throws Exception
	{
		for (String method : new String[] { "Delete", "Options" })
		{
			mServer.enqueue(response("gone"));
			assertEquals("gone", issue("http" + method, "").getRepresentation());
			assertEquals(method.toUpperCase(), mServer.takeRequest().getMethod());
		}
	}

	@Test
	public void headGivesTheResponseHeaders() throws Exception
	{
		mServer.enqueue(new MockResponse().setHeader("X-Answer", "42"));
		// No body is queued, and the requested class is null. The headers node then comes back as
		// the representation itself.
		NKFResponseImpl response = issue(new NKFRequestImpl("active:httpHead+url@" + mURL), null);
		assertEquals("42", ((IHDSNode)response.getRepresentation()).getFirstValue("X-Answer"));
		assertEquals("HEAD", mServer.takeRequest().getMethod());
	}

	@Test
	public void headersDocumentReachesTheServer() throws Exception
	{
		mServer.enqueue(response("ok"));
		// Each child element name becomes a header name, and its text becomes the header value.
		issue("httpGet", "+headers@data:text/xml,<headers><X-One>1</X-One><X-Two>two</X-Two></headers>");
		RecordedRequest request = mServer.takeRequest();
		assertEquals("1", request.getHeader("X-One"));
		assertEquals("two", request.getHeader("X-Two"));
	}

	@Test
	public void oauthSignsWithBothSecrets() throws Exception
	{
		mServer.enqueue(response("ok"));
		NKFRequestImpl request = new NKFRequestImpl("active:httpGet+url@" + mURL);
		request.addArgumentByValue("oauth", new OAuthCredentials("ck", "cs", "tk", "ts"));
		issue(request, String.class);
		String authorization = mServer.takeRequest().getHeader("Authorization");
		assertTrue(authorization.startsWith("OAuth "));
		// The TreeMap sorts the parameters by name, which is the order the signature base string
		// needs.
		Map<String, String> parameters = new TreeMap<String, String>();
		// Picks out every name="value" pair that follows the "OAuth " prefix.
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
		while (m.find())
		{
			parameters.put(m.group(1), m.group(2));
		}
		assertEquals("ck", parameters.get("oauth_consumer_key"));
		assertEquals("tk", parameters.get("oauth_token"));
		// The signature is removed because it is not part of what gets signed. It is URL-decoded
		// to get back the Base64 text.
		String signature = URLDecoder.decode(parameters.remove("oauth_signature"), UTF_8);
		StringBuilder normalized = new StringBuilder();
		// Joins the sorted parameters as name=value pairs separated by "&", keeping the values
		// exactly as they were sent.
		parameters.forEach((name, value) -> normalized.append(normalized.length() == 0 ? "" : "&").append(name).append('=').append(value));
		Mac mac = Mac.getInstance("HmacSHA1");
		// The key is the consumer secret and the token secret joined by "&", so a wrong value for
		// either secret changes the signature.
		mac.init(new SecretKeySpec("cs&ts".getBytes(UTF_8), "HmacSHA1"));
		// The base string is the method, the encoded URL and the encoded parameter string, joined
		// by "&". The URL has no query, so the header parameters are the only ones signed.
		String base = "GET&" + URLEncoder.encode(mURL, UTF_8) + "&" + URLEncoder.encode(normalized.toString(), UTF_8);
		assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(UTF_8))), signature);
	}

	@Test
	public void cacheAnswersNotModifiedWithTheStoredBody() throws Exception
	{
		mServer.enqueue(response("cached body").setHeader("ETag", "\"v1\""));
		mServer.enqueue(new MockResponse().setResponseCode(304));
		// The first response carries an ETag, so the cache stores its body under that tag.
		assertEquals("cached body", issue("httpGet", "+cache@active:simpleInMemoryCache").getRepresentation());
		NKFResponseImpl response = issue("httpGet", "+cache@active:simpleInMemoryCache");
		// The second response keeps the server's 304 status but carries the stored body in place
		// of the empty one.
		assertEquals(304, response.getHeaders().get("HTTP_ACCESSOR_STATUS_CODE_METADATA"));
		assertEquals("cached body", response.getRepresentation());
		// Requests are taken in the order they arrived. Only the second one carries the stored
		// tag.
		assertNull(mServer.takeRequest().getHeader("If-None-Match"));
		assertEquals("\"v1\"", mServer.takeRequest().getHeader("If-None-Match"));
	}

	@Test
	public void cacheCountsAURLSunkTwiceOnce() throws Exception
	{
		// Calls onSink directly, without the kernel, to look at the cache's own accounting.
		SimpleInMemoryCache cache = new SimpleInMemoryCache();
		for (String tag : new String[] { "\"v1\"", "\"v2\"" })
		{
			NKFRequestImpl sink = new NKFRequestImpl("active:simpleInMemoryCache+url@" + mURL);
			sink.addPrimaryArgument(new HttpCacheRepresentation(tag, "text/plain", 0L, new ByteArrayRepresentation(new byte[1000])));
			cache.onSink(new NKFContextImpl(mKernel, sink));
		}
		Field size = SimpleInMemoryCache.class.getDeclaredField("mCacheSize");
		size.setAccessible(true);
		// Two 1000-byte bodies are sunk under the same URL, and the size stays at 1000, not 2000:
		// the second entry replaces the first. The delta of 0 requires an exact match.
		assertEquals(1000, size.getDouble(cache), 0);
	}

	@Test
	public void stateCarriesCookiesToTheNextRequest() throws Exception
	{
		mServer.enqueue(response("ok").setHeader("Set-Cookie", "sid=abc; Path=/"));
		mServer.enqueue(response("ok"));
		// This first response's Set-Cookie goes into the cookie store of the state kept under
		// active:httpState.
		issue("httpGet", "+state@active:httpState");
		// Another config builds another client, so the cookie can only come from the state.
		issue("httpGet", "+state@active:httpState+config@data:text/xml,<config/>");
		assertNull(mServer.takeRequest().getHeader("Cookie"));
		assertEquals("sid=abc", mServer.takeRequest().getHeader("Cookie"));
	}

	@Test
	public void configSetsUserAgentRedirectsAndTimeout() throws Exception
	{
		// With followRedirects false, the 302 itself is returned instead of being followed to the
		// Location.
		mServer.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/elsewhere"));
		NKFResponseImpl response = issue("httpGet", "+config@data:text/xml,<config><followRedirects>false</followRedirects><userAgent>tester</userAgent><timeout>300</timeout></config>");
		assertEquals(302, response.getHeaders().get("HTTP_ACCESSOR_STATUS_CODE_METADATA"));
		assertEquals("tester", mServer.takeRequest().getHeader("User-Agent"));
		// The 3 second delay before the headers outlasts the 300 timeout set in the config, so the
		// read has to fail.
		mServer.enqueue(response("late").setHeadersDelay(3, TimeUnit.SECONDS));
		try
		{
			issue("httpGet", "+config@data:text/xml,<config><followRedirects>false</followRedirects><userAgent>tester</userAgent><timeout>300</timeout></config>");
			fail("the timeout did not apply");
		}
		catch (NKFException e)
		{
			// getDeepestId gives a fully qualified class name, and the regex strips the package
			// part.
			assertEquals("SocketTimeoutException", e.getDeepestId().replaceAll(".*\\.", ""));
		}
	}

	@Test
	public void proxyWithCredentialsAndExcludedHostGoingDirect() throws Exception
	{
		try (MockWebServer proxy = new MockWebServer())
		{
			proxy.start(InetAddress.getByName("127.0.0.1"), 0);
			String config = "+config@data:text/xml,<config><proxyHost>127.0.0.1</proxyHost><proxyPort>" + proxy.getPort()
					+ "</proxyPort><proxyUsername>u</proxyUsername><proxyPassword>pw</proxyPassword><proxyExclude>127.0.0.1</proxyExclude></config>";
			// One config, so one client: the first request goes direct, each later one, with a context of its own, logs in to the proxy.
			mServer.enqueue(response("direct"));
			// The target host is listed in proxyExclude, so this request goes straight to mServer
			// and the proxy sees nothing.
			assertEquals("direct", issue("httpGet", config).getRepresentation());
			for (String path : new String[] { "/p", "/q" })
			{
				// The proxy first challenges with a 407, so the client must retry with credentials
				// before it gets the real answer.
				proxy.enqueue(new MockResponse().setResponseCode(407).setHeader("Proxy-Authenticate", "Basic realm=\"proxy\""));
				proxy.enqueue(response("via proxy"));
				assertEquals("via proxy", issue(new NKFRequestImpl("active:httpGet+url@http://remote.test" + path + config), String.class).getRepresentation());
				// The request line uses the absolute URL, which shows the request went through the
				// proxy to a host that never has to resolve.
				assertEquals("GET http://remote.test" + path + " HTTP/1.1", proxy.takeRequest().getRequestLine());
				// Only the retried request is checked, and it must carry the Basic
				// Proxy-Authorization built from the configured user and password.
				assertEquals("Basic dTpwdw==", proxy.takeRequest().getHeader("Proxy-Authorization"));
			}
		}
	}

	@Test
	public void responseRepresentationHoldsTheWholeResponse() throws Exception
	{
		mServer.enqueue(response("hello"));
		// Asking for HttpClientResponseRepresentation returns the whole HttpResponse instead of
		// only the body.
		Object representation = issue(new NKFRequestImpl("active:httpGet+url@" + mURL), HttpClientResponseRepresentation.class).getRepresentation();
		assertEquals(200, ((HttpClientResponseRepresentation)representation).getHttpResponse().getStatusLine().getStatusCode());
	}

	@Test
	public void callersConnectionManagerIsUsedAndDecommissionClosesItsClient() throws Exception
	{
		DefaultConnectingIOReactor reactor = new DefaultConnectingIOReactor();
		mServer.enqueue(response("hello"));
		NKFRequestImpl request = new NKFRequestImpl("active:httpGet+url@" + mURL);
		// The caller's connection manager is passed by value, so the accessor uses its reactor
		// instead of building its own.
		request.addArgumentByValue("connectionManager", new PoolingNHttpClientConnectionManager(reactor));
		assertEquals("hello", issue(request, String.class).getRepresentation());
		// The reactor is still running after the request, so the client and its connections stay
		// open between requests.
		assertEquals(IOReactorStatus.ACTIVE, reactor.getStatus());
		mKernel.decommission();
		// Decommissioning the kernel closes the client built on that manager, which shuts its
		// reactor down.
		assertEquals(IOReactorStatus.SHUT_DOWN, reactor.getStatus());
	}

	@Test(expected = NKFException.class)
	public void refusedConnectionIsAnError() throws Exception
	{
		int port;
		// Binds a free port and closes it again at once, so nothing is listening there when the
		// request is made.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			port = socket.getLocalPort();
		}
		mURL = "http://127.0.0.1:" + port + "/p";
		// The refused connection comes back to the caller as an NKFException.
		issue("httpGet", "");
	}

	@Test
	public void escapeURLEncodesOnlyWhatMayNotStandInAURL()
	{
		// The space, the "ü" (as UTF-8 bytes) and the angle brackets are percent-encoded, while
		// the "%20" already present and the URL's structural characters stay unchanged.
		assertEquals("http://h/a%20b/%C3%BC?q=%3Cx%3E&r=%20", new HttpClientAccessorBase().escapeURL("http://h/a b/ü?q=<x>&r=%20"));
	}

	@Test
	public void expiresFromMaxAgeBeforeExpiresHeader()
	{
		HttpClientAccessorBase base = new HttpClientAccessorBase();
		BasicHttpResponse response = new BasicHttpResponse(new org.apache.http.message.BasicStatusLine(org.apache.http.HttpVersion.HTTP_1_1, 200, "OK"));
		// A response with neither Expires nor Cache-Control gives 0.
		assertEquals(0, base.getExpires(response));
		response.setHeader("Expires", "Thu, 01 Jan 2099 00:00:00 GMT");
		// Without max-age, the Expires header is parsed into epoch milliseconds.
		assertEquals(4070908800000L, base.getExpires(response));
		response.setHeader("Cache-Control", "public, max-age=60");
		// max-age wins over Expires and counts from now, so 60 seconds gives just under 60000 ms.
		// The lower bound of 55000 allows for time spent in the call.
		long expires = base.getExpires(response) - System.currentTimeMillis();
		assertTrue(expires > 55000 && expires <= 60000);
	}
}
