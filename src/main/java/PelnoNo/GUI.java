/*
 * Builds a settings form with one labelled control per entry in keys, plus two test-credential
 * fields and four test buttons. setSettings and getSettings copy values between these controls and
 * a Properties object. Checkboxes are stored as the strings "true" and "false". A button press
 * goes through runTest, which first has the parent read the form, then calls one of the parent's
 * test methods and shows the text it returns. setParent must be called before any button is
 * pressed.
 */
package PelnoNo;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class GUI extends JPanel {
	// every key of Start.getDefaults() but version, in the order shown
	static final String[] keys = {"enabled", "debug", "ldapURL", "auth_method", "adminUsername", "adminPassword", "searchBase", "searchFilter", "defaultDomain", "ldap_roles", "memberOf", "homeDirectory", "createHomeDirectory", "useLocalDirectory", "UserHome", "createFolder", "appendUsername", "usernameTemplate", "privs", "cache_minutes", "authenticationOnly", "overwrite_vfs", "server_item"};
	/**
	 * Each name is wrapped in commas so that the constructor can search for ",name," and match
	 * whole names only. A key that is only a prefix of another key never matches by mistake.
	 */
	static final String checkboxKeys = ",enabled,debug,useLocalDirectory,createFolder,appendUsername,createHomeDirectory,authenticationOnly,overwrite_vfs,";
	
	Start parent = null;
	/**
	 * Maps each key to its control, not to the scroll pane around it. This lets setSettings and
	 * getSettings cast straight to JCheckBox or JTextComponent.
	 */
	Hashtable controls = new Hashtable();
	/**
	 * The test credentials are kept outside controls, so getSettings never returns them and they
	 * are never saved.
	 */
	JTextField testUsername = new JTextField(20);
	JPasswordField testPassword = new JPasswordField(20);
	
	public GUI(){
		super(new BorderLayout());
		JPanel form = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(2, 4, 2, 4);
		gc.anchor = GridBagConstraints.WEST;
		for (int x=0; x<keys.length; x++){
			JComponent field;
			if (checkboxKeys.indexOf(","+keys[x]+",") >= 0){
				field = new JCheckBox();
			}else if (keys[x].equals("adminPassword")){
				field = new JPasswordField(30);
			}else if (keys[x].equals("ldap_roles")){
				field = new JTextArea(4, 30);
			}else{
				field = new JTextField(30);
			}
			controls.put(keys[x], field);
			addRow(form, gc, x, keys[x]+":", field instanceof JTextArea ? new JScrollPane(field) : field);
		}
		addRow(form, gc, keys.length, "Test username:", testUsername);
		addRow(form, gc, keys.length+1, "Test password:", testPassword);
		
		JPanel buttons = new JPanel();
		String[] names = {"Test Settings", "Test Search", "Test Role", "Test Login"};
		for (int x=0; x<names.length; x++){
			JButton b = new JButton(names[x]);
			// A button's action command defaults to its text, so runTest compares against these
			// same labels. A label that matches none of them falls through to the login test.
			b.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					runTest(e.getActionCommand());
				}
			});
			buttons.add(b);
		}
		add(form, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}
	
	void addRow(JPanel form, GridBagConstraints gc, int row, String label, JComponent field){
		gc.gridy = row;
		gc.gridx = 0;
		form.add(new JLabel(label), gc);
		gc.gridx = 1;
		form.add(field, gc);
	}
	
	void runTest(String name){
		// reads the panel into the parent's settings, so the check runs on what is on screen
		parent.getSettings();
		if (name.equals("Test Settings")){
			parent.testSettings();
			return;
		}
		Properties p = new Properties();
		p.put("username", testUsername.getText());
		p.put("password", new String(testPassword.getPassword()));
		String result;
		if (name.equals("Test Search")){
			result = parent.testSearch(p);
		}else if (name.equals("Test Role")){
			result = parent.testSearchRole(p);
		}else{
			result = parent.testLogin(p);
		}
		JOptionPane.showMessageDialog(this, result);
	}
	
	public void setParent(Start parent){
		this.parent = parent;
	}
	
	/**
	 * A key that is missing from p clears its box or empties its field. Only the exact text "true"
	 * ticks a box, so "TRUE" or "yes" leave it unticked.
	 */
	public void setSettings(Properties p){
		for (int x=0; x<keys.length; x++){
			Object field = controls.get(keys[x]);
			if (field instanceof JCheckBox){
				((JCheckBox)field).setSelected(p.getProperty(keys[x], "").equals("true"));
			}else{
				((JTextComponent)field).setText(p.getProperty(keys[x], ""));
			}
		}
	}
	
	/**
	 * Returns a new Properties holding exactly the keys in keys, so version is not included. An
	 * empty field gives "" rather than no entry.
	 */
	public Properties getSettings(){
		Properties p = new Properties();
		for (int x=0; x<keys.length; x++){
			Object field = controls.get(keys[x]);
			if (field instanceof JCheckBox){
				p.put(keys[x], ""+((JCheckBox)field).isSelected());
			}else{
				p.put(keys[x], ((JTextComponent)field).getText());
			}
		}
		return p;
	}
}
