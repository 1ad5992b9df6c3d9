// Stand-in for the host server's UserTools class: only the members that PelnoNo.Start calls.
package crushftp.handlers;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class UserTools {
	public static UserTools ut = new UserTools();
	
	// Reads users/<serverGroup>/<username>/user.properties under the host's folder; null when it is missing.
	public Properties getUser(String serverGroup, String username, boolean flag1, boolean flag2)
	throws Exception{
		File f = new File(System.getProperty("crushftp.plugins")+"users/"+serverGroup+"/"+username+"/user.properties");
		if (!f.exists()){
			return null;
		}
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(f);
		try{
			p.load(in);
		}finally{
			in.close();
		}
		return p;
	}
}
