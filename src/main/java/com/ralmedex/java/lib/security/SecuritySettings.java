/*
 * Holds one identity, made of a secp256r1 ECDSA key pair and a random subject string, plus an
 * optional RSA key pair, and moves them to and from a SecurityStorage as Base64 text. The EC keys
 * come either from generateNewSettings, which keeps them only in memory until
 * saveSettingsToStorage writes the private key and subject, or from restoreSettingsFromStorage,
 * which reads them back and rebuilds the public key. The RSA private key is written to storage as
 * soon as it is generated and is restored on its own; its public half is derived only when first
 * requested.
 */
package com.ralmedex.java.lib.security;

import com.ralmedex.java.lib.connection.RsaKey;
import com.ralmedex.java.lib.exceptions.NoDataInStorageException;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.UUID;

import org.spongycastle.asn1.sec.SECNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.jce.spec.ECPrivateKeySpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.encoders.Base64;

public class SecuritySettings {

 private static final BouncyCastleProvider BOUNCY_CASTLE_PROVIDER = new BouncyCastleProvider();
 /**
  * Every getInstance call passes this provider instance explicitly, so the provider never has to
  * be registered with the JCA Security class.
  */
 private static BouncyCastleProvider bouncyCastleProvider = BOUNCY_CASTLE_PROVIDER;
 private PublicKey publicKey;
 private PrivateKey privateKey;
 private PrivateKey privateRsaKey;
 private SecurityStorage securityStorage;
 private PublicKey publicRsaKey;
 private String subject;
  
 public String getSubject() {
	return subject;
 }
 
 void changeSubject(String subject) {
	this.subject = subject;
 }
 
 public SecuritySettings(SecurityStorage securityStorage) {
  this.securityStorage = securityStorage;
 }

 /**
  * The in-memory keys and subject are cleared even when there is no storage, so afterwards each
  * getter returns null until the settings are generated or restored again.
  */
 void deleteStorageData() {
	 System.out.println("deleteStorageData");
  if (securityStorage != null) { 
   securityStorage.delete(SecurityKey.KEY.toString());
   securityStorage.delete(SecurityKey.RSA_KEY.toString());
   securityStorage.delete(SecurityKey.SUBJECT.toString());
  }
  subject = null;
  publicKey = null;
  privateRsaKey = null;
  publicRsaKey = null;
  privateKey = null;
 }

 /**
  * Signs with ECDSA over SHA-256 using the EC private key. Returns null when no key is loaded or
  * when signing throws.
  */
 byte[] getSignatureForBytes(byte[] data) {
  if (privateKey == null) {
   return null;
  }
  try {
   Signature signature = Signature.getInstance("SHA256WithECDSA", bouncyCastleProvider);
   signature.initSign(privateKey);
   signature.update(data);

   return signature.sign();
  } catch (Exception e) {
   e.printStackTrace();
   return null;
  }
 }

 /**
  * Both entries must exist. When both are missing, the message names SUBJECT, because the subject
  * is tested first. Key-decoding errors are rethrown as RuntimeException before the subject is
  * assigned, so a failed restore leaves the old subject in place.
  */
 void restoreSettingsFromStorage() {
  byte[] keyBytes = securityStorage.get(SecurityKey.KEY.toString());
  byte[] subjectBytes = securityStorage.get(SecurityKey.SUBJECT.toString());

  if (keyBytes == null || subjectBytes == null) {
   String message = (subjectBytes == null ? "SUBJECT" : "PRIVATE_KEY") + " NOT found in STORAGE";
   throw new NoDataInStorageException(message);
  }

  String keyString = new String(keyBytes);
  String subjectString = new String(subjectBytes);

  try {
   generatePublicAndPrivateKeysFromBase64(keyString);
  } catch (Exception e) {
   e.printStackTrace();
   throw new RuntimeException(e);
  }
  this.subject = subjectString;
 }

 /**
  * A missing or empty entry returns early and keeps the current privateRsaKey, while a value that
  * cannot be decoded sets it to null.
  */
 void restorePrivateRsaKeyFromStorage() {
  byte[] rsaKeyBytes = securityStorage.get(SecurityKey.RSA_KEY.toString());
  if (rsaKeyBytes == null || rsaKeyBytes.length <= 0) {
   return;
  }
  String keyString = new String(rsaKeyBytes);
  privateRsaKey = restoreRsaKeyFromBase64(keyString);
 }

 private static PrivateKey restoreRsaKeyFromBase64(String base64Key) {
  try {
   byte[] decoded = Base64.decode(base64Key);
   return KeyFactory.getInstance("RSA",
     bouncyCastleProvider).generatePrivate(new PKCS8EncodedKeySpec(decoded));
  } catch (Exception e) {
   e.printStackTrace();
  }
  return null;
 }

 /**
  * The stored value is the Base64 text of the PKCS#8 encoding written by saveSettingsToStorage.
  * The public key is not stored; it is recomputed as the curve generator G multiplied by the
  * private scalar d.
  */
 private void generatePublicAndPrivateKeysFromBase64(String base64Key) throws Exception {
  X9ECParameters ecParams = SECNamedCurves.getByName("secp256r1");
  ECDomainParameters params = new ECDomainParameters(ecParams.getCurve(), ecParams.getG(),
    ecParams.getN(), ecParams.getH(), ecParams.getSeed());
  byte[] decoded = Base64.decode(base64Key);
  KeyFactory factory = KeyFactory.getInstance("ECDSA", bouncyCastleProvider);
  privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(decoded));
  ECPrivateKeySpec privateSpec = factory.getKeySpec(privateKey, ECPrivateKeySpec.class);
  ECPoint publicPoint = params.getG().multiply(new BigInteger(privateSpec.getD().toByteArray()));
  publicKey = getPublicKey(publicPoint);
 }

 public void generateNewSettings() {
  generatePublicAndPrivateKey();
  generateSubject();
 }

 /**
  * The subject is checked before the private key. Only the subject and the EC private key are
  * written here; the RSA key is written separately, in generateNewPrivateRsaKey.
  */
 void saveSettingsToStorage() throws NullPointerException {
  String message = null;

  if (subject == null) {
   message = "SUBJECT is NULL";
  } else if (privateKey == null) {
   message = "PRIVATE_KEY is NULL";
  }

  if (message != null) {
   throw new NullPointerException(message);
  }

  securityStorage.put(SecurityKey.SUBJECT.toString(), subject.getBytes());
  securityStorage.put(SecurityKey.KEY.toString(), Base64.toBase64String(privateKey.getEncoded())
    .getBytes());
 }

 public PublicKey getPublicKey() {
  return publicKey;
 }

 protected PrivateKey getPrivateKey() {
  return privateKey;
 }

 PrivateKey getPrivateRsaKey() {
  return privateRsaKey;
 }

 /**
  * Wraps the point as a public key on the named curve secp256r1, which is the same curve used to
  * compute the point.
  */
 private static PublicKey getPublicKey(ECPoint publicPoint) throws NoSuchProviderException,
   NoSuchAlgorithmException, InvalidKeySpecException {
  KeyFactory factory = KeyFactory.getInstance("ECDSA", bouncyCastleProvider);
  ECNamedCurveParameterSpec namedCurveParameterSpec = ECNamedCurveTable
    .getParameterSpec("secp256r1");
  ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(publicPoint, namedCurveParameterSpec);

  return factory.generatePublic(pubKeySpec);
 }

 /**
  * The public half is cleared instead of taken from the key pair, so getPublicRsaKey derives it
  * again from the new private key. Exceptions are caught with no action, so the caller is not told
  * when this fails.
  */
 void generateNewPrivateRsaKey() {
  try {
   KeyPair keyPair = RsaKey.generateRsaKeyPair();
   privateRsaKey = keyPair.getPrivate();
   publicRsaKey = null;
   securityStorage.put(SecurityKey.RSA_KEY.toString(), Base64.toBase64String(privateRsaKey
     .getEncoded()).getBytes());
  } catch (Exception e) {}
 }

 /**
  * Rebuilds the public key from the modulus and public exponent. This needs a CRT-form private
  * key; any other type fails the cast and returns null.
  */
 private static PublicKey getPublicRsaKeyFromPrivate(PrivateKey privateKey) {
  try {
   KeyFactory rsaFactory = KeyFactory.getInstance("RSA", bouncyCastleProvider);
   RSAPrivateCrtKey pk = (RSAPrivateCrtKey) privateKey;
   RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(pk.getModulus(), pk.getPublicExponent());
   return rsaFactory.generatePublic(pubKeySpec);
  } catch (Exception e) {
   e.printStackTrace();
  }
  return null;
 }

 /**
  * The derived key is cached in publicRsaKey, and both generateNewPrivateRsaKey and
  * deleteStorageData reset that cache.
  */
 PublicKey getPublicRsaKey() {
  if (publicRsaKey == null && privateRsaKey != null) {
   publicRsaKey = getPublicRsaKeyFromPrivate(privateRsaKey);
  }
  return publicRsaKey;
 }

 /**
  * Each call replaces the subject with a new random UUID string.
  */
 private String generateSubject() {
  subject = UUID.randomUUID().toString();
  return subject;
 }

 /**
  * On any failure the stack trace is printed and both key fields keep their earlier values.
  */
 private void generatePublicAndPrivateKey() {
  try {
   X9ECParameters ecParams = SECNamedCurves.getByName("secp256r1");
   ECDomainParameters params = new ECDomainParameters(ecParams.getCurve(), ecParams.getG(),
     ecParams.getN(), ecParams.getH(), ecParams.getSeed());

   ECKeyGenerationParameters keyGenParams = new ECKeyGenerationParameters(params,
     new SecureRandom());

   ECKeyPairGenerator generator = new ECKeyPairGenerator();
   generator.init(keyGenParams);

   AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();
   ECPrivateKeyParameters privateKey = (ECPrivateKeyParameters) keyPair.getPrivate();

   ECPoint publicPoint = params.getG().multiply(new BigInteger(privateKey.getD().toByteArray()));
   publicKey = getPublicKey(publicPoint);
   this.privateKey = getPrivateKey(privateKey);
  } catch (Exception e) {
   e.printStackTrace();
  }
 }

 /**
  * The 1 passed to the BigInteger constructor reads the bytes as unsigned, so d stays positive
  * even when its leading byte has the high bit set.
  */
 private static PrivateKey getPrivateKey(ECPrivateKeyParameters privateKey)
   throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException {
  KeyFactory factory = KeyFactory.getInstance("ECDSA", bouncyCastleProvider);
  ECNamedCurveParameterSpec namedCurveParameterSpec = ECNamedCurveTable
    .getParameterSpec("secp256r1");
  ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(new BigInteger(1, privateKey.getD()
    .toByteArray()), namedCurveParameterSpec);
  return factory.generatePrivate(privateKeySpec);
 }
}
