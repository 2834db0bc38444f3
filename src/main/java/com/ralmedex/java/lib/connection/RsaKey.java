/*
 * Generates 2048-bit RSA key pairs and moves them through Base64 text: X.509 for public keys and
 * PKCS#8 for private keys. It encrypts and decrypts with RSA-OAEP (SHA-256 digest and
 * MGF1-SHA-256), using an optional label. Key parsing, key generation and public-key derivation
 * ask for the provider registered under "SC". The static block that registers that provider runs
 * when the class is initialised, so it comes before any of these lookups. Most public wrappers
 * catch every exception, print it, and return null, so callers must check for null.
 */
package com.ralmedex.java.lib.connection;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;

import org.spongycastle.util.encoders.Base64;

public class RsaKey
{
    static { Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider()); }

    private static final int ITERATIONS = 1000;

    public static KeyPair generateRsaKeyPair() throws NoSuchProviderException, NoSuchAlgorithmException
    {
        String algorithm = "RSA";

        // Initialize the key generator and generate KeyPair
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, "SC");

        // With a 2048-bit modulus and OAEP over SHA-256, one encrypt call takes at most 256 - 2*32
        // - 2 = 190 plaintext bytes.
        kpg.initialize(2048); 
        KeyPair kp = kpg.generateKeyPair();

        return kp;
    }

    public static String getBase64StringFromKey(Key secretKey)
    {
        // Public keys encode as X.509 and private keys as PKCS#8, which are the formats
        // getPublicKeyFromBase64 and restoreRsaKeyFromBase64 parse back.
        byte[] encodedKey = secretKey.getEncoded();
        return Base64.toBase64String(encodedKey);
    }

    private static void generatePublicAndPrivateKeys()
    {
        try
        {
            String algorithm = "RSA";

            // Initialize the key generator and generate KeyPair
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, "SC");
            kpg.initialize(2048);
            KeyPair kp = kpg.generateKeyPair();
            PrivateKey privateKey = kp.getPrivate();
            PublicKey publicKey = kp.getPublic();
            
            System.out.println("Base64.toBase64String(privateKey.getEncoded())=" + Base64.toBase64String(privateKey.getEncoded()));
            System.out.println("Base64.toBase64String(publicKey.getEncoded())=" + Base64.toBase64String(publicKey.getEncoded()));
            
            // Round trip: the private key goes to Base64, is parsed back, and yields a derived
            // public key. The third printed line should match the second.
            PublicKey pub = getPublicKeyFromPrivate(Base64.toBase64String(privateKey.getEncoded()));
                
            System.out.println("Base64.toBase64String(publicKey.getEncoded())=" + Base64.toBase64String(pub.getEncoded()));
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private static void testCrypt(PublicKey publicKey, PrivateKey privateKey, String message) throws Exception
    {
        // Encrypt and decrypt must use the same label, or OAEP unpadding fails and decrypt throws.
        String labelEncrypt = "2345";
        System.out.println("Message: " + message);
        
        //public key encrypt
        byte[] encrypted = encrypt(publicKey, message, labelEncrypt);
        byte[] decrypted = decrypt(privateKey, encrypted, labelEncrypt);
        System.out.println("Base64 encrypt: " + Base64.toBase64String(encrypted));
        System.out.println("Message decrypt:" + new String(decrypted));
    }
    
    public static String encryptDataWithPublicKey(PublicKey publicKey, String data, String labelEncrypt)
    {
        String encryptedData = null;
        try
        {
            // An oversize message (over 190 bytes for a 2048-bit key) or a bad key makes encrypt
            // throw, and then this returns null.
            byte[] encrypted = encrypt(publicKey, data, labelEncrypt);
            encryptedData = Base64.toBase64String(encrypted);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return encryptedData;
    }
    
    public static PublicKey getPublicKeyFromBase64(String publicKeyBase64)
    {
        PublicKey pub = null;
        try
        {
            byte[] decoded = Base64.decode(publicKeyBase64);
            KeyFactory kf = KeyFactory.getInstance("RSA", "SC");

            // The decoded bytes must be a DER X.509 SubjectPublicKeyInfo. Malformed Base64 or key
            // bytes leave pub null.
            pub = kf.generatePublic(new X509EncodedKeySpec(decoded));
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return pub;
    }
    
    public static String encryptDataWithPublicKey(String publicKeyBase64, String data, String labelEncrypt)
    {
        String encryptedData = null;
        try
        {
            // Repeats the parsing in getPublicKeyFromBase64 inline, so any failure in parsing or
            // encryption gives one null result.
            byte[] decoded = Base64.decode(publicKeyBase64);
            KeyFactory kf = KeyFactory.getInstance("RSA", "SC");

            PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(decoded));

            byte[] encrypted = encrypt(pub, data, labelEncrypt);
            encryptedData = Base64.toBase64String(encrypted);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return encryptedData;
    }
    
    public static String getBase64PublicKeyFromPrivate(PrivateKey privateKey)
    {
        try
        {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA", "SC");

            // Only CRT-form private keys carry the public exponent. Any other PrivateKey type
            // throws ClassCastException here, which is caught, so the method returns null.
            RSAPrivateCrtKey privk = (RSAPrivateCrtKey) privateKey;
            RSAPublicKeySpec publicKeySpec = new java.security.spec.RSAPublicKeySpec(privk.getModulus(), privk.getPublicExponent());

            PublicKey pub = keyFactory.generatePublic(publicKeySpec);
            return Base64.toBase64String(pub.getEncoded());
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
    
    private static PublicKey getPublicKeyFromPrivate(String privateKeyBase64)
    {
        PublicKey pub = null;
        try
        {
            byte[] decoded = Base64.decode(privateKeyBase64);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA", "SC");

            // PKCS#8 RSA keys parsed by the provider come back in CRT form, which exposes both the
            // modulus and the public exponent.
            RSAPrivateCrtKey privk = (RSAPrivateCrtKey) keyFactory.generatePrivate(new PKCS8EncodedKeySpec(decoded));

            // Derive the public key from the modulus and public exponent of the private key
            RSAPublicKeySpec publicKeySpec = new java.security.spec.RSAPublicKeySpec(privk.getModulus(), privk.getPublicExponent());

            pub = keyFactory.generatePublic(publicKeySpec);
            
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return pub;
    }

    public static void main(String[] args)
    {
        generatePublicAndPrivateKeys();
    }

    public static byte[] encrypt(PublicKey pubKey, String message, String labelEncrypt)
            throws Exception
    {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");

        // A null label selects PSpecified.DEFAULT, the empty label. Any other string is turned
        // into bytes with the platform default charset.
        cipher.init(Cipher.ENCRYPT_MODE, pubKey, new OAEPParameterSpec("SHA-256",
                "MGF1", new MGF1ParameterSpec("SHA-256"), labelEncrypt != null ? new PSource.PSpecified(labelEncrypt.getBytes()) : PSource.PSpecified.DEFAULT));

        // getBytes uses the platform default charset. The text only survives the round trip if
        // decrypt runs under the same charset.
        return cipher.doFinal(message.getBytes());
    }  
    
    public static String decrypt(PrivateKey privateKey, String message)
    {
        String decryptedData = null;
        try
        {
            byte[] encrypted = Base64.decode(message);
            // Passes a null label, so this only opens ciphertexts that were encrypted with a null
            // label. Data encrypted under any named label fails here and returns null.
            decryptedData = new String(decrypt(privateKey, encrypted, null));
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return decryptedData;
    }

    public static byte[] decrypt(PrivateKey privateKey, byte[] enData, String labelEncrypt)
            throws Exception
    {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");

        // These OAEP parameters must be the same as the ones in encrypt, apart from the label,
        // which must match the label used to encrypt.
        cipher.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec("SHA-256",
                "MGF1", new MGF1ParameterSpec("SHA-256"), labelEncrypt != null ? new PSource.PSpecified(labelEncrypt.getBytes()) : PSource.PSpecified.DEFAULT));

        // doFinal throws when the padding check fails, for example with the wrong key or the wrong
        // label. Callers either let it propagate or catch it.
        return cipher.doFinal(enData);
    }
    
    public static SecretKey generateSecretKey(String publicKeyString)
    {
        SecretKey key = null;
        try
        {
            String algorithm = "PBEWithMD5AndDES";
            javax.crypto.SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
            // The key string is used as the PBE password. The spec sets no salt or iteration
            // count, so the same input always gives the same SecretKey.
            PBEKeySpec keySpec = new PBEKeySpec(publicKeyString.toCharArray());
            key = factory.generateSecret(keySpec);
            System.out.println("generate secret key length: " + key.getEncoded().length);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return key;
    }
    
    /**
     * Package-private counterpart of getPublicKeyFromBase64 for private keys. It expects Base64 of
     * PKCS#8 DER, for example the output of getBase64StringFromKey on a private key, and returns
     * null if decoding fails.
     */
    static PrivateKey restoreRsaKeyFromBase64(String keysBase64)
    {
        PrivateKey privKey = null;
        try
        {
            byte[] decoded = Base64.decode(keysBase64);
            KeyFactory kf = KeyFactory.getInstance("RSA", "SC");
            
            privKey = kf.generatePrivate(new PKCS8EncodedKeySpec(decoded));
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return privKey;
    }
}
