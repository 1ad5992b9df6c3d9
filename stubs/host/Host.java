// Example host: stands in for the file server that loads the plug-in, and does that server's part, no more.
// Usage: prefs [file] | login <username> <password> [file]   (file defaults to stubs/plugin.properties)
package host;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.JFrame;

import PelnoNo.Start;

public class Host {
	public static void main(String[] args) throws Exception {
		if (System.getProperty("crushftp.plugins") == null){
			System.setProperty("crushftp.plugins", "stubs/host/");
		}
		final String file = args.length > (args[0].equals("login") ? 3 : 1) ? args[args.length-1] : "stubs/plugin.properties";
		final Start plugin = new Start();
		Properties settings = plugin.getDefaults();
		FileInputStream in = new FileInputStream(file);
		settings.load(in);
		in.close();
		plugin.setSettings(settings);
		
		if (args[0].equals("prefs")){
			JFrame frame = new JFrame("PelnoNo settings");
			frame.getContentPane().add(plugin.getPrefsPanel());
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter(){
				public void windowClosed(WindowEvent e){
					try{
						FileOutputStream out = new FileOutputStream(file);
						plugin.getSettings().store(out, null);
						out.close();
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			});
			frame.pack();
			frame.setVisible(true);
		}else if (args[0].equals("login")){
			Properties info = loginInfo(args[1], args[2]);
			plugin.run(info);
			System.out.println("action="+info.getProperty("action"));
			System.out.println("VFSItems="+info.get("VFSItems"));
			System.out.println("permissions="+info.get("permissions"));
			System.out.println("user="+info.get("user"));
		}
	}
	
	// The info the server hands a plug-in at a login.
	public static Properties loginInfo(String username, String password){
		Properties user_info = new Properties();
		// These are fixed values here, whereas the real server fills in the listener the client
		// actually connected to.
		user_info.put("listen_ip_port", "127.0.0.1_2121");
		Properties server_item = new Properties();
		server_item.put("ip", "127.0.0.1");
		server_item.put("port", "2121");
		server_item.put("linkedServer", "MainUsers");
		Properties info = new Properties();
		info.put("action", "login");
		info.put("username", username);
		info.put("password", password);
		info.put("user", new Properties());
		info.put("user_info", user_info);
		info.put("server_item", server_item);
		return info;
	}
}
