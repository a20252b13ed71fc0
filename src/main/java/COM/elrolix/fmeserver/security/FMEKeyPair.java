/*
 * Builds an RSA key pair and a Blowfish key from a PEM-encoded, password-encrypted PKCS#8 private
 * key and a password string. The constructor registers the Bouncy Castle provider, decrypts the
 * key with the password and rebuilds the public key from the private key's modulus and public
 * exponent. The Blowfish key is simply the password's UTF-8 bytes. Checked crypto and parse
 * failures are not thrown by the constructor. They are stored, and every getter rethrows them, so
 * callers see the error only when they ask for a key.
 */
package COM.elrolix.fmeserver.security;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.util.io.pem.PemObject;

class FMEKeyPair {
	/**
	 * UTF-8 bytes of the password, which also serve as the Blowfish key material.
	 */
	final byte[] msgByte;
	final String rsaPublicKey;
	final byte[] rsaPublicKeyBytes;
	
	private PublicKey rsaPub_;
	private PrivateKey rsaPriv_;
	private Key bfKey_;
	/**
	 * Set only by the constructor's catch. Once set, all three getters throw it and never return a
	 * key.
	 */
	private Exception exception_ = null;
	/**
	 * Static, so the provider is created and added to Security only by the first instance built.
	 */
	private static Provider bcProvider_ = null;
	static final private byte[] toBytes(String text){
		return text.getBytes(StandardCharsets.UTF_8);
	}
	// Decrypts the PKCS#8 encrypted private key with msg as password and derives the public key from it
	FMEKeyPair(String rsaPublicKey, String rsaPrivateKey, final String msg ){
		this.rsaPublicKey = rsaPublicKey;
		this.rsaPublicKeyBytes = toBytes(rsaPublicKey);
		msgByte = toBytes(msg);
		if( bcProvider_ == null ){
			bcProvider_ = new BouncyCastleProvider();
			Security.addProvider(bcProvider_);
		}
		try (PEMParser parser = new PEMParser( new StringReader(rsaPrivateKey) )){
			// Reads only the first PEM block. Its content is the DER-encoded encrypted key info.
			PemObject pemO = parser.readPemObject();
			InputDecryptorProvider decProv = new JceOpenSSLPKCS8DecryptorProviderBuilder().build( msg.toCharArray() );
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			PKCS8EncryptedPrivateKeyInfo encInfo = new PKCS8EncryptedPrivateKeyInfo(pemO.getContent());
			PrivateKeyInfo decInfo = encInfo.decryptPrivateKeyInfo(decProv);
			// The cast requires the decrypted key to be an RSA key carrying CRT parameters.
			RSAPrivateCrtKey rsaPriv = (RSAPrivateCrtKey) converter.getPrivateKey( decInfo );

			rsaPriv_ = rsaPriv;
			
			KeyFactory fact = KeyFactory.getInstance("RSA");
			// The public key is derived from the private key, not parsed from rsaPublicKey, so the
			// two keys always form a matching pair.
			rsaPub_ = fact.generatePublic(new RSAPublicKeySpec(rsaPriv.getModulus(), rsaPriv.getPublicExponent()));
			
			// The key length follows the password length. For example, an 8-character ASCII
			// password gives 8 bytes, a 64-bit Blowfish key.
			bfKey_ = new SecretKeySpec( msgByte, "Blowfish");
		}catch(GeneralSecurityException|IOException|OperatorCreationException|PKCSException e){
			exception_ = e;
		}
	}
	/**
	 * Each getter either rethrows the stored constructor failure or returns the key built in the
	 * constructor.
	 */
	public PublicKey getRSAPublicKey() throws Exception{
		if(exception_ != null ) 
			throw exception_ ;
		else
			return rsaPub_;
	}
	public PrivateKey getRSAPrivateKey() throws Exception{
		if(exception_ != null ) 
			throw exception_ ;
		else
			return rsaPriv_;
	}
	public Key getBlowfishKey() throws Exception{
		if(exception_ != null ) 
			throw exception_ ;
		else
			return bfKey_;
	}
}
