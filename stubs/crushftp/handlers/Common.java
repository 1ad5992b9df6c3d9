// Stand-in for the host server's Common class: only the members that PelnoNo.Start calls.
package crushftp.handlers;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Common {
	static final byte[] desKey = "PelnoNo1".getBytes();
	
	static Cipher des(int mode) throws Exception{
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(desKey, "DES"));
		return cipher;
	}
	
	public String encode_pass(String pass, String method){
		if (!method.equals("DES")){
			return pass;
		}
		try{
			return "DES:"+Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE).doFinal(pass.getBytes("UTF8")));
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	// Values without the "DES:" prefix are plain passwords and come back unchanged.
	public String decode_pass(String pass){
		if (!pass.startsWith("DES:")){
			return pass;
		}
		try{
			return new String(des(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(pass.substring(4))), "UTF8");
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	public static void debug(int level, Object o){
		if (o instanceof Throwable){
			((Throwable)o).printStackTrace(System.out);
		}else{
			System.out.println(o);
		}
	}
	
	public static String replace_str(String master, String search, String replace){
		return master.replace(search, replace);
	}
	
	// The host's major version.
	public static int V(){
		// This stub always returns 7, whereas the real server reports the major version it is
		// running.
		return 7;
	}
}
