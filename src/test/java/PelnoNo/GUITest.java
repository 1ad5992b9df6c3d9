/*
 * Checks that every setting survives a pass through the settings panel. Each boolean default is
 * flipped, and every other value except version gets a suffix. A control that only returned its
 * default would therefore fail the equality check.
 */
package PelnoNo;

import static org.junit.Assert.assertEquals;

import java.util.Enumeration;
import java.util.Properties;

import org.junit.Test;

public class GUITest {
	// The host's round trip: settings in, panel shown, settings saved back from the controls.
	@Test
	public void panelGivesEverySettingBack() throws Exception {
		Start start = new Start();
		Properties p = start.getDefaults();
		Enumeration keys = p.keys();
		while (keys.hasMoreElements()){
			String key = keys.nextElement().toString();
			String value = p.getProperty(key);
			if (value.equals("true") || value.equals("false")){
				p.put(key, ""+value.equals("false"));
			}else if (!key.equals("version")){
				p.put(key, value+"-changed");
			}
		}
		// Gives the text area a value that contains a newline.
		p.put("ldap_roles", "cn=a,dc=example,dc=com\ncn=b,dc=example,dc=com");
		Properties expected = (Properties)p.clone();
		start.setSettings(p);
		start.getPrefsPanel();
		assertEquals(expected, start.getSettings());
	}
}
