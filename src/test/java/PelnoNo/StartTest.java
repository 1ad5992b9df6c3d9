/*
 * Runs Start against an in-memory LDAP directory loaded from stubs/ldap/directory.ldif, and drives
 * it the way the host would, using login info from Host.loginInfo. setUp builds the directory and
 * a base configuration in p before every test, and tearDown stops the directory. Tests change p
 * after setSettings and expect those changes to take effect, so they depend on Start reading that
 * same Properties object.
 */
package PelnoNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import host.Host;

public class StartTest {
	static final String ROLE = "cn=staff,ou=groups,dc=example,dc=com";
	static final String ALICE = "uid=alice,ou=people,dc=example,dc=com";
	/**
	 * setUp creates this folder, and the first test expects it as alice's home URL.
	 */
	static final File ALICE_HOME = new File("target/home/alice");
	static final File USER_HOME = new File("target/test-users");
	InMemoryDirectoryServer ds;
	Start start;
	Properties p;

	@Before
	public void setUp() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// A null schema turns off schema checking, so the LDIF entries need not fit any object
		// class definitions.
		config.setSchema(null);
		// Port 0 lets the system choose a free port, which setUp reads back with getListenPort to
		// build ldapURL.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		ds = new InMemoryDirectoryServer(config);
		ds.importFromLDIF(true, "stubs/ldap/directory.ldif");
		ds.startListening();
		ALICE_HOME.mkdirs();
		// The UserTools stub reads template users under this folder. The property is set again
		// before each test because one test changes it.
		System.setProperty("crushftp.plugins", "stubs/host/");
		start = new Start();
		p = start.getDefaults();
		p.put("enabled", "true");
		p.put("ldapURL", "ldap://localhost:"+ds.getListenPort()+"/");
		p.put("searchBase", "dc=example,dc=com");
		p.put("adminUsername", "cn=admin,dc=example,dc=com");
		p.put("adminPassword", "adminpass");
		p.put("searchFilter", "uid");
		p.put("UserHome", USER_HOME.getPath());
		start.setSettings(p);
	}

	@After
	public void tearDown(){
		ds.shutDown(true);
	}

	Properties login(String username, String password){
		Properties info = Host.loginInfo(username, password);
		start.run(info);
		return info;
	}

	/**
	 * Takes the url of the first data entry of the first VFS item. It throws if the login built no
	 * VFSItems.
	 */
	String homeUrl(Properties info){
		Properties item = (Properties)((Vector)info.get("VFSItems")).elementAt(0);
		return ((Properties)((Vector)item.get("data")).elementAt(0)).getProperty("url");
	}

	@Test
	public void loginGivesHomeFolderAndAttributes() throws Exception {
		Properties info = login("alice", "alicepass");
		assertEquals("success", info.getProperty("action"));
		assertEquals(ALICE_HOME.toURI().toURL().toExternalForm(), homeUrl(info));
		assertTrue(((Properties)info.get("permissions")).containsKey("/ALICE/"));
		Properties user = (Properties)info.get("user");
		assertEquals("[alice@example.com, a.able@example.com]", user.getProperty("ldap_mail"));
		assertEquals("alice", user.getProperty("username"));

		assertEquals("login", login("alice", "wrong").getProperty("action"));
	}

	@Test
	public void rolesAcceptMembersAndMemberOf() throws Exception {
		p.put("ldap_roles", ROLE);
		// This is needed because bob has no homeDirectory, and the next test shows him refused
		// without a local folder.
		p.put("useLocalDirectory", "true");
		assertEquals("success", login("alice", "alicepass").getProperty("action"));
		assertEquals("success", login("bob", "bobpass").getProperty("action"));
		assertEquals("login", login("carol", "carolpass").getProperty("action"));
	}

	@Test
	public void localFolderServesUserWithoutHomeDirectory() throws Exception {
		assertEquals("login", login("bob", "bobpass").getProperty("action"));
		p.put("useLocalDirectory", "true");
		Properties info = login("bob", "bobpass");
		assertEquals("success", info.getProperty("action"));
		File local = new File(USER_HOME, "bob");
		assertTrue(local.isDirectory());
		assertEquals(local.toURI().toURL().toExternalForm(), homeUrl(info));

		// With UserHome empty, the local folder falls back to plugins/CrushLDAPUsers/<username>
		// under this property, which here gives target/plugins/CrushLDAPUsers/bob.
		System.setProperty("crushftp.plugins", "target/");
		p.put("UserHome", "");
		String url = homeUrl(login("bob", "bobpass"));
		assertEquals(new File("target/plugins/CrushLDAPUsers/bob").toURI().toURL().toExternalForm(), url);
	}

	@Test
	public void templateUserSettingsAreCopied(){
		p.put("usernameTemplate", "ldap_template");
		// The template is read through the UserTools stub from users/<server
		// group>/ldap_template/user.properties under the plugins folder. Its limits are copied,
		// while username stays alice and no password is carried over.
		Properties user = (Properties)login("alice", "alicepass").get("user");
		assertEquals("15", user.getProperty("max_idle_time"));
		assertEquals("0", user.getProperty("max_logins"));
		assertEquals("alice", user.getProperty("username"));
		assertNull(user.getProperty("password"));
	}

	@Test
	public void authenticationOnlyBuildsNoVfs(){
		p.put("authenticationOnly", "true");
		Properties info = Host.loginInfo("alice", "alicepass");
		// With both flags set, the login succeeds without building any VFSItems.
		info.put("authenticationOnlyExists", "true");
		start.run(info);
		assertEquals("success", info.getProperty("action"));
		assertNull(info.get("VFSItems"));
	}

	@Test
	public void runLeavesActionAlone(){
		Properties info = Host.loginInfo("alice", "alicepass");
		// The info is already marked as logged in, so run must leave action as login.
		info.put("ldap_logged_in", "true");
		start.run(info);
		assertEquals("login", info.getProperty("action"));
		p.put("server_item", "127.0.0.1_9999");
		assertEquals("login", login("alice", "alicepass").getProperty("action"));
		p.put("server_item", "All");
		// this filter finds alice for any name, so only the anonymous rule refuses
		p.put("searchFilter", "(|(uid=?)(uid=alice))");
		assertEquals("login", login("anonymous", "alicepass").getProperty("action"));
		p.put("enabled", "false");
		assertEquals("login", login("alice", "alicepass").getProperty("action"));
	}

	@Test
	public void secondLoginUsesCachedEntry() throws Exception {
		login("alice", "alicepass");
		// The directory now gives alice a different home, yet the second login keeps the first
		// one, which shows the entry came from the cache.
		ds.modify(ALICE, new Modification(ModificationType.REPLACE, "homeDirectory", "target"));
		Properties info = login("alice", "alicepass");
		assertEquals("success", info.getProperty("action"));
		assertEquals(ALICE_HOME.toURI().toURL().toExternalForm(), homeUrl(info));
	}

	@Test
	public void deadFirstUrlFallsToNext() throws Exception {
		// Binding port 0 and closing the socket at once gives a port that nothing listens on. The
		// first URL in the comma-separated list therefore fails.
		ServerSocket s = new ServerSocket(0);
		int dead = s.getLocalPort();
		s.close();
		p.put("ldapURL", "ldap://localhost:"+dead+"/, "+p.getProperty("ldapURL"));
		assertEquals("success", login("alice", "alicepass").getProperty("action"));
	}

	@Test
	public void panelChecksAnswer(){
		Properties t = new Properties();
		t.put("username", "alice");
		assertEquals("Success!  Found:"+ALICE, start.testSearch(t));
		assertEquals("No roles have been specified.", start.testSearchRole(t));
		p.put("ldap_roles", ROLE);
		assertEquals("Success!  Found "+ALICE+" in the specified roles.", start.testSearchRole(t));
		t.put("username", "carol");
		assertTrue(start.testSearchRole(t).startsWith("Failure!"));
		t.put("username", "nobody");
		assertTrue(start.testSearch(t).startsWith("No match was found."));
		assertTrue(start.testSearchRole(t).endsWith("(Role not verified since user could not be found.)"));

		t.put("username", ALICE);
		t.put("password", "alicepass");
		assertEquals("Success.", start.testLogin(t));
		t.put("password", "wrong");
		assertTrue(start.testLogin(t).startsWith("ERROR:"));
	}
}
