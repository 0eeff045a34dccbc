package lanrovik;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * A DSA private key given as text: the Base64 form of its PKCS#8 encoding (line breaks
 * allowed).
 */
public class JwDSAPrivateKey implements DSAPrivateKey {

	private static final long serialVersionUID = 1L;

	private final DSAPrivateKey _key;

	/**
	 * Parses the key.
	 *
	 * @param encodedKey the Base64 form of the key's PKCS#8 encoding
	 * @throws InvalidKeyException if the text is no DSA private key
	 */
	public JwDSAPrivateKey(String encodedKey) throws InvalidKeyException {
		try {
			byte[] der = Base64.getMimeDecoder().decode(encodedKey);
			_key = (DSAPrivateKey) KeyFactory.getInstance("DSA").generatePrivate(
					new PKCS8EncodedKeySpec(der));
		} catch (GeneralSecurityException e) {
			throw new InvalidKeyException("No DSA private key: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new InvalidKeyException("No DSA private key: " + e.getMessage());
		}
	}

	/**
	 * Returns the private value x.
	 */
	public BigInteger getX() {
		return _key.getX();
	}

	/**
	 * Returns the parameters p, q and g.
	 */
	public DSAParams getParams() {
		return _key.getParams();
	}

	/**
	 * Returns "DSA".
	 */
	public String getAlgorithm() {
		return _key.getAlgorithm();
	}

	/**
	 * Returns "PKCS#8".
	 */
	public String getFormat() {
		return _key.getFormat();
	}

	/**
	 * Returns the PKCS#8 encoding.
	 */
	public byte[] getEncoded() {
		return _key.getEncoded();
	}
}
