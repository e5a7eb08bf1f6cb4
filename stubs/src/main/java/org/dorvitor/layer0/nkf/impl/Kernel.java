package org.dorvitor.layer0.nkf.impl;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.HDSNode;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.xml.xda.DOMXDA;
import org.dorvitor.xml.xda.IXDAReadOnly;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the DorviTor kernel. It loads the endpoints that module.xml names and routes each
 * request: active:NAME+... to the endpoint declared as active:NAME, any other identifier to the
 * endpoint whose identifier it starts with; res:/path (from the classpath), file: and
 * data:MIME,TEXT it answers itself. The requester gets what it asked for: the representation as
 * made when it fits, else binary as String or String as binary, XML as IHDSNode or IXDAReadOnly,
 * or what the transreptor that declared the class makes of it. An exception reaches the requester
 * as an NKFException.
 */
public class Kernel implements IConfiguration
{
	private final Map<String, StandardEndpointImpl> mEndpoints = new LinkedHashMap<String, StandardEndpointImpl>();
	private final Map<Class<?>, StandardTransreptorImpl> mTransreptors = new HashMap<Class<?>, StandardTransreptorImpl>();
	private final List<StandardEndpointImpl> mAll = new ArrayList<StandardEndpointImpl>();
	/** res: and data: resources never change, so each is made once for each class asked of it. */
	private final Map<String, NKFResponseImpl> mResources = new ConcurrentHashMap<String, NKFResponseImpl>();

	public Kernel() throws Exception
	{
		Element module = parse(Kernel.class.getResourceAsStream("/module.xml").readAllBytes()).getDocumentElement();
		NodeList endpoints = module.getElementsByTagName("endpoint");
		for (int i = 0; i < endpoints.getLength(); i++)
		{
			Element element = (Element)endpoints.item(i);
			StandardEndpointImpl endpoint = (StandardEndpointImpl)Class.forName(element.getAttribute("class")).getConstructor().newInstance();
			mAll.add(endpoint);
			if (endpoint instanceof StandardTransreptorImpl)
			{
				mTransreptors.put(((StandardTransreptorImpl)endpoint).getToRepresentation(), (StandardTransreptorImpl)endpoint);
			}
			NodeList identifiers = element.getElementsByTagName("identifier");
			for (int j = 0; j < identifiers.getLength(); j++)
			{
				mEndpoints.put(identifiers.item(j).getTextContent().trim(), endpoint);
			}
		}
	}

	/** The stand-in is its own kernel and its own configuration, read from Java system properties. */
	public Kernel getKernel()
	{
		return this;
	}

	public IConfiguration getConfiguration()
	{
		return this;
	}

	public String getString(String aKey, String aDefault)
	{
		return System.getProperty(aKey, aDefault);
	}

	public NKFResponseImpl issue(NKFRequestImpl aRequest) throws NKFException
	{
		String id = aRequest.getIdentifier();
		String key = aRequest.getRepresentationClass() + " " + id;
		boolean constant = aRequest.getVerb() == INKFRequestReadOnly.VERB_SOURCE && (id.startsWith("res:") || id.startsWith("data:"));
		NKFResponseImpl response = constant ? mResources.get(key) : null;
		if (response == null)
		{
			try
			{
				response = resolve(aRequest);
			}
			catch (Exception e)
			{
				response = new NKFResponseImpl(e);
			}
			response = convert(response, aRequest.getRepresentationClass());
			if (constant)
			{
				mResources.put(key, response);
			}
		}
		return response;
	}

	public void decommission()
	{
		for (StandardEndpointImpl endpoint : mAll)
		{
			try
			{
				endpoint.onDecommissionEndpoint();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private NKFResponseImpl resolve(NKFRequestImpl aRequest) throws Exception
	{
		String id = aRequest.getIdentifier();
		for (Map.Entry<String, StandardEndpointImpl> entry : mEndpoints.entrySet())
		{
			String declared = entry.getKey();
			if (id.equals(declared) || id.startsWith(declared + "+") || !declared.startsWith("active:") && id.startsWith(declared))
			{
				NKFContextImpl context = new NKFContextImpl(this, aRequest);
				StandardAccessorImpl accessor = (StandardAccessorImpl)entry.getValue();
				switch (aRequest.getVerb())
				{
				case INKFRequestReadOnly.VERB_SINK:
					accessor.onSink(context);
					break;
				case INKFRequestReadOnly.VERB_EXISTS:
					accessor.onExists(context);
					break;
				case INKFRequestReadOnly.VERB_DELETE:
					accessor.onDelete(context);
					break;
				case INKFRequestReadOnly.VERB_NEW:
					accessor.onNew(context);
					break;
				default:
					accessor.onSource(context);
				}
				return context.getResponse();
			}
		}
		if (aRequest.getVerb() != INKFRequestReadOnly.VERB_SOURCE)
		{
			throw new NKFException("Verb not supported", id);
		}
		byte[] bytes;
		String mimeType = URLConnection.guessContentTypeFromName(id);
		if (id.startsWith("res:/"))
		{
			try (InputStream in = Kernel.class.getResourceAsStream(id.substring("res:".length())))
			{
				if (in == null)
				{
					throw new NKFException("Resource not found", id);
				}
				bytes = in.readAllBytes();
			}
		}
		else if (id.startsWith("file:"))
		{
			bytes = Files.readAllBytes(Paths.get(URI.create(id)));
		}
		else if (id.startsWith("data:"))
		{
			int comma = id.indexOf(',');
			mimeType = id.substring("data:".length(), comma);
			bytes = id.substring(comma + 1).getBytes(UTF_8);
		}
		else
		{
			throw new NKFException("Request Resolution Failure", id);
		}
		NKFResponseImpl response = new NKFResponseImpl(new ByteArrayRepresentation(bytes));
		response.setMimeType(mimeType);
		return response;
	}

	/** Gives the response's representation as the class asked for, or throws the exception it holds. */
	NKFResponseImpl convert(NKFResponseImpl aResponse, Class<?> aClass) throws NKFException
	{
		try
		{
			if (aResponse.getRepresentation() instanceof Exception)
			{
				throw (Exception)aResponse.getRepresentation();
			}
			aResponse.setRepresentation(as(aResponse.getRepresentation(), aClass));
			return aResponse;
		}
		catch (NKFException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw (NKFException)new NKFException(e.getClass().getSimpleName(), e.getMessage()).initCause(e);
		}
	}

	private Object as(Object aRepresentation, Class<?> aClass) throws Exception
	{
		if (aRepresentation == null || aClass == null || aClass.isInstance(aRepresentation))
		{
			return aRepresentation;
		}
		if (aRepresentation instanceof String)
		{
			aRepresentation = new ByteArrayRepresentation(((String)aRepresentation).getBytes(UTF_8));
		}
		if (aRepresentation instanceof IReadableBinaryStreamRepresentation)
		{
			byte[] bytes;
			try (InputStream in = ((IReadableBinaryStreamRepresentation)aRepresentation).getInputStream())
			{
				bytes = in.readAllBytes();
			}
			if (aClass == String.class)
			{
				return new String(bytes, UTF_8);
			}
			if (aClass.isAssignableFrom(ByteArrayRepresentation.class))
			{
				return new ByteArrayRepresentation(bytes);
			}
			if (aClass == IHDSNode.class)
			{
				return toHDS(parse(bytes).getDocumentElement());
			}
			if (aClass == IXDAReadOnly.class)
			{
				return new DOMXDA(parse(bytes));
			}
			// A transreptor reads the bytes already read, not the source again.
			aRepresentation = new ByteArrayRepresentation(bytes);
		}
		StandardTransreptorImpl transreptor = mTransreptors.get(aClass);
		if (transreptor == null)
		{
			throw new NKFException("Representation not transreptable", aRepresentation.getClass().getName() + " to " + aClass.getName());
		}
		NKFRequestImpl request = new NKFRequestImpl("transrept:" + aClass.getName());
		request.addPrimaryArgument(aRepresentation);
		NKFContextImpl context = new NKFContextImpl(this, request);
		transreptor.onTransrept(context);
		return convert(context.getResponse(), aClass).getRepresentation();
	}

	/** An element as a node: its child elements as children, or its text as value where it has none. */
	private static HDSNode toHDS(Element aElement)
	{
		HDSNode node = new HDSNode(aElement.getTagName(), aElement.getElementsByTagName("*").getLength() == 0 ? aElement.getTextContent() : null);
		for (Node child = aElement.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element)
			{
				node.addChild(toHDS((Element)child));
			}
		}
		return node;
	}

	private static Document parse(byte[] aBytes) throws Exception
	{
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler());
		return builder.parse(new ByteArrayInputStream(aBytes));
	}
}
