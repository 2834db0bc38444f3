/*
 * Wraps one SecuritySettings, and both objects share the same SecurityStorage. Callers check
 * isStorageContainsActivationData and then call either restoreSettingsFromStorage, or
 * generateNewSettings followed by saveSettings; the RSA key is handled the same way through its
 * own restore and generate methods. Most getters return null instead of failing when no settings
 * object exists. generateQRCodeForPayment combines a recipient key, a one-byte amount and a
 * time-based code derived from the EC public key.
 */
package com.ralmedex.java.lib.security;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

public abstract class BasicSecurity {
	private SecuritySettings securitySettings;
	private SecurityStorage securityStorage;

	public BasicSecurity(SecurityStorage securityStorage) {
		this.securityStorage = securityStorage;
		securitySettings = new SecuritySettings(this.securityStorage);
	}

	public void deleteSecuritySettings() {
		if (securitySettings != null) {
			securitySettings.deleteStorageData();
		}
	}

	/**
	 * The check requires both the KEY and SUBJECT entries, which are exactly the two that
	 * restoreSettingsFromStorage needs before it will run without throwing
	 * NoDataInStorageException.
	 */
	public boolean isStorageContainsActivationData() {
		byte[] key = securityStorage.get(SecurityKey.KEY.toString());
		byte[] subject = securityStorage.get(SecurityKey.SUBJECT.toString());

		return key != null && subject != null;
	}

	public boolean isStorageContainsPrivateRsaKey() {
		byte[] value = securityStorage.get(SecurityKey.RSA_KEY.toString());
		return value != null;
	}

	public void restoreSettingsFromStorage() {
		securitySettings.restoreSettingsFromStorage();
	}

	/**
	 * Deleting first also erases the stored RSA_KEY entry. The new EC keys and subject stay only
	 * in memory until saveSettings is called.
	 */
	public void generateNewSettings() {
		if (securitySettings != null) {
			securitySettings.deleteStorageData();
		}
		securitySettings.generateNewSettings();
	}

	public void restorePrivateRsaKeyFromStorage() {
		securitySettings.restorePrivateRsaKeyFromStorage();
	}

	public void generateNewPrivateRsaKey() {
		securitySettings.generateNewPrivateRsaKey();
	}

	/**
	 * Throws a NullPointerException, with a message naming the missing part, when the subject or
	 * the EC private key has not been generated or restored yet.
	 */
	public void saveSettings() throws NullPointerException {
		if (securitySettings == null) {
			throw new NullPointerException("securitySettings == null");
		}
		securitySettings.saveSettingsToStorage();
	}

	protected void changeSubject(String subject) {
		if (securitySettings != null) {
			securitySettings.changeSubject(subject);
		}
	}

	public byte[] getSignatureForBytes(byte[] data) {
		if (securitySettings == null) {
			return null;
		}
		return securitySettings.getSignatureForBytes(data);
	}

	public String getSubject() {
		if (securitySettings == null) {
			return null;
		}
		return securitySettings.getSubject();
	}

	public PrivateKey getPrivateRsaKey() {
		if (securitySettings == null) {
			return null;
		}
		return securitySettings.getPrivateRsaKey();
	}

	public PublicKey getPublicRsaKey() {
		if (securitySettings == null) {
			return null;
		}
		return securitySettings.getPublicRsaKey();
	}

	public PublicKey getAppPublicKey() {
		if (securitySettings == null) {
			return null;
		}
		return securitySettings.getPublicKey();
	}

	/**
	 * Zeroing the seconds and milliseconds makes every call within the same minute pass the same
	 * time to TotpUtil, so it yields the same 8-digit code. Returns null when no EC public key is
	 * loaded.
	 */
	private String getTotpString() {
		PublicKey publicKey = getAppPublicKey();
		if (publicKey == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return TotpUtil.generateCurrentNumber(publicKey, calendar.getTimeInMillis());
	}

	/**
	 * Only the low byte of the amount is kept, so 300 becomes 300 & 0xFF = 44, which is "2C". The
	 * result is toRsaKeyInHex + "2C" + the 8-digit code, with the code left off when no public key
	 * is loaded.
	 */
	public String generateQRCodeForPayment(String toRsaKeyInHex, int amount) {
		String amountInHex = BasicSecurity.toHex(amount);
		String totpString = getTotpString();
		totpString = totpString == null ? "" : totpString;
		return toRsaKeyInHex + amountInHex + totpString;
	}

	private static String toHex(String arg) {
		return String.format("%040X", new BigInteger(1, arg.getBytes()));
	}

	private static String toHex(int arg) {
		return String.format("%02X", (arg & 0xFF));
	}
}
