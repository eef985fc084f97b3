/*
 * Creates, stores, loads and uses 1024-bit DSA keys from the SUN provider, and signs or verifies
 * byte content with SHA1withDSA. Keys are kept on disk as hex text, public keys in their X.509
 * encoding and private keys in PKCS#8. They pass through Encoder.hexEncode on the way out and
 * Encoder.hexDecode on the way in, so a file written by a save method is read back by the matching
 * read method. Signatures are also returned and accepted as hex strings. main generates a pair and
 * writes both key files.
 */
package org.galdevo.licensetool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.galdevo.utils.Encoder;

public class Signer {
    /**
     * Generate DSA KeyPair (1024 bit)
     *
     * @return the generated key pair
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public KeyPair createKeyPair()
    throws NoSuchAlgorithmException, NoSuchProviderException {
        // The generator and the random source are both tied to the SUN provider, so this throws
        // NoSuchProviderException on a runtime without it.
        KeyPairGenerator keyGen
            = KeyPairGenerator.getInstance("DSA", "SUN");
        SecureRandom random
            = SecureRandom.getInstance("SHA1PRNG", "SUN");
        // The key size is fixed at 1024 bits, and the SecureRandom passed here is the source of
        // randomness the generator uses.
        keyGen.initialize(1024, random);
        KeyPair pair = keyGen.generateKeyPair();
        return pair;
    }

    public void savePublicKeyToFile(PublicKey key, String filename)
    throws IOException {
        // The file holds only hex characters, written with the platform default charset, which
        // gives one byte per character for this ASCII text.
        String hexenc = encodePublicKey(key);
        FileOutputStream os = new FileOutputStream(filename);
        os.write(hexenc.getBytes());
        os.close();
    }

    public void savePublicKeyToFile(PublicKey key, File file)
    throws IOException {
        String hexenc = encodePublicKey(key);
        FileOutputStream os = new FileOutputStream(file);
        os.write(hexenc.getBytes());
        os.close();
    }

    /**
     * For a public key, getEncoded already yields the X.509 bytes; the spec wraps them and its own
     * getEncoded returns the same encoding.
     */
    private String encodePublicKey(PublicKey key) {
        X509EncodedKeySpec x509spec
            = new X509EncodedKeySpec(key.getEncoded());
        String hexenc = Encoder.hexEncode(x509spec.getEncoded());
        return hexenc;
    }

    public void savePrivateKeyToFile(PrivateKey key, String filename)
    throws IOException {
        String hexenc = encodePrivateKey(key);
        FileOutputStream os = new FileOutputStream(filename);
        os.write(hexenc.getBytes());
        os.close();
    }

    public void savePrivateKeyToFile(PrivateKey key, File file)
    throws IOException {
        String hexenc = encodePrivateKey(key);
        FileOutputStream os = new FileOutputStream(file);
        os.write(hexenc.getBytes());
        os.close();
    }

    /**
     * Follows the same pattern as encodePublicKey, but for the PKCS#8 form that getEncoded gives
     * for a private key.
     */
    private String encodePrivateKey(PrivateKey key) {
        PKCS8EncodedKeySpec pkcs8spec
            = new PKCS8EncodedKeySpec(key.getEncoded());
        String hexenc = Encoder.hexEncode(pkcs8spec.getEncoded());
        return hexenc;
    }

    public PublicKey readPublicKeyFromFile(String filename)
    throws IOException, NoSuchAlgorithmException, InvalidKeySpecException,
           NoSuchProviderException {
        FileInputStream is
            = new FileInputStream(filename);
        // The whole file content, taken as hex text, goes to the byte-array decoder below.
        byte filebytes[] = new byte[is.available()];
        is.read(filebytes);
	return readPublicKey(filebytes);

    }

    public PublicKey readPublicKeyFromFile(File file)
    throws IOException, NoSuchAlgorithmException, NoSuchProviderException,
	   InvalidKeySpecException {
        FileInputStream is = new FileInputStream(file);
        byte filebytes[] = new byte[is.available()];
        is.read(filebytes);
	return readPublicKey(filebytes);
    }

    /**
     * Takes the hex text directly, e.g. the content of a saved public key file, and rebuilds the
     * key with a DSA KeyFactory; if the decoded bytes are not a valid X.509 DSA key,
     * generatePublic throws InvalidKeySpecException.
     */
    public PublicKey readPublicKey(String pubKeyStr)
    throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {

        X509EncodedKeySpec x509Spec
            = new X509EncodedKeySpec(Encoder.hexDecode(pubKeyStr));
        KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
        PublicKey pubKey = keyFactory.generatePublic(x509Spec);
        return pubKey;

    }

    /**
     * Works like readPublicKey(String), but first turns the file bytes into a String with the
     * default charset.
     */
    private PublicKey readPublicKey(byte[] filebytes)
    throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {

        X509EncodedKeySpec x509Spec
            = new X509EncodedKeySpec(Encoder.hexDecode(new String(filebytes)));
        KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
        PublicKey pubKey = keyFactory.generatePublic(x509Spec);
        return pubKey;

    }

    public PrivateKey readPrivateKeyFromFile(String filename)
    throws IOException, NoSuchAlgorithmException, InvalidKeySpecException,
           NoSuchProviderException {
        FileInputStream is = new FileInputStream(filename);
        byte filebytes[] = new byte[is.available()];
        is.read(filebytes);
	return readPrivateKey(filebytes);
    }

    public PrivateKey readPrivateKeyFromFile(File file)
    throws IOException, NoSuchAlgorithmException, InvalidKeySpecException,
           NoSuchProviderException {
        FileInputStream is = new FileInputStream(file);
        byte filebytes[] = new byte[is.available()];
        is.read(filebytes);
	return readPrivateKey(filebytes);
    }

    /**
     * Reverses encodePrivateKey: the hex text becomes PKCS#8 bytes, then a DSA PrivateKey.
     */
    public PrivateKey readPrivateKey(String privKeyStr)
    throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {

        PKCS8EncodedKeySpec pkcs8spec
            = new PKCS8EncodedKeySpec(Encoder.hexDecode(privKeyStr));
        KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
        PrivateKey privKey = keyFactory.generatePrivate(pkcs8spec);
 	return privKey;
    }

    private PrivateKey readPrivateKey(byte[] filebytes)
    throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {

        PKCS8EncodedKeySpec pkcs8spec
	    = new PKCS8EncodedKeySpec(Encoder.hexDecode(new String(filebytes)));
        KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
        PrivateKey privKey = keyFactory.generatePrivate(pkcs8spec);
 	return privKey;
    }

    /**
     * Sign content with private key from supplied KeyPair.
     * Signature is hex-encoded.
     * @param pair KeyPair that contains the private key to use
     * @param content The bytes to sign
     * @return Returns the signature, hex-encoded
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public String signContent(KeyPair pair, byte[] content)
    throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, GeneralSecurityException {
        // This must use the same algorithm and provider as verifyContent, or signatures made here
        // will not verify there.
        Signature dsa = Signature.getInstance("SHA1withDSA", "SUN");
        dsa.initSign(pair.getPrivate());
        // The whole array is signed from offset 0, and only the private half of the pair is used.
        dsa.update(content, 0, content.length);
        byte[] signature = dsa.sign();
        // The raw DSA signature bytes become hex text, which verifyContent decodes back before
        // checking.
        String encodedSignature = Encoder.hexEncode(signature);
        return encodedSignature;
    }

    /**
     * Verify that a signature is valid for the supplied content and the
     * supplied public key.
     * @param key Public key to verify with
     * @param content Content to verify
     * @param signature Hex-encoded signature to verify
     * @return True if signature verifies correctly on content under supplied public key
     *
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public boolean verifyContent(PublicKey key, byte[] content, String signature)
    throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException,
           SignatureException {

	Signature sign = Signature.getInstance("SHA1withDSA", "SUN");
	sign.initVerify(key);
	sign.update(content);
	// A well-formed signature that does not match returns false, while a signature that cannot be
	// parsed may throw SignatureException instead.
	return sign.verify(Encoder.hexDecode(signature));

    }

    /**
     * Prints every installed security provider in preference order, which shows whether the SUN
     * provider this class requires is present.
     */
    public void listSecurityProviders() {
        Provider[] providers = Security.getProviders();
        for (int ii = 0; ii < providers.length; ii++) {
            System.out.println("Provider: " + providers[ii]);
        }
    }

    public static void main(String[] args) {

	// Exactly two arguments are required: the output path for the public key, then the one for the
	// private key.
	if (args.length != 2) {
		System.out.println(
			"Usage: <public-key filename> <private-key filename>");
		System.exit(-1);
	}
	String pubkey  = args[0];
	String privkey = args[1];

	try {
	    Signer signer = new Signer();
	    // Each run makes a fresh pair and overwrites both files, so a public key file only works
	    // with the private key file written in the same run.
	    KeyPair kp = signer.createKeyPair();
	    signer.savePublicKeyToFile(kp.getPublic(),  pubkey);
	    signer.savePrivateKeyToFile(kp.getPrivate(), privkey);
	}
	catch (Exception ex) {
	    // Any failure, including a missing provider or algorithm, prints the stack trace and exits
	    // with status -1.
	    ex.printStackTrace();
	    System.exit(-1);
	}

    }

}
