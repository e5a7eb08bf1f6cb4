/*
 * Builds an SSHCredentials representation from the primary resource. An XML primary can give a
 * password, a user and a key URI; the resource at that URI is read in as key text. If parsing the
 * primary as XML fails with a SAX parse error, the whole primary is read as key text instead.
 * Other request failures propagate to the caller.
 */
package org.dorvitor.client.ssh.transreptor;

import java.io.CharArrayWriter;
import java.io.InputStream;

import org.dorvitor.client.ssh.rep.SSHCredentials;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.xml.xda.IXDAReadOnly;

public class SSHCredentialsTransreptor extends StandardTransreptorImpl
{

	public SSHCredentialsTransreptor()
	{
		// onTransrept keeps no instance state, because each call builds its own credentials
		// object.
		declareThreadSafe();
		declareToRepresentation(SSHCredentials.class);		
	}
	
	public void onTransrept( INKFRequestContext helper ) throws Exception
	{
		SSHCredentials credentials = new SSHCredentials();
		
		try
		{
			IXDAReadOnly xda = (IXDAReadOnly)helper.sourcePrimary( IXDAReadOnly.class );		
			// Each field is set only when its element tests true, so missing elements leave the
			// credentials unset.
			if ( xda.isTrue( "/SSHCredentials/password" ) )
				credentials.setPassword( xda.getText( "/SSHCredentials/password", true ) );
				
			if ( xda.isTrue( "/SSHCredentials/user" ) )
				credentials.setUser( xda.getText( "/SSHCredentials/user", true ) );
			if ( xda.isTrue( "/SSHCredentials/privateKeyURI" ) )
			{
				String keyURI = xda.getText( "/SSHCredentials/privateKeyURI", true );
				// The key is fetched as a separate request through the same context.
				IReadableBinaryStreamRepresentation rbs = (IReadableBinaryStreamRepresentation)helper.source( keyURI, IReadableBinaryStreamRepresentation.class );					
				this.loadPrivateKey( credentials, rbs.getInputStream() );
			}
		}
		//if the primary can't be parsed as XML then it's probably just a plain old key file
		catch( NKFException e )
		{
			// Only a SAX parse failure found deepest in the cause chain triggers the fallback.
			if ( e.getDeepestId().indexOf( "SAXParseException" ) < 0 )
				throw e;
			
			IReadableBinaryStreamRepresentation rbs = (IReadableBinaryStreamRepresentation)helper.sourcePrimary( IReadableBinaryStreamRepresentation.class );					
			this.loadPrivateKey( credentials, rbs.getInputStream() );
		}
		
		helper.createResponseFrom( credentials );
	}
	
	private void loadPrivateKey( SSHCredentials credentials, InputStream is ) throws Exception
	{
		// 2048 is only the starting capacity, so longer keys still fit.
		CharArrayWriter caw = new CharArrayWriter(2048);
		try
		{
			// Each byte becomes one char, read until the end of the stream.
			int c;
			while ( ( c = is.read() ) >= 0 )
				caw.write( c );
		}
		finally
		{
			// Closing in finally releases the stream even when a read throws.
			is.close();
		}
		credentials.setPublicKey( caw.toCharArray() );
	}
	
}
