package lanrovik;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import junit.framework.TestCase;

/**
 * The key is read from the Base64 text of its PKCS#8 form and signs as DSA; other text is no key.
 */
public class JwDSAPrivateKeyTest extends TestCase {

	public void testParse() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		String text = Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded());

		Signature dsa = Signature.getInstance("DSA");
		dsa.initSign(new JwDSAPrivateKey(text));
		dsa.update("12345".getBytes());
		byte[] signature = dsa.sign();
		dsa.initVerify(pair.getPublic());
		dsa.update("12345".getBytes());
		assertTrue(dsa.verify(signature));

		try {
			new JwDSAPrivateKey("YOUR_DSA_PRIVATE_KEY");
			fail();
		} catch (InvalidKeyException expected) {
		}
	}
}
