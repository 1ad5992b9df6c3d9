/*
 * Authenticates logins against one or more LDAP directories and, on success, fills the user record
 * and virtual file system data in the info Properties passed to run. run checks the enabled and
 * server_item settings, then loadUser finds the user with an admin bind (lookupUser), verifies the
 * password by binding as that user (checkLogin), checks group roles (roleCheck), copies template
 * and LDAP attributes onto the user, and builds one home-folder VFS entry. All directory access
 * goes through getInitialDirContext, which steps through the comma-separated ldapURL list and
 * keeps its position in shared fields. Successful lookups are cached per username and password for
 * cache_minutes.
 */
package PelnoNo;

import crushftp.handlers.Common;
import crushftp.handlers.UserTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Instance state persists across calls: the settings, the optional preferences panel, the lookup
 * cache and the URL failover position.
 */
public class Start implements Serializable {
	/**
	 * Active configuration read through get and msg; getProperty returns null for absent keys, and
	 * most callers call equals or trim on the result directly, so those keys must be present, as
	 * getDefaults supplies.
	 */
	Properties settings = new Properties();
	String version = "4.3.5";
	GUI g = null;
	
	/**
	 * Maps "username/password" to a Properties holding "time" (epoch millis when stored) and
	 * "ldapUser" (the lookupUser result); entries are removed only when loadUser finds them
	 * expired.
	 */
	Properties userCache = new Properties();
	Common c = new Common();
	/**
	 * Index into the comma-split ldapURL list of the URL to try first; getInitialDirContext
	 * advances it on failure and resets it to 0 at the end of the list.
	 */
	int lastGoodLoc = 0;
	/**
	 * The URL last tried by getInitialDirContext; getEnvironment uses it as the provider URL,
	 * falling back to the whole ldapURL setting while it is empty.
	 */
	String lastGoodUrl = "";
	
	/**
	 * Returns a new Properties holding each key the other methods read through settings, so a
	 * config built from it never yields null for those keys.
	 */
	public Properties getDefaults(){
		Properties p = new Properties();
		p.put("enabled", "false");
		p.put("debug", "false");
		
		p.put("searchBase", "DC=domain,DC=com");
		p.put("ldap_roles", "");
		// roleCheck builds its group filter from this: without a ? it becomes member=<user DN>,
		// searched at each role DN.
		p.put("memberOf", "member");
		p.put("adminUsername", "ldapSearch");
		p.put("adminPassword", "fakepassword");
		p.put("defaultDomain", "uid=?,DC=domain,DC=com");
		p.put("ldapURL", "ldap://ldap.company.com/");
		p.put("auth_method", "simple");
		p.put("usernameTemplate", "");
		// Without a ?, lookupUser appends =<escaped username>, e.g. sAMAccountName=jdoe; with a ?,
		// the ? is replaced by the escaped username.
		p.put("searchFilter", "sAMAccountName");
		p.put("homeDirectory", "homeDirectory");
		// Permission string granted on the single home folder that loadUser maps into the VFS.
		p.put("privs", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		p.put("UserHome", "");
		// Lifetime of userCache entries; 20 minutes is 1000*60*20 = 1,200,000 ms in loadUser's
		// expiry check.
		p.put("cache_minutes", "20");
		p.put("useLocalDirectory", "false");
		p.put("createFolder", "true");
		p.put("appendUsername", "true");
		p.put("createHomeDirectory", "false");
		p.put("authenticationOnly", "false");
		p.put("overwrite_vfs", "true");
		// All or blank applies this config to every listener; any other value must equal the
		// user_info listen_ip_port for run to attempt a login.
		p.put("server_item", "All");
		
		p.put("version", version);
		
		return p;
	}
	/**
	 * Replaces the active settings with the given object itself and pushes it into the preferences
	 * panel when one exists.
	 */
	public void setSettings(Properties p)
	throws Exception{
		settings = p;
		
		if (g != null){
			g.setSettings(settings);
		}
	}
	/**
	 * When a preferences panel exists, whatever g.getSettings returns replaces the stored settings
	 * first; version is always overwritten with this instance's value.
	 */
	public Properties getSettings(){
		if (g != null){
			settings = g.getSettings();
		}

		settings.put("version", version);
		return settings;
	}
	/**
	 * Creates the panel on first use and reuses it afterwards, re-linking it to this instance and
	 * the current settings each time.
	 */
	public JPanel getPrefsPanel(){
		if (g==null){
			g = new GUI();
		}
		g.setParent(this);
		g.setSettings(settings);
		return g;
	}
	/**
	 * Only a login action, with ldap_logged_in not yet true and a matching server_item, reaches
	 * loadUser; always returns null and reports success through info instead. The enabled key must
	 * be present in settings.
	 */
	public Object run(Properties info){
		if (!settings.getProperty("enabled").equalsIgnoreCase("true")){
			return null; 
		}
		
		if (info.getProperty("action", "").equals("login")){
			// loadUser sets ldap_logged_in to true after a successful VFS build, so another config
			// run on the same info skips the user.
			if (info.getProperty("ldap_logged_in", "false").equals("false")){
				Properties user_info = (Properties)info.get("user_info");
				if (user_info == null){
					user_info = new Properties();
				}
				// With server_item set to a listener id, only user_info whose listen_ip_port
				// equals the trimmed setting proceeds; a missing user_info becomes an empty
				// Properties and so only passes for All or blank.
				if (info.getProperty("action", "").equals("login") && (get("server_item").trim().equalsIgnoreCase("All") || get("server_item").trim().length()==0 || user_info.getProperty("listen_ip_port","").equals(get("server_item").trim()))){
					loadUser(info);
				}
			}else{
				msg("Skipping this config as user already successful on another LDAP login config.");
			}
		}
		
		return null;
	}
	
	/**
	 * Tries an admin bind through checkLogin; the admin name is passed as both full path and short
	 * name, so checkLogin tries no fallback and any bind error becomes the dialog text.
	 */
	public void testSettings(){
		String error = "Success!";
		try{
			this.checkLogin(settings.getProperty("adminUsername"), settings.getProperty("adminUsername"), settings.getProperty("adminPassword"));
		}catch(Exception e){
			msg(e);
			error = e.toString();
		}
		JOptionPane.showMessageDialog(null, error, "Alert", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Runs lookupUser with the username from p and reports the DN found.
	 */
	public String testSearch(Properties p){
		Properties ldapUser = this.lookupUser(p.getProperty("username"));
		if (ldapUser==null){
			return "No match was found.  Check the username, or search field and try again.";
		}else{
			return ("Success!  Found:"+ldapUser.getProperty("fullUsernamePath"));
		}
	}
	
	/**
	 * Requires a non-blank ldap_roles, finds the user's DN and runs roleCheck on it; exceptions
	 * from roleCheck are logged and reported as a failure.
	 */
	public String testSearchRole(Properties p){
		if (get("ldap_roles").trim().equals("")){
			return "No roles have been specified.";
		}
		Properties ldapUser = this.lookupUser(p.getProperty("username"));
		if (ldapUser==null){
			return "No match was found.  Check the username, or search field and try again.\r\n(Role not verified since user could not be found.)";
		}else{
			boolean ok = false;
			try{
				ok = this.roleCheck(ldapUser.getProperty("fullUsernamePath"), get("ldap_roles"));
			}catch(Exception e){
				Common.debug(0, e);
			}
			if (ok){
				return ("Success!  Found "+ldapUser.getProperty("fullUsernamePath")+" in the specified roles.");
			}else{
				return ("Failure!  Found "+ldapUser.getProperty("fullUsernamePath")+" but they were not in the specified roles.");
			}
		}
	}
	
	/**
	 * Authenticates the username and password in info and, when roles allow, fills info's user
	 * Properties and VFS data; success is signalled only by setting info's action to success.
	 * Slashes and backslashes are stripped from the username first, so dom\jdoe becomes domjdoe.
	 */
	public void loadUser(Properties info){
		boolean found_user = false;
		boolean foundHomeDir = false;
		boolean loadedUser = false;
		
		Properties user = (Properties)info.get("user");
		String username = info.getProperty("username");
		String password = info.getProperty("password");
		username = username.replaceAll("/", "");
		username = username.replaceAll("\\\\", "");
		
		// Blank and anonymous names return at once without touching info.
		if (username.trim().equals("") || username.equalsIgnoreCase("anonymous")){
			return;
		}
		
		try{
			msg("Checking login information for user.");
			
			// The cache key joins username and password, so a different password misses the cache
			// and causes a fresh lookup.
			Properties ldapUser = (Properties)userCache.get(username+"/"+password);
			if (ldapUser != null){
				Properties cache = ldapUser;
				ldapUser = (Properties)cache.get("ldapUser");
				// An entry expires when now minus its stored time exceeds cache_minutes in ms;
				// e.g. with 20 minutes, an entry stored 1,300,000 ms ago exceeds 1,200,000 and is
				// dropped.
				if ((new Date().getTime() - Long.parseLong(cache.getProperty("time", "0")))>(1000l*60l*Integer.parseInt(get("cache_minutes")))){
					ldapUser = null;
					userCache.remove(username+"/"+password);
				}
			}
			
			// A blank password with no cache hit skips authentication entirely, so no bind is
			// tried with empty credentials.
			if (ldapUser != null || !password.trim().equals("")){
				msg("Looking up user's information...");
				if (ldapUser==null){
					ldapUser = this.lookupUser(username);
				}else{
					msg("Using cached ldap information.");
				}
				// Binds as the found DN, falling back to the bare username; the password goes
				// through c.encode_pass here and getEnvironment passes it to c.decode_pass before
				// binding.
				if (checkLogin(ldapUser.getProperty("fullUsernamePath"), username, c.encode_pass(password, "DES"))){
					msg("Credentials OK.");
					msg("got users information:"+ldapUser);
					// Roles are checked only after the bind succeeds; a blank ldap_roles passes.
					if (ldapUser != null && roleCheck(ldapUser.getProperty("fullUsernamePath"), get("ldap_roles"))){
						// copy over user prefs
						loadedUser = loadTemplateUser(user, info);
						
						// push LDAP data into the user.
						Enumeration keys = ldapUser.keys();
						// Every LDAP attribute is copied onto the user under an ldap_ prefix, e.g.
						// mail becomes ldap_mail; this runs after loadTemplateUser, so a template
						// key of the same name is overwritten.
						while (keys.hasMoreElements()){
							String key = keys.nextElement().toString();
							try{
								user.put("ldap_"+key, ldapUser.get(key).toString());
							}catch(Exception e){}
						}
						
						
						found_user = true;
						// username and userpass are set after the template copy, which itself
						// skips the username and password keys.
						user.put("username", username);
						user.put("userpass", password);
						// Load vfs
						String localPath = null;
						// With authenticationOnly true no VFS is built and localPath stays null,
						// so the result is not cached.
						if (get("authenticationOnly").equals("false")){
							// create vfs
							Vector VFSItems = new Vector();
							Properties permissions = new Properties();
							// Handed to the host as uVFS; it is joined directly onto a system
							// property, which therefore needs a trailing separator.
							String users_path = System.getProperty("crushftp.plugins")+"plugins/CrushLDAP_VFS/"+username;
							
							msg("Creating file system for user...");
							// Home directory order: the LDAP attribute named by homeDirectory,
							// then UserHome (blank: plugins/CrushLDAPUsers/ in the host's folder)
							// plus the username when useLocalDirectory is on. If
							// neither yields a path the user is not treated as found.
							localPath = ldapUser.getProperty(get("homeDirectory"));
							msg("Found HomeDir record of:"+localPath);
							// With createHomeDirectory true, a missing home path from LDAP is
							// created before the existence check below.
							if (localPath != null && !new File(localPath).exists() && get("createHomeDirectory").equals("true")){
								msg("Making HomeDir:"+localPath);
								new File(localPath).mkdirs();
							}
							if (localPath != null && new File(localPath).exists()){
								foundHomeDir = true;
							}else{
								msg("Homedir cannot be accessed, looking for local folder for user.");
								localPath = null;
								// When useLocalDirectory is false, localPath stays null and the
								// user is not treated as found.
								if (settings.getProperty("useLocalDirectory").equalsIgnoreCase("true")){
									localPath = settings.getProperty("UserHome", "");
									if (localPath.trim().equals("")){
										localPath = System.getProperty("crushftp.plugins")+"plugins/CrushLDAPUsers/";
									}
									// Example: UserHome /srv/ftp with appendUsername on gives
									// /srv/ftp/jdoe/.
									if (!localPath.endsWith("/")){
										localPath = localPath+"/";
									}
									if (settings.getProperty("appendUsername", "true").equals("true")){
										localPath = localPath+username+"/";
									}
									if (settings.getProperty("createFolder", "true").equals("true")){
										new File(localPath).mkdirs();
									}
									foundHomeDir = new File(localPath).exists();
									msg("Local folder exists:"+foundHomeDir);
									msg("Using local folder:"+localPath);
								}
							}
							if (localPath != null){
								// create one big home dir
								// The permission key is the folder name in upper case, e.g.
								// "/home/jdoe" gives "/JDOE/".
								permissions.put("/"+new File(localPath).getName().toUpperCase()+"/", get("privs"));
								
								
								// The VFS entry is one folder named after localPath's last
								// component, mounted at the root and pointing at localPath as a
								// file URL; /srv/ftp/jdoe/ gives the name jdoe.
								Properties dir_item = new Properties();
								dir_item.put("url", new File(localPath).toURI().toURL().toExternalForm());
								dir_item.put("type", "dir");
								Vector v = new Vector();
								v.addElement(dir_item);
								
								Properties p = new Properties();
								p.put("dir", "/");
								p.put("name", new File(localPath).getName());
								p.put("data", v);
								VFSItems.addElement(p);
								
								msg("Configuring VFS.");
								// These info keys are the hand-off to the host: VFS items,
								// permissions, the per-user VFS path, the template name and the
								// overwrite flag.
								info.put("VFSItems", VFSItems);
								info.put("permissions", permissions);
								info.put("uVFS", users_path);
								info.put("templateUser", get("usernameTemplate"));
								info.put("overwrite_vfs", get("overwrite_vfs"));
								info.put("ldap_logged_in", "true");
								
								if (get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists", "").equals("false")){
									info.put("ldap_logged_in", "false");									
								}
								user.put("root_dir", "/");
							}else{
								// Without any usable folder the user counts as not found, even
								// though the bind and role check passed.
								found_user = false;
							}
						}
						// authenticationOnly is reported back in info whether or not a VFS was
						// built.
						info.put("authenticationOnly", get("authenticationOnly"));
					
						// Only logins that produced a folder are cached; authentication-only
						// logins are looked up again each time.
						if (localPath != null){
							msg("User loaded.");
							Properties cache = new Properties();
							cache.put("time", ""+new Date().getTime());
							cache.put("ldapUser", ldapUser);
							userCache.put(username+"/"+password, cache);
						}
					}
				}
			}
			
		}catch(Exception e){
			// Any failure, including a failed bind or no directory match, is logged and leaves
			// action unchanged.
			this.msg(e);
		}
		msg("Success login:"+(found_user && (foundHomeDir || loadedUser || get("authenticationOnly").equals("true"))));
		msg("found_user:"+found_user);
		msg("foundHomeDir:"+foundHomeDir);
		msg("loadedUser:"+loadedUser);
		msg("authenticationOnly:"+get("authenticationOnly"));
		msg("authenticationOnlyExists:"+info.getProperty("authenticationOnlyExists", ""));
		
		// Success needs a found user plus a home folder, a loaded template, or authentication-only
		// mode with authenticationOnlyExists true in info. E.g. no template but a created home
		// folder: found_user and foundHomeDir are true, so action becomes success.
		if (found_user && (foundHomeDir || loadedUser || (get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists", "").equals("true")))){
			info.put("action", "success");
		}
	}
	
	public String testLogin(Properties p){
		try{
			// Binds once with the given username as both DN and short name; any failure comes back
			// as ERROR: plus the exception text.
			if (this.checkLogin(p.getProperty("username"), p.getProperty("username"), p.getProperty("password"))){
				return "Success.";
			}else{
				return "Failure.";
			}
		}catch(Exception e){
			Common.debug(0, e);
			return "ERROR:"+e.toString();
		}
	}
	
	/**
	 * Returns true after a successful bind; a failed bind throws. If the bind as fullUsername
	 * fails and the short username differs, a second bind with the short name is tried, and its
	 * exception propagates.
	 */
	public boolean checkLogin(String fullUsername, String username, String password)
	throws Exception{
		msg("CheckLogin...username:"+fullUsername);
		InitialDirContext ctx = null;
		try{
			ctx = this.getInitialDirContext(fullUsername, password);
			// The context only proves the credentials and is closed at once.
			ctx.close();
		}catch (Exception e){
			// When both names are equal a retry would repeat the same bind, so the first error is
			// rethrown.
			if (username.equals(fullUsername)){
				throw e;
			}
			ctx = this.getInitialDirContext(username, password);
			ctx.close();
		}
		return true;
	}
	
	/**
	 * Tries URLs from ldapURL in order starting at lastGoodLoc; each attempt sets lastGoodUrl
	 * before getEnvironment reads it. E.g. with URLs a,b and lastGoodLoc 0: a fails, lastGoodLoc
	 * becomes 1, b succeeds and stays the starting point for later calls.
	 */
	public InitialDirContext getInitialDirContext(String username, String password)
	throws Exception{
		InitialDirContext ctxGC = null;
		int max = get("ldapURL").split(",").length;
		msg("Found "+max+" urls.");
		// Covers a URL list that shrank since the last call.
		if (lastGoodLoc >= max){lastGoodLoc = 0;}
		while(lastGoodLoc < max){
			try{
				lastGoodUrl = (get("ldapURL").split(","))[lastGoodLoc];
				msg("Trying URL:"+lastGoodUrl);
				ctxGC = new InitialDirContext(getEnvironment(username, password));
				break;
			}catch(Exception e){
				// Failure on the last URL resets to the first and throws, so one call tries only
				// the URLs from lastGoodLoc to the end.
				if ((lastGoodLoc+1) >= max){
					lastGoodLoc = 0;
					Common.debug(1, e);
					// The thrown NamingException carries only the message; the original exception
					// is logged at debug level 1.
					throw new NamingException(e.getMessage());
				}
				lastGoodLoc++;
			}
		}
		if (lastGoodLoc > max){lastGoodLoc = 0;}
		return ctxGC;
	}
	
	// escapes the special characters of an LDAP search filter value (RFC 4515)
	private static String escapeFilterValue(String s){
		// Null passes through. Example: a*(b) becomes a\2a\28b\29, so the name matches literally
		// rather than as a wildcard or nested filter.
		if (s == null) return s;
		StringBuffer sb = new StringBuffer();
		for (int x=0; x<s.length(); x++){
			char ch = s.charAt(x);
			if (ch == '\\') sb.append("\\5c");
			else if (ch == '*') sb.append("\\2a");
			else if (ch == '(') sb.append("\\28");
			else if (ch == ')') sb.append("\\29");
			else if (ch == '\0') sb.append("\\00");
			else sb.append(ch);
		}
		return sb.toString();
	}
	
	/**
	 * Binds with the admin credentials, searches the subtree under searchBase and returns only the
	 * first match, holding its DN under fullUsernamePath plus its returned attributes; returns
	 * null on no match or any error.
	 */
	public Properties lookupUser(String username){
		Properties ldapUser = null;
		InitialDirContext ctxGC = null;
		
		try{
			SearchControls searchCtls = new SearchControls();
		    // homeDirectory is named explicitly alongside *, which stands for the user attributes.
		    String returnedAtts[]={get("homeDirectory"),"*"};
		    searchCtls.setReturningAttributes(returnedAtts);
		    searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		    
		    String searchFilter = get("searchFilter");
		    if (searchFilter.indexOf("?") >= 0){
		    	 // E.g. searchFilter (&(objectClass=user)(uid=?)) with username jdoe gives
		    	 // (&(objectClass=user)(uid=jdoe)); only the username is escaped, the template is
		    	 // used as written.
		    	 searchFilter = Common.replace_str(searchFilter, "?", escapeFilterValue(username));
		    }else{
		    	searchFilter = searchFilter + "=" + escapeFilterValue(username);
		    }
		    
		    msg("searchLocation:"+settings.getProperty("searchBase"));
		    msg("searchFilter:"+searchFilter);
		    
			ctxGC = this.getInitialDirContext(settings.getProperty("adminUsername"), settings.getProperty("adminPassword")); 
	        NamingEnumeration answer = ctxGC.search(settings.getProperty("searchBase"), searchFilter, searchCtls);
	        if (answer.hasMoreElements()){
	         	SearchResult sr = (SearchResult)answer.next();
	         	Attributes attrs = sr.getAttributes();
	         	ldapUser = new Properties();
	         	ldapUser.put("fullUsernamePath", sr.getNameInNamespace());
	         	
	         	if (attrs != null) {
	         		Enumeration attrIds = attrs.getIDs();
	         		while(attrIds.hasMoreElements()){
	         			String key = attrIds.nextElement().toString();
	         			// Multi-valued attributes become a Vector of strings; single values are
	         			// stored as returned.
	         			if (attrs.get(key).size() > 1){
	         				Vector v = new Vector();
	         				for (int x=0; x<attrs.get(key).size(); x++){
	         					v.addElement(attrs.get(key).get(x).toString());
	         				}
	         				ldapUser.put(key, v);
	         			}else{
	         				ldapUser.put(key, attrs.get(key).get());
	         			}
	         		}
	         	}
	        }
		}catch(Exception e){
			msg(e);
		}finally{
			try{
				if (ctxGC != null) ctxGC.close();
			}catch(Exception e){}
		}
		
		return ldapUser;
	}
	
	/**
	 * Returns true when ldap_roles is blank or one of its group DNs matches. First pass: an
	 * object-scope search at each group DN with the memberOf-setting filter, e.g. member=<user
	 * DN>. If none matched, a second pass searches at the user DN with memberOf=<group DN>. Naming
	 * errors are logged and yield false; other exceptions propagate after the context is closed.
	 */
	public boolean roleCheck(String username, String ldap_roles)
	throws Exception{
		boolean ok = false;
		InitialDirContext ctxGC = null;
		try{
			SearchControls searchCtls = new SearchControls();
		    String returnedAtts[]={get("homeDirectory"),"*"};
		    searchCtls.setReturningAttributes(returnedAtts);
		    searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
		    
			ctxGC = this.getInitialDirContext(settings.getProperty("adminUsername"), settings.getProperty("adminPassword"));
			String searchingFor = get("memberOf");
			if (searchingFor.indexOf("?") >= 0){
				searchingFor = Common.replace_str(searchingFor, "?", username);
			}else{
				searchingFor = get("memberOf") + "=" + username;
			}
			if (!ldap_roles.trim().equals("")){
				// Each line of ldap_roles is one group DN, used as read without trimming.
				BufferedReader br = new BufferedReader(new StringReader(ldap_roles));
				String groupLocation = "";
				while((groupLocation = br.readLine()) != null){
					msg("username:        "+username);
					msg("groupLocation:   "+groupLocation);
					msg("searchingFor:    "+searchingFor);
					NamingEnumeration answer = ctxGC.search(groupLocation, searchingFor, searchCtls);
					if (answer.hasMoreElements()){
						ok = true;
						break;
					}
				}
				if (!ok){
					msg("Failed to find user in group, trying reverse method by looking in user for memberships:        "+username);
					br = new BufferedReader(new StringReader(ldap_roles));
					groupLocation = "";
					while((groupLocation = br.readLine()) != null){
						msg("(R)username:        "+username);
						msg("(R)groupLocation:   "+groupLocation);
						msg("(R)searchingFor:    "+searchingFor);
						// This pass uses the fixed memberOf attribute, independent of the memberOf
						// setting used in the first pass.
						NamingEnumeration answer = ctxGC.search(username, "memberOf="+groupLocation, searchCtls);
						if (answer.hasMoreElements()){
							ok = true;
							break;
						}
					}
				}
			}else{
				ok = true;
			}
		}catch(NamingException e){
			msg(e);
		}finally{
			try{
				if (ctxGC != null) ctxGC.close();
			}catch(Exception e){}
		}
		msg("Group lookup success:"+ok);
		return ok;
	}
	
	/**
	 * Builds the environment for one bind: the LDAP context factory, SSL transport, the configured
	 * auth method, and the password argument passed through c.decode_pass. The provider URL is
	 * lastGoodUrl, or the whole ldapURL setting before any attempt has set it; referrals are
	 * followed.
	 */
	public Hashtable getEnvironment(String username, String password){
    	msg("username:   "+ username);
    	String urlToUse = (lastGoodUrl.equals("")?get("ldapURL"):lastGoodUrl).trim();
    	msg("url="+urlToUse);
 		Hashtable envGC = new Hashtable();
 		envGC.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
 		envGC.put(Context.SECURITY_AUTHENTICATION, settings.getProperty("auth_method"));
 		envGC.put(Context.SECURITY_PROTOCOL, "SSL");
 		envGC.put(Context.SECURITY_PRINCIPAL, username);
 		envGC.put(Context.SECURITY_CREDENTIALS, c.decode_pass(password));
 		envGC.put(Context.PROVIDER_URL, urlToUse);
 		envGC.put(Context.REFERRAL, "follow");
 		return envGC;
	}
    
    public boolean loadTemplateUser(Properties user, Properties info){
    	boolean loadedUser = false;
		try{
			Vector ips = new Vector();
			Properties ip_data = new Properties();
			ip_data.put("type", "A");
			ip_data.put("start_ip", "0.0.0.0");
			ip_data.put("stop_ip", "255.255.255.255");
			ips.addElement(ip_data);
			user.put("ip_restrictions", ips);
			user.put("root_dir", "/");
			user.put("dir_calc", "false");
			user.put("logins_ip_auto_kick", "false");
			user.put("max_login_time", "0");
			user.put("purge_partial_days", "0");
			user.put("purge_partial_delete", "false");
			user.put("purge_partial_move_to", "");
			user.put("purge_days", "0");
			user.put("purge_delete", "false");
			user.put("purge_move_to", "");
			user.put("ignore_max_logins", "true");
			user.put("speed_limit_upload", "0");
			user.put("speed_limit_download", "0");
			user.put("ratio", "0");
			user.put("account_expire", "");
			user.put("user_bytes_sent", "0");
			user.put("user_bytes_received", "0");
			user.put("ratio_field_permanent", "false");
			user.put("account_expire_delete", "false");
			user.put("max_download_amount", "0");
			user.put("min_download_speed", "0");
			user.put("welcome_message", "");
			user.put("day_of_week_allow", "1234567");
			user.put("macbinary_enabled", "false");
			user.put("macbinary_always_enabled", "false");
			user.put("macbinary_always_disabled", "true");
			user.put("partial_download", "true");
			user.put("default_owner_command", "");
			user.put("default_group_command", "");
			user.put("default_privs_command", "");
			user.put("webInterfaceTemplate", "");
			user.put("max_idle_time", "0");
			user.put("max_logins", "0");
			user.put("max_logins_ip", "0");
			user.put("site", "(SITE_EMAILPASSWORD)");
			user.put("partial_download", "true");
		}catch(Exception e){
			msg(e);
		}
    	
		
		// A blank usernameTemplate skips the template lookup and leaves loadedUser false.
		if (!settings.getProperty("usernameTemplate").equals("")){
	    	try{
	    		Properties server_item = (Properties)info.get("server_item");
	    		// Two listener ids are tried: ip_port from the server item, then its linkedServer;
	    		// when Common.V() returns 5 or more, linkedServer is used for both tries. A
	    		// missing server_item throws here and is logged.
	    		String listen_ip_port = server_item.getProperty("ip")+"_"+server_item.getProperty("port");
	    		String listen_ip_port2 = server_item.getProperty("linkedServer");
	    		if (Common.V()>=5)
	    			listen_ip_port = listen_ip_port2;
	    		msg("Searching for template user in server item:"+listen_ip_port);
	    		msg("Raw server_item:"+server_item);
	    		Properties p = null;
	    		try{
	    			p = UserTools.ut.getUser(listen_ip_port, settings.getProperty("usernameTemplate"), false, false);
	    		}catch(Exception e){
	    			Common.debug(2, e);
	    		}
	    		if (p == null){
	    			try{
	    				p = UserTools.ut.getUser(listen_ip_port2, settings.getProperty("usernameTemplate"), false, false);
	    			}catch(Exception e){
	    				Common.debug(2, e);
	    			}
	    		}
    			if (p != null){
    				Enumeration keys = p.keys();
    				msg("Setting usernameTemplate's settings:"+p.size());
    				while (keys.hasMoreElements()){
    					String key = keys.nextElement().toString();
    					if (!key.equalsIgnoreCase("username") && !key.equalsIgnoreCase("user_name") && !key.equalsIgnoreCase("password")){
    						try{
    							user.put(key, p.get(key));
    						}catch(Exception e){}
    					}
    				}
    				if (user.getProperty("max_logins", "0").equals("-1")){
    					user.put("max_logins", "0");
    				}
    				loadedUser = true;
    			}else{
    				msg("Template user not found.");
    			}
    			msg("Load template user complete.");
	    	}catch(Exception e){
				msg(e);
	    	}
		}
		
		user.put("virtualUser", "true");
		return loadedUser;
	}
		
	
	
    /**
     * Returns null for absent keys.
     */
    public String get(String key){
    	return settings.getProperty(key);
    }
    /**
     * Writes to the debug log only when debug is true, prefixed with PelnoNo:; debug must be
     * present in settings.
     */
    public void msg(String s){
    	if (settings.getProperty("debug").equals("true")){
    		Common.debug(0, "PelnoNo:"+s);
    	}
    }
    /**
     * Logs the exception itself under the same debug switch.
     */
    public void msg(Exception e){
    	if (settings.getProperty("debug").equals("true")){
    		Common.debug(0, e);
    	}
    }
	
}
