package org.galdevo.licensing;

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

// Creates DSA keys, signs and verifies licensing content.
public class Signer
{
    // Create a public/private key pair.
    public KeyPair createKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException
    {
        // Both the key generator and the random source ask for the SUN provider by name, so this
        // throws NoSuchProviderException on a runtime that lacks it.
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DSA", "SUN");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        // The result is a 1024-bit DSA key pair. signContent and verifyContent use SHA1withDSA
        // from the same provider with these keys.
        keyGen.initialize(1024, random);
        KeyPair pair = keyGen.generateKeyPair();
        return pair;
    }

    
    // Save a public key to a file.
    //  @param key - A public key.
    //  @param filename - Filename to write.
    //  @throws IOException if file cannot be found.

    public void savePublicKeyToFile(PublicKey key, String filename) throws IOException {
        // The file holds the hex text of the X.509 key encoding, which is the form
        // readPublicKeyFromFile expects.
        String hexenc = encodePublicKey(key);
        FileOutputStream os = new FileOutputStream(filename);
        os.write(hexenc.getBytes());
        os.close();
    }


    // Save a public key to a file.
    //  @param key - A public key.
    //  @param file - File to write.
    //  @throws IOException if file cannot be found.

    public void savePublicKeyToFile(PublicKey key, File file) throws IOException {
        String hexenc = encodePublicKey(key);
        FileOutputStream os = new FileOutputStream(file);
        os.write(hexenc.getBytes());
        os.close();
    }

    /**
     * A public key is stored as the hex of its X.509 encoding. readPublicKey reverses this, and
     * the two must stay in step.
     */
    private String encodePublicKey(PublicKey key) {
        X509EncodedKeySpec x509spec = new X509EncodedKeySpec(key.getEncoded());
        String hexenc = Encoder.hexEncode(x509spec.getEncoded());
        return hexenc;
    }
    

    // Save the private key to a file.
    //   @param key - A private key.
    //   @param filename - Filename to write.
    //   @throws IOException if file cannot be found.

    public void savePrivateKeyToFile(PrivateKey key, String filename) throws IOException {
        // The file holds the hex of the PKCS#8 encoding. Anyone holding it can make signatures
        // that verifyContent accepts under the matching public key.
        String hexenc = encodePrivateKey(key);
        FileOutputStream os = new FileOutputStream(filename);
        os.write(hexenc.getBytes());
        os.close();
    }


    // Save the private key to a file.
    //
    //   @param key - A private key.
    //   @param file - File to write.
    //   @throws IOException if file cannot be found.

    public void savePrivateKeyToFile(PrivateKey key, File file) throws IOException {
        String hexenc = encodePrivateKey(key);
        FileOutputStream os = new FileOutputStream(file);
        os.write(hexenc.getBytes());
        os.close();
    }


    /**
     * A private key is stored as the hex of its PKCS#8 encoding. readPrivateKey reverses this.
     */
    private String encodePrivateKey(PrivateKey key) {
        PKCS8EncodedKeySpec pkcs8spec = new PKCS8EncodedKeySpec(key.getEncoded());
        String hexenc = Encoder.hexEncode(pkcs8spec.getEncoded());
        return hexenc;
    }
    
    
    // Read the public key from a file.
    //   @param filename - Filename to read.
    //   @return A public key read from the file.
    //   @throws IOException              If file cannot be found.

    public PublicKey readPublicKeyFromFile(String filename) throws IOException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchProviderException
    {
        // The whole file is taken as one hex string, so it must hold exactly what
        // savePublicKeyToFile wrote.
        FileInputStream is = new FileInputStream(filename);
        byte[] filebytes = new byte[is.available()];
        is.read(filebytes);
        return readPublicKey(filebytes);
    }

    // Read the public key from a file.
    //   @param file - File to read.
    //   @return A public key read from the file.
    //   @throws IOException              If file cannot be found.

    public PublicKey readPublicKeyFromFile(File file)
            throws IOException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException
    {
        FileInputStream is = new FileInputStream(file);
        byte[] filebytes = new byte[is.available()];
        is.read(filebytes);
        return readPublicKey(filebytes);
    }

    
    
    /**
     * This takes the same hex text that a key file holds, so a key can be given inline instead of
     * read from a file.
     */
    public PublicKey readPublicKey(String pubKeyStr) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        X509EncodedKeySpec x509Spec = new X509EncodedKeySpec(Encoder.hexDecode(pubKeyStr));
        KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
        PublicKey pubKey = keyFactory.generatePublic(x509Spec);
        return pubKey;        
    }
    
    
    /**
     * The file bytes become a String in the default charset before hex decoding.
     */
    private PublicKey readPublicKey(byte[] filebytes) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        X509EncodedKeySpec x509Spec = new X509EncodedKeySpec(Encoder.hexDecode(new String(filebytes)));
        KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
        PublicKey pubKey = keyFactory.generatePublic(x509Spec);
        return pubKey;        
    }
    
    
    // Read the private key from a file.
    //
    //   @param filename - Filename to read.
    //   @return A private key read from the file.
    //   @throws IOException              If file cannot be found.

    public PrivateKey readPrivateKeyFromFile(String filename) throws IOException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchProviderException {
        // The whole file is taken as one hex string, so it must hold exactly what
        // savePrivateKeyToFile wrote.
        FileInputStream is = new FileInputStream(filename);
        byte[] filebytes = new byte[is.available()];
        is.read(filebytes);
        return readPrivateKey(filebytes);
    }

    // Read the private key from a file.
    //   @param file - File to read.
    //   @return A private key read from the file.
    //   @throws IOException              If file cannot be found.

    public PrivateKey readPrivateKeyFromFile(File file)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
        FileInputStream is = new FileInputStream(file);
        byte[] filebytes = new byte[is.available()];
        is.read(filebytes);
        return readPrivateKey(filebytes);
    }

    
    /**
     * The text must be the hex of a PKCS#8 DSA key, the form written by encodePrivateKey.
     */
    public PrivateKey readPrivateKey(String privKeyStr) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        PKCS8EncodedKeySpec pkcs8spec = new PKCS8EncodedKeySpec(Encoder.hexDecode(privKeyStr));
        KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
        PrivateKey privKey = keyFactory.generatePrivate(pkcs8spec);
        return privKey;
    }
    
    
    private PrivateKey readPrivateKey(byte[] filebytes) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        PKCS8EncodedKeySpec pkcs8spec = new PKCS8EncodedKeySpec(Encoder.hexDecode(new String(filebytes)));
        KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
        PrivateKey privKey = keyFactory.generatePrivate(pkcs8spec);
        return privKey;
    }
    
    
    // this method signs the 'content' bytes. 
    public String signContent(KeyPair pair, byte[] content) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, GeneralSecurityException {           
        // The algorithm and provider must match verifyContent, or good signatures will not verify.
        Signature dsa = Signature.getInstance("SHA1withDSA", "SUN");
        dsa.initSign(pair.getPrivate());

        // All of content is signed. The verifier must be given the identical bytes.
        dsa.update(content, 0, content.length);

        // call the Signature class's sign() method in order to 
        // generate the actual digital signature for this data
        byte[] signature = dsa.sign();
        // The signature is returned as hex text, the form verifyContent decodes.
        String encodedSignature = Encoder.hexEncode(signature);
        return encodedSignature;
    }
    
    
    // this method verifies that the signature string passed in is valid 
    // with respect to the data held in the content bytes.
    public boolean verifyContent(PublicKey key, byte[] content, String signature) throws NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException, SignatureException {
        // signature must be hex text from signContent. A mismatch returns false. Decoded bytes
        // that are not a well-formed DSA signature throw SignatureException instead.
        Signature sign = Signature.getInstance("SHA1withDSA", "SUN");
        sign.initVerify(key);
        sign.update(content);

        return sign.verify(Encoder.hexDecode(signature));
    }

    /**
     * Prints every installed provider, which helps check that SUN is present.
     */
    public void listSecurityProviders() {
        Provider[] providers = Security.getProviders();
        for (int ii=0; ii<providers.length; ii++) {
            System.out.println("Provider: " + providers[ii]);
        }
    }



    /**
     * Makes a fresh key pair and writes both files, overwriting any existing ones. It exits with
     * -1 on a wrong argument count or on any failure.
     */
    public static void main(String[] args) {
        if (args.length != 2) {
            System.out.println("Usage: <public-key filename> <private-key filename>");
            System.exit(-1);
        }
        
        String pubkey  = args[0];
        String privkey = args[1];
        
        try {
            Signer signer = new Signer();
            KeyPair kp = signer.createKeyPair();
            signer.savePublicKeyToFile(kp.getPublic(), pubkey);
            signer.savePrivateKeyToFile(kp.getPrivate(), privkey);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(-1);
        }
    }



}
