/*
 * Turns HTTP client config documents into IHttpClientConfig objects by issuing either a data: XML
 * document or a res: file to the kernel with IHttpClientConfig as the requested class. The tests
 * check how values are parsed, how defaults and the http.proxyHost system property fill gaps, and
 * how proxy exclusions match. tearDown clears that property because it is JVM-wide and would leak
 * into later tests.
 */
package org.dorvitor.client.http.endpoint;

import static org.junit.Assert.*;

import java.util.List;

import org.dorvitor.client.http.representation.IHttpClientConfig;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.Kernel;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpConfigTransreptorTest
{
	private Kernel mKernel;

	@Before
	public void setUp() throws Exception
	{
		mKernel = new Kernel();
	}

	@After
	public void tearDown()
	{
		mKernel.decommission();
		System.clearProperty("http.proxyHost");
	}

	private IHttpClientConfig config(String aSettings) throws Exception
	{
		// A res: identifier is requested as it is. Any other text is wrapped in a <config> element
		// inside a data:text/xml URI.
		NKFRequestImpl request = new NKFRequestImpl(aSettings.startsWith("res:") ? aSettings : "data:text/xml,<config>" + aSettings + "</config>");
		request.setRepresentationClass(IHttpClientConfig.class);
		return (IHttpClientConfig)mKernel.issue(request).getRepresentation();
	}

	@Test
	public void callersDocumentAndDefaultFileWithKernelProxyFallback() throws Exception
	{
		// The default file takes this property as its proxy host, while a document that names its
		// own proxy host overrides it.
		System.setProperty("http.proxyHost", "kernel-proxy");
		IHttpClientConfig config = config("<followRedirects>false</followRedirects><timeout>1234</timeout><userAgent>ua</userAgent>"
				+ "<proxyHost>doc-proxy</proxyHost><proxyPort>3128</proxyPort><authPreferenceOrder>Basic, Digest</authPreferenceOrder>"
				+ "<proxyExclude>localhost</proxyExclude>");
		assertFalse(config.followRedirects());
		assertEquals(1234, config.getTimeout());
		assertEquals("ua", config.getUserAgent());
		assertEquals("doc-proxy", config.getProxyHost());
		assertEquals(3128, config.getProxyPort());
		// The comma-separated list is split, with the spaces after the commas dropped, and its
		// order is kept.
		assertEquals(List.of("Basic", "Digest"), config.getAuthPreferenceOrder());
		assertTrue(config.isProxyingExcluded("localhost"));

		IHttpClientConfig defaults = config("res:/etc/DefaultHTTPClientConfig.xml");
		assertTrue(defaults.followRedirects());
		assertEquals(5000, defaults.getTimeout());
		assertEquals("kernel-proxy", defaults.getProxyHost());
		// The default file gives no other port, so the proxy port falls back to 80.
		assertEquals(80, defaults.getProxyPort());
		assertEquals(List.of("Digest", "Basic"), defaults.getAuthPreferenceOrder());
	}

	@Test
	public void onlyTOr1IsTrueAndAMalformedNumberFailsAllButTheProxyPort() throws Exception
	{
		assertTrue(config("<followRedirects>t</followRedirects>").followRedirects());
		assertTrue(config("<expectContinue>1</expectContinue>").expectContinue());
		// Only "t" or "1" count as true, so "True" is false.
		assertFalse(config("<followRedirects>True</followRedirects>").followRedirects());
		// A malformed proxy port falls back to 80, while the malformed timeout below fails with
		// NumberFormatException.
		assertEquals(80, config("<proxyPort>eighty</proxyPort>").getProxyPort());
		try
		{
			config("<timeout>soon</timeout>");
			fail("a malformed timeout was taken");
		}
		catch (NKFException e)
		{
			assertEquals(NumberFormatException.class.getName(), e.getDeepestId());
		}
	}

	@Test
	public void proxyExcludeMatchesWholeNamesAndStarStems() throws Exception
	{
		// A plain name must match the host exactly, including case. "*.corp.test" matches any host
		// ending in ".corp.test", at any depth, but not "corp.test" itself.
		IHttpClientConfig config = config("<proxyExclude>intranet, *.corp.test</proxyExclude>");
		assertTrue(config.isProxyingExcluded("intranet"));
		assertFalse(config.isProxyingExcluded("intranet.corp"));
		assertFalse(config.isProxyingExcluded("INTRANET"));
		assertTrue(config.isProxyingExcluded("a.b.corp.test"));
		assertFalse(config.isProxyingExcluded("corp.test"));
	}
}
