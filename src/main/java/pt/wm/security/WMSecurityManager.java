/*
 * Keeps one process-wide key and turns strings into Base64 text and back by XOR-ing their
 * characters with that key, repeating the key when the text is longer. setSecurityKey must be
 * called first; until then every encrypt and decrypt call returns null. An optional auth string is
 * XOR-ed with the key to derive a per-call key, so decrypting needs the same auth that was used to
 * encrypt. Encryption wraps the text in five random characters on each side before the XOR, and
 * decryption strips five characters from each end afterward.
 */
package pt.wm.security;

import android.util.Base64;

import java.util.Random;

public class WMSecurityManager{
	private String _securityKey;
	/**
	 * Created when the class loads; every static method goes through this one instance, so all
	 * callers share the same key.
	 */
	private static WMSecurityManager _instance = new WMSecurityManager();
	/**
	 * Alphabet built from chained appends; randomStringWithLength draws padding characters from
	 * it.
	 */
	private String _letters = new ObfuscatedString()
								      .a().b().c().d().e().f().g().h().i()
				 				      .j().k().l().m().n().o().p().q().r()
									  .s().t().u().v().w().x().y().z()
									  .A().B().C().D().E().F().G().H().I()
					 				  .J().K().L().M().N().O().P().Q().R()
									  .S().T().U().V().W().X().Y().Z()
									  ._0()._1()._2()._3()._4()._5()._6()._7()._8()._9()
									  .___()
									  .dot().dash().comma().semicolon().colon().quotation().plus().equals().paren_left().paren_right().asterisk().ampersand().caret().percent().pound().at().exclamation().back_slash().forward_slash().curly_left().curly_right().bracket_left().bracket_right().bar().less_than().greater_than().underscore()
									  .dolar()
									  .toString();
	
	private WMSecurityManager(){
		_securityKey = null;
	}
	
	public static void setSecurityKey(String key){
		_instance._securityKey = key;
	}
	
	public static String encryptString(String original){
		return encryptStringWithAuth(original, null);
	}
	
	public static String encryptStringWithAuth(String original, String auth){
		return _instance.internalEncryptStringWithAuth(original, auth);
	}
		
	public static String decryptString(String original){
		return decryptStringWithAuth(original, null);
	}
	
	public static String decryptStringWithAuth(String encrypted, String auth){
		return _instance.internalDecryptStringWithAuth(encrypted, auth);
	}
	
	
	private String internalEncryptStringWithAuth(String original, String auth){
		if(_securityKey == null)
			return null;
		
		String key = _securityKey;
		
		if(auth != null)
			key = KeyXOR(auth, key);
		
		// Example: "hi" becomes five random characters, then "hi", then five more, 12 characters
		// in all, before the XOR.
		original = randomStringWithLength(5) + original; 
		original += randomStringWithLength(5);
		
		return XOR(original, key);
	}
	
	private String internalDecryptStringWithAuth(String encrypted, String auth){	
		if(_securityKey == null)
			return null;
		
		String key = _securityKey;
		
		if(auth != null)
			key = KeyXOR(auth, key);
		
		String decrypted = DXOR(encrypted, key);
		
		try{
			// If the decoded text is shorter than ten characters, one substring call throws and
			// the catch keeps whatever decrypted held at that point; a null from DXOR makes the
			// first call throw and stays null.
			decrypted = decrypted.substring(5); 
			decrypted = decrypted.substring(0, decrypted.length() - 5);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return decrypted;
	}
	
	private String KeyXOR(String key1, String key2){
		if(key1 == null || key2 == null)
			return null;
		
		try{
			char[] cipher = key2.toCharArray();
			char[] plain = key1.toCharArray();
			
			int pLen = plain.length;
			int cLen = cipher.length;
			char[] crypt = new char[pLen];
			
			//For each character of the string
			for (int i = 0; i < pLen; i++) {	
				// i % cLen repeats the key along the text; an empty key gives cLen zero, the
				// modulo throws, and the catch returns null.
				crypt[i] = (char)(plain[i] ^ cipher[i % cLen]);
			}
			
			String cryptInString = new String(crypt);	
			
			return cryptInString;
		} catch(Exception e) {
			return null;
		}
	}
	
	private String XOR(String str1, String str2){
		if(str1 == null || str2 == null)
			return null;
		
		try{
			char[] cipher = str2.toCharArray();
			char[] plain = str1.toCharArray();
			
			int pLen = plain.length;
			int cLen = cipher.length;
			char[] crypt = new char[pLen];
			
			//For each character of the string
			for (int i = 0; i < pLen; i++) {	
				crypt[i] = (char)(plain[i] ^ cipher[i % cLen]);
			}
			
			String cryptInString = new String(crypt);	
			String cryptBase64 = Base64.encodeToString(cryptInString.getBytes(), Base64.DEFAULT);
		
			return cryptBase64;
		} catch(Exception e) {
			return null; 
		}
	}
	
	private String DXOR(String str1, String str2){
		if(str1 == null || str2 == null)
			return null;
		
		try{
			// Decodes the Base64 first, then applies the same XOR as XOR(), since XOR-ing twice
			// with the same key restores each character.
			String str1Decoded = new String(Base64.decode(str1.getBytes(), Base64.DEFAULT),"UTF-8");
			
			char[] cipher = str2.toCharArray();
			char[] plain = str1Decoded.toCharArray();
			
			int pLen = plain.length;
			int cLen = cipher.length;
			char[] crypt = new char[pLen];
			
			//For each character of the string
			for (int i = 0; i < pLen; i++) {	
				crypt[i] = (char)(plain[i] ^ cipher[i % cLen]);
			}
			
			String cryptInString = new String(crypt);	

			return cryptInString;

		} catch(Exception e) {
			return null;
		}
	}
	
	private String randomStringWithLength(int length){
		Random r = new Random(System.currentTimeMillis());
		String ret = "";
		
		int num;
		for(int i = 0; i < length; i++){
			// Each of the length characters is drawn uniformly from _letters.
			num = r.nextInt(_letters.length());
			ret += _letters.charAt(num);
		}
		
		return ret;
	}
}
