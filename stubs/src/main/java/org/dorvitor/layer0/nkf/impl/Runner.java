package org.dorvitor.layer0.nkf.impl;

import java.util.List;

import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;

/**
 * Stand-in for the DorviTor kernel's host: loads module.xml, issues one request and prints what
 * comes back: the representation (bytes as they are, anything else as text), its mime type and its
 * response headers. On an error it prints the message and exits with 1.
 *
 * Usage: Runner VERB IDENTIFIER [PRIMARY-IDENTIFIER], VERB one of SOURCE SINK EXISTS DELETE NEW;
 * for SINK the primary identifier gives what is sunk.
 */
public class Runner
{
	private static final List<String> VERBS = List.of("SOURCE", "SINK", "EXISTS", "DELETE", "NEW");

	public static void main(String[] aArgs) throws Exception
	{
		Kernel kernel = new Kernel();
		int status = 0;
		try
		{
			if (aArgs.length < 2 || !VERBS.contains(aArgs[0]))
			{
				throw new NKFException("Usage", "Runner SOURCE|SINK|EXISTS|DELETE|NEW IDENTIFIER [PRIMARY-IDENTIFIER]");
			}
			NKFRequestImpl request = new NKFRequestImpl(aArgs[1]);
			request.setVerb(VERBS.indexOf(aArgs[0]) + 1);
			if (aArgs.length > 2)
			{
				request.addPrimaryArgument(kernel.issue(new NKFRequestImpl(aArgs[2])).getRepresentation());
			}
			NKFResponseImpl response = kernel.issue(request);
			Object representation = response.getRepresentation();
			if (representation instanceof IBinaryStreamRepresentation)
			{
				((IBinaryStreamRepresentation)representation).write(System.out);
			}
			else
			{
				System.out.print(representation);
			}
			System.out.println();
			System.out.println("mime type: " + response.getMimeType());
			response.getHeaders().forEach((name, value) -> System.out.println(name + ": " + value));
		}
		catch (NKFException e)
		{
			System.err.println(e.getMessage());
			status = 1;
		}
		kernel.decommission();
		System.exit(status);
	}
}
