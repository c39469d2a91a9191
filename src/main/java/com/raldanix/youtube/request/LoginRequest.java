/*
 * Builds a login URL with the URL-encoded username, the password encrypted with the server's RSA
 * public key as hex, and the session hash.
 */
package com.raldanix.youtube.request;

import com.raldanix.youtube.NetworkAccess;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class LoginRequest extends XMLRequest
{
	public LoginRequest(RequestListener listener, String pk, String exp)
	{
		super(listener);
		
		NetworkAccess na = NetworkAccess.sharedInstance();
		
		byte[] buf = na.getPassword().getBytes();
		
		try
		{
			Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
			
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			
			// The modulus and exponent arrive as hex strings.
			RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(new BigInteger(pk, 16), new BigInteger(exp, 16));
			
			PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);
			
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] cipherText = cipher.doFinal(buf);
			
			StringBuffer sb1 = new StringBuffer();
			sb1.append("/nas/login?username=");
			sb1.append(URLEncoder.encode(na.getUser(), "UTF-8").replace("+", "%20"));
			sb1.append("&password=");
			
			for (int i = 0; i < cipherText.length; i++)
			{
				// toHexString sign-extends negative bytes, so -1 gives "FFFFFFFF" and only the
				// last two characters are kept; 10 gives "A", which is padded to "0A".
				StringBuffer sb2 = new StringBuffer(Integer.toHexString(cipherText[i]).toUpperCase());
				
				if (sb2.length() == 1)
				{
					sb2.insert(0, '0');
				}
				
				sb1.append(sb2.substring(sb2.length() - 2));
			}
			
			sb1.append("&hash=");
			sb1.append(na.getHash());
			
			mURLString = sb1.toString();
		}
		catch (Exception e)
		{
			// On any failure, mURLString stays unset.
			e.printStackTrace();
		}
	}
}
