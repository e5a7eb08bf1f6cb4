package org.dorvitor.client.ssh.accessor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.dorvitor.layer0.nkf.INKFRequestReadOnly.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.dorvitor.client.ssh.rep.AuthenticatedSSHConnection;
import org.dorvitor.client.ssh.rep.SSHCredentials;
import org.dorvitor.client.ssh.transreptor.SSHCredentialsTransreptor;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.Kernel;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SSHAccessorsTest
{
	private Kernel mKernel;
	private SshServer mServer = SshServer.setUpDefaultServer();
	private KeyPair mKeyPair;
	private Path mRoot;

	@Before
	public void setUp() throws Exception
	{
		mKernel = new Kernel();
		mRoot = Files.createTempDirectory("ssh-root");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		mKeyPair = generator.generateKeyPair();
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
		hostKey.setAlgorithm("RSA");
		mServer.setKeyPairProvider(hostKey);
		mServer.setKeyExchangeFactories(List.of(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg14)));
		mServer.setSignatureFactories(List.of(BuiltinSignatures.rsa));
		mServer.setMacFactories(List.of(BuiltinMacs.hmacsha1));
		mServer.setPasswordAuthenticator((user, password, session) -> user.equals("alice") && password.equals("secret"));
		mServer.setPublickeyAuthenticator((user, key, session) -> user.equals("alice") && key.equals(mKeyPair.getPublic()));
		mServer.setFileSystemFactory(new VirtualFileSystemFactory(mRoot));
		mServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		mServer.setCommandFactory(new ScpCommandFactory.Builder().withDelegate(ProcessShellCommandFactory.INSTANCE).build());
		mServer.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		mServer.setHost("127.0.0.1");
		mServer.start();
		Files.writeString(mRoot.resolve("f.txt"), "remote bytes");
	}

	@After
	public void tearDown() throws Exception
	{
		mKernel.decommission();
		mServer.stop(true);
	}

	private Object issue(int aVerb, String aIdentifier, Class<?> aClass) throws Exception
	{
		NKFRequestImpl request = new NKFRequestImpl(aIdentifier);
		request.setVerb(aVerb);
		request.setRepresentationClass(aClass);
		return mKernel.issue(request).getRepresentation();
	}

	private String remote(String aUser, String aPath)
	{
		return "ssh://" + aUser + "127.0.0.1:" + mServer.getPort() + aPath;
	}

	/** The private key in the PEM form "BEGIN RSA PRIVATE KEY": PKCS#8 less its 26-byte header. */
	private Path privateKey() throws Exception
	{
		byte[] pkcs8 = mKeyPair.getPrivate().getEncoded();
		String pem = "-----BEGIN RSA PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(Arrays.copyOfRange(pkcs8, 26, pkcs8.length))
				+ "\n-----END RSA PRIVATE KEY-----\n";
		return Files.writeString(mRoot.resolve("id_rsa"), pem);
	}

	/** How many of the accessors' temporary files this process holds open. */
	private long openTempFiles()
	{
		return Arrays.stream(new File("/proc/self/fd").listFiles()).filter(fd -> {
			try
			{
				return Files.readSymbolicLink(fd.toPath()).toString().contains("/nk-s");
			}
			catch (IOException e)
			{
				return false;
			}
		}).count();
	}

	/** Waits up to five seconds for the server to hold the given number of sessions. */
	private void assertSessions(int aCount) throws Exception
	{
		for (int i = 0; i < 50 && mServer.getActiveSessions().size() != aCount; i++)
		{
			Thread.sleep(100);
		}
		assertEquals(aCount, mServer.getActiveSessions().size());
	}

	@Test
	public void getWithPasswordDocumentKeyDocumentAndPlainKeyFile() throws Exception
	{
		String key = privateKey().toUri().toString();
		assertEquals("remote bytes", issue(VERB_SOURCE, "active:sshGet+remote@" + remote("", "/f.txt")
				+ "+credentials@data:text/xml,<SSHCredentials><user>alice</user><password>secret</password></SSHCredentials>", String.class));
		assertEquals("remote bytes", issue(VERB_SOURCE, "active:sshGet+remote@" + remote("", "/f.txt")
				+ "+credentials@data:text/xml,<SSHCredentials><user>alice</user><privateKeyURI>" + key + "</privateKeyURI></SSHCredentials>", String.class));
		assertEquals("remote bytes", issue(VERB_SOURCE, "active:sshGet+remote@" + remote("alice@", "/f.txt") + "+credentials@" + key, String.class));
	}

	@Test
	public void putWritesTheRemoteFile() throws Exception
	{
		long open = openTempFiles();
		issue(VERB_SOURCE, "active:sshPut+remote@" + remote("alice@", "/put.txt") + "+local@data:text/plain,put bytes", null);
		assertEquals("put bytes", Files.readString(mRoot.resolve("put.txt")));
		assertEquals(open, openTempFiles());
	}

	@Test
	public void existsForFileAndMissingPath() throws Exception
	{
		assertEquals(true, issue(VERB_SOURCE, "active:sshExists+remote@" + remote("alice@", "/f.txt"), null));
		assertEquals(false, issue(VERB_SOURCE, "active:sshExists+remote@" + remote("alice@", "/missing"), null));
	}

	@Test
	public void deleteRemovesAFileAndRefusesADirectory() throws Exception
	{
		assertEquals(true, issue(VERB_SOURCE, "active:sshDelete+remote@" + remote("alice@", "/f.txt"), null));
		assertFalse(Files.exists(mRoot.resolve("f.txt")));
		Files.createDirectory(mRoot.resolve("dir"));
		refused(VERB_SOURCE, "active:sshDelete+remote@" + remote("alice@", "/dir"), "Delete not allowed: Attempt to delete directory or symlink");
		assertTrue(Files.isDirectory(mRoot.resolve("dir")));
	}

	@Test
	public void execGivesTheCommandsOutput() throws Exception
	{
		assertEquals("hello\n", issue(VERB_SOURCE, "active:sshExec+remote@" + remote("alice@", "/") + "+command@data:text/plain,echo hello", String.class));
		assertSessions(0);
	}

	@Test
	public void authConnGivesALoggedInConnection() throws Exception
	{
		Object connection = issue(VERB_SOURCE, "active:sshAuthConn+remote@" + remote("alice@", "/"), null);
		assertTrue(((AuthenticatedSSHConnection)connection).advancedGetConnection().isAuthenticationComplete());
	}

	@Test
	public void localPortForwardOpensAnswersAndCloses() throws Exception
	{
		int localPort;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")); ServerSocket target = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			localPort = free.getLocalPort();
			free.close();
			new Thread(() -> {
				try (Socket s = target.accept())
				{
					s.getOutputStream().write(s.getInputStream().readNBytes(4));
				}
				catch (Exception e)
				{
				}
			}).start();
			String forward = "active:sshLocalPortForward+remote@" + remote("alice@", "/") + "+forward@" + localPort + ":127.0.0.1:" + target.getLocalPort();
			assertEquals(forward, issue(VERB_NEW, forward, null));
			try (Socket s = new Socket("127.0.0.1", localPort))
			{
				s.getOutputStream().write("ping".getBytes(UTF_8));
				assertEquals("ping", new String(s.getInputStream().readNBytes(4), UTF_8));
			}
			assertEquals(true, issue(VERB_EXISTS, forward, null));
			refused(VERB_NEW, forward, "Exception: Port forwarding already established");
			assertSessions(1);
			assertEquals(true, issue(VERB_DELETE, forward, null));
			assertEquals(false, issue(VERB_EXISTS, forward, null));
			refused(VERB_NEW, "active:sshLocalPortForward+remote@" + remote("alice@", "/") + "+forward@1:2", "Exception: Incorrect format for forward argument.  Must be port1:host:port2 ");
			assertSessions(0);
		}
	}

	private void refused(int aVerb, String aIdentifier, String aMessage) throws Exception
	{
		try
		{
			issue(aVerb, aIdentifier, null);
			fail(aIdentifier + " was not refused");
		}
		catch (NKFException e)
		{
			assertEquals(aMessage, e.getMessage());
		}
	}

	@Test
	public void sshSchemeSourcesSinksTestsAndDeletes() throws Exception
	{
		String file = remote("alice@", "/scheme.txt");
		NKFRequestImpl sink = new NKFRequestImpl(file);
		sink.setVerb(VERB_SINK);
		sink.addPrimaryArgument("sunk bytes");
		long open = openTempFiles();
		mKernel.issue(sink);
		assertEquals(open, openTempFiles());
		assertEquals("sunk bytes", Files.readString(mRoot.resolve("scheme.txt")));
		assertEquals("sunk bytes", issue(VERB_SOURCE, file, String.class));
		assertEquals(true, issue(VERB_EXISTS, file, null));
		assertEquals(true, issue(VERB_DELETE, file, null));
		assertEquals(false, issue(VERB_EXISTS, file, null));
	}

	@Test
	public void wrongPasswordAndMissingUserAreRefused() throws Exception
	{
		refused(VERB_SOURCE, "active:sshGet+remote@" + remote("alice@", "/f.txt") + "+credentials@data:text/xml,<SSHCredentials><password>wrong</password></SSHCredentials>",
				"Could not authenticate SSH connection with password");
		// The user named in one request's URL does not stay with the credentials for the next.
		issue(VERB_SOURCE, "active:sshGet+remote@" + remote("alice@", "/f.txt"), String.class);
		refused(VERB_SOURCE, "active:sshGet+remote@" + remote("", "/f.txt"), "Cannot authenticate SSH connection, username not specified");
	}

	@Test
	public void keyIsReadToTheEndOfAStreamThatArrivesInParts() throws Exception
	{
		byte[] key = Files.readAllBytes(privateKey());
		NKFRequestImpl request = new NKFRequestImpl("transrept:" + SSHCredentials.class.getName());
		request.addPrimaryArgument(new ByteArrayRepresentation(key)
		{
			public InputStream getInputStream()
			{
				return new SequenceInputStream(new ByteArrayInputStream(key, 0, 100), new ByteArrayInputStream(key, 100, key.length - 100));
			}
		});
		SSHCredentials[] made = new SSHCredentials[1];
		new SSHCredentialsTransreptor().onTransrept(new NKFContextImpl(mKernel, request)
		{
			public INKFResponse createResponseFrom(Object aRepresentation)
			{
				made[0] = (SSHCredentials)aRepresentation;
				return super.createResponseFrom(aRepresentation);
			}
		});
		assertEquals(new String(key, UTF_8), new String(made[0].getPublicKey()));
	}
}
