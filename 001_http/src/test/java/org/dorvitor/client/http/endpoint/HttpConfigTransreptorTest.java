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
		NKFRequestImpl request = new NKFRequestImpl(aSettings.startsWith("res:") ? aSettings : "data:text/xml,<config>" + aSettings + "</config>");
		request.setRepresentationClass(IHttpClientConfig.class);
		return (IHttpClientConfig)mKernel.issue(request).getRepresentation();
	}

	@Test
	public void callersDocumentAndDefaultFileWithKernelProxyFallback() throws Exception
	{
		System.setProperty("http.proxyHost", "kernel-proxy");
		IHttpClientConfig config = config("<followRedirects>false</followRedirects><timeout>1234</timeout><userAgent>ua</userAgent>"
				+ "<proxyHost>doc-proxy</proxyHost><proxyPort>3128</proxyPort><authPreferenceOrder>Basic, Digest</authPreferenceOrder>"
				+ "<proxyExclude>localhost</proxyExclude>");
		assertFalse(config.followRedirects());
		assertEquals(1234, config.getTimeout());
		assertEquals("ua", config.getUserAgent());
		assertEquals("doc-proxy", config.getProxyHost());
		assertEquals(3128, config.getProxyPort());
		assertEquals(List.of("Basic", "Digest"), config.getAuthPreferenceOrder());
		assertTrue(config.isProxyingExcluded("localhost"));

		IHttpClientConfig defaults = config("res:/etc/DefaultHTTPClientConfig.xml");
		assertTrue(defaults.followRedirects());
		assertEquals(5000, defaults.getTimeout());
		assertEquals("kernel-proxy", defaults.getProxyHost());
		assertEquals(80, defaults.getProxyPort());
		assertEquals(List.of("Digest", "Basic"), defaults.getAuthPreferenceOrder());
	}
}
