/*
 * Encrypts strings, streams and byte arrays with AES-CTR or RSA-OAEP and adds an HMAC-SHA256 tag,
 * giving one output layout: a 32-byte tag, 16 random bytes, then the ciphertext. setKeys, or
 * generateKeys, which ends by calling it, must run before encryptBytes or decryptBytes, because it
 * fills the cipher and MAC key fields those methods read. For AES, both keys are derived from one
 * base64 master key. For RSA, the key pair is parsed from base64 and the MAC key is derived from
 * the public key. Failures go to Utility.setException and come back as null or fallback results
 * instead of exceptions.
 */
package com.example.am.utility;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public class Crypt{
    private final Context context;

    private final String algorithm;
    /**
     * algorithmFull is the Cipher transformation and is set only for "AES" or "RSA". algorithmHash
     * is the digest for both OAEP and MGF1, shared by encryption and decryption so the two specs
     * match.
     */
    private String algorithmFull, algorithmHash;

    private Object[] keys; //keys last passed to setKeys

    //symmettric encryption key, asymmetric private and public keys
    private Key privateKeyEncryption, publicKeyEncryption;

    //authentication keys
    private byte[] privateKeyMacAuth, publicKeyMacAuth;

    public Crypt(Context context, String algorithm){
        this.context = context;
        this.algorithm = algorithm;
        algorithmHash = "SHA-1";

        if(algorithm.equals("AES")){
            algorithmFull = "AES/CTR/NOPADDING";
        }
        else if(algorithm.equals("RSA")){
            algorithmFull = "RSA/ECB/OAEPPadding";
        }
    }

    //keys[0] base64 symmetric key (AES) or base64 PKCS#8 private key (RSA)
    //keys[1] base64 X.509 public key (RSA)
    public void setKeys(Object[] objectKeys){
        // The raw array is kept only so getKeys can return it unchanged.
        keys = objectKeys;
        String key0 = (String) objectKeys[0];

        if(algorithm.equals("AES")){
            // Each AES key is an HMAC-SHA256 of a fixed label keyed with the decoded master key,
            // so one stored secret gives two separate 32-byte keys. The next line uses the second
            // label to make the MAC key.
            byte[] encryptionKey = hashHmac("ENCRYPTION".getBytes(), Utility.base64Decode(key0, ""));

            privateKeyMacAuth = hashHmac("AUTHENTICATION".getBytes(), Utility.base64Decode(key0, ""));
            privateKeyEncryption = new SecretKeySpec(encryptionKey, algorithmFull);
        }
        else if(algorithm.equals("RSA")){
            try{
                String key1 = (String) objectKeys[1];
                // The RSA MAC key is derived from the decoded public key with the same label.
                // encryptBytes and decryptBytes therefore share one MAC key even though they use
                // different cipher keys.
                publicKeyMacAuth = hashHmac("AUTHENTICATION".getBytes(), Utility.base64Decode(key1, ""));
                Object[] objectPairKeys = makeRSAKeys(new Object[]{key0, key1});
                privateKeyEncryption = (Key) objectPairKeys[0];
                publicKeyEncryption = (Key) objectPairKeys[1];
            }
            catch(Exception e){
                Utility.setException(e);
            }
        }
    }

    public Object[] getKeys(){
        return keys;
    }

    public String encrypt(String message){
        byte[] bytes = encryptBytes(message.getBytes());
        String encodedData = Utility.base64Encode(bytes, "");
        return encodedData;
    }

    /**
     * Returns the input unchanged when decryption fails or the tags differ, so text that was never
     * encrypted comes back as it is.
     */
    public String decrypt(String message){
        String result = message;

        byte[] resultBytes = decryptBytes(Utility.base64Decode(message, ""), "check");
        if(resultBytes != null){
            result = new String(resultBytes);
        }

        return result;
    }

    public InputStream encryptFile(InputStream inputStream) throws Exception{
        InputStream result;

        byte[] bytes = Utility.toBytesInputStream(inputStream);
        byte[] encryptBytes = encryptBytes(bytes);
        result = new ByteArrayInputStream(encryptBytes);

        return result;
    }

    /**
     * Reads the whole stream into memory. Like decrypt, it falls back to the original bytes when
     * decryptBytes returns null.
     */
    public InputStream decryptFile(InputStream inputStream) throws Exception{
        InputStream result;

        byte[] bytes = Utility.toBytesInputStream(inputStream);
        byte[] decryptBytes = decryptBytes(bytes, "check");
        if(decryptBytes != null){
            bytes = decryptBytes;
        }

        result = new ByteArrayInputStream(bytes);

        return result;
    }

    public byte[] encryptBytes(byte[] message){
        byte[] result = null;
        byte[] hmac, encryptBytes;

        try{
            SecureRandom random = new SecureRandom();
            // For AES these 16 bytes are the CTR counter block. For RSA they are still written and
            // covered by the tag but never given to the cipher, so both layouts are parsed the
            // same way.
            byte[] iv = random.generateSeed(16);

            ByteArrayOutputStream authenticatedData = new ByteArrayOutputStream();
            authenticatedData.write(iv);

            Cipher cipher = this.getCipher();
            if(algorithm.equals("AES")){
                IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

                cipher.init(Cipher.ENCRYPT_MODE, privateKeyEncryption, ivParameterSpec);

                // CTR with no padding keeps the ciphertext the same length as the message: a
                // 5-byte message gives 5 ciphertext bytes and a full output of 32 + 16 + 5 = 53
                // bytes.
                encryptBytes = cipher.doFinal(message);
                authenticatedData.write(encryptBytes);

                // The tag covers iv followed by ciphertext, which are the same bytes decryptBytes
                // has left after it strips the tag.
                hmac = hashHmac(authenticatedData.toByteArray(), privateKeyMacAuth);
            }
            else{
                // With SHA-1 OAEP and a 2048-bit key, a 256-byte block holds at most 256 - 2*20 -
                // 2 = 214 message bytes. Longer input makes doFinal throw, and the method returns
                // null. decryptBytes must build the same spec.
                OAEPParameterSpec oaepParams = new OAEPParameterSpec(algorithmHash, "MGF1", new MGF1ParameterSpec(algorithmHash), PSource.PSpecified.DEFAULT);
                cipher.init(Cipher.ENCRYPT_MODE, publicKeyEncryption, oaepParams);
                encryptBytes = cipher.doFinal(message);

                authenticatedData.write(encryptBytes);
                hmac = hashHmac(authenticatedData.toByteArray(), publicKeyMacAuth);
            }

            //output layout: hmac | iv | ciphertext
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(hmac);
            byteArrayOutputStream.write(iv);
            byteArrayOutputStream.write(encryptBytes);

            result = byteArrayOutputStream.toByteArray();
        }
        catch(Exception e){
            Utility.setException(e);
        }

        return result;
    }

    public byte[] decryptBytes(byte[] message, String type){
        byte[] result = null;

        try{
            // The tag length is the HMAC-SHA256 output size, 32 bytes.
            int hmacLength = this.getDigestLength();
            // Null input, or input of 32 bytes or fewer, returns null. Input shorter than 48 bytes
            // makes the slice below throw; the exception is caught and the result is also null.
            if(message != null && message.length > hmacLength){
                byte[] checkHmac = Arrays.copyOfRange(message, 0, hmacLength);

                //eliminate hmac from message
                message = Arrays.copyOfRange(message, hmacLength, message.length);

                // Skips the 16 iv bytes. For RSA, this slice is the whole OAEP block.
                byte[] unauthenticatedCiphertext = Arrays.copyOfRange(message, 16, message.length);

                byte[] calHmac;

                if(algorithm.equals("AES")){
                    calHmac = hashHmac(message, privateKeyMacAuth);
                }
                else{
                    calHmac = hashHmac(message, publicKeyMacAuth);
                }

                //compare both hmacs hashed again with a random key
                SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
                String key = rand.toString();
                byte[] bits = key.getBytes();

                byte[] hmac1 = hashHmac(checkHmac, bits);
                byte[] hmac2 = hashHmac(calHmac, bits);

                // With type "check", decryption runs only when the tags match. With type "", it
                // runs without comparing them. Any other type leaves the result null.
                if(type.equals("") || (type.equals("check") && Arrays.equals(hmac1, hmac2))){
                    //message is now without hmac
                    byte[] iv = Arrays.copyOfRange(message, 0, 16);

                    Cipher cipher = this.getCipher();

                    if(algorithm.equals("AES")){
                        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                        cipher.init(Cipher.DECRYPT_MODE, privateKeyEncryption, ivParameterSpec);
                    }
                    else{
                        OAEPParameterSpec oaepParams = new OAEPParameterSpec(algorithmHash, "MGF1", new MGF1ParameterSpec(algorithmHash), PSource.PSpecified.DEFAULT);
                        cipher.init(Cipher.DECRYPT_MODE, privateKeyEncryption, oaepParams);
                    }

                    result = cipher.doFinal(unauthenticatedCiphertext);
                }
            }
        }
        catch(Exception e){
            Utility.setException(e);
        }

        return result;
    }
    
    private byte[] hashHmac(byte[] message, byte[] key){
        // Starts as an empty array, so a failed Mac lookup or init returns zero bytes instead of
        // null. A successful call returns 32 bytes.
        byte[] result = "".getBytes();

        try{
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            result = mac.doFinal(message);
        }
        catch(Exception e){
            Utility.setException(e);
        }

        return result;
    }

    //returns {key0, key1}: base64 AES key and "", or base64 PKCS#8 private key and base64 X.509 public key
    public Object[] generateKeys(){
        // Both strings stay empty when generation fails, and that pair is still passed to setKeys.
        String key0 = "", key1 = "";

        try{
            if(algorithm.equals("AES")){
                SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

                KeyGenerator keygen = KeyGenerator.getInstance(algorithm);
                // The 256-bit key is not used directly for encryption. setKeys uses it as HMAC key
                // material for the two derived keys.
                keygen.init(256, random);
                SecretKey key = keygen.generateKey();

                key0 = Utility.base64Encode(key.getEncoded(), "");
            }
            else if(algorithm.equals("RSA")){
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm);
                // A 2048-bit modulus gives the 256-byte OAEP blocks that encryptBytes produces.
                keyGen.initialize(2048);

                KeyPair kp = keyGen.genKeyPair();

                PrivateKey privateKey = kp.getPrivate();
                PublicKey publicKey = kp.getPublic();

                key0 = Utility.base64Encode(privateKey.getEncoded(), "");
                key1 = Utility.base64Encode(publicKey.getEncoded(), "");
            }
        }
        catch(Exception e){
            Utility.setException(e);
        }

        Object[] result = {key0, key1};
        // Calling setKeys here leaves the instance ready to encrypt and decrypt with the new keys.
        setKeys(result);
        return result;
    }

    public Object[] makeRSAKeys(Object[] objectKeys) throws Exception{
        String key0 = (String) objectKeys[0];
        String key1 = (String) objectKeys[1];

        PrivateKey privateKey = null;
        // An empty string leaves that slot null, so RSA encryption needs key1 and RSA decryption
        // needs key0.
        if(key0.equals("")==false){
            byte[] privateKeyBytes = Utility.base64Decode(key0, "");
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory kf = KeyFactory.getInstance(algorithm);
            privateKey = kf.generatePrivate(privateKeySpec);
        }

        PublicKey publicKey = null;
        if(key1.equals("")==false){
            byte[] publicKeyBytes = Utility.base64Decode(key1, "");
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory kf = KeyFactory.getInstance(algorithm);
            publicKey = kf.generatePublic(publicKeySpec);
        }

        return new Object[] {privateKey, publicKey};
    }

    private Cipher getCipher(){
        Cipher result = null;
        try{
            // Returns null when the transformation is unavailable; cipher.init in encryptBytes or
            // decryptBytes then throws, and those methods return null.
            result = Cipher.getInstance(algorithmFull);
        }
        catch(Exception e){
            Utility.setException(e);
        }
        return result;
    }

    public int getDigestLength() throws Exception{
        // Hashes any input only to read the fixed SHA-256 length of 32 bytes, which matches the
        // tag size encryptBytes writes.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] digests = digest.digest("".getBytes(StandardCharsets.UTF_8));
        int digestLength = digests.length;
        return digestLength;
    }

    public void printProviders(){
        // Logs each installed provider's name, then each of its properties as key and value,
        // through Utility.d.
        Provider[] providers = Security.getProviders();
        for(Provider provider : providers){
            Utility.d(provider.getName(), "Security providers");
            for(String key : provider.stringPropertyNames()){
                Utility.d("\t" + key + "\t" + provider.getProperty(key), "Security providers item");
            }
        }
    }
}
