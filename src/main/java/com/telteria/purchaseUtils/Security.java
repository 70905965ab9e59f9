/*
 * Checks that a signed string matches its Base64 signature under an RSA public key supplied as
 * X.509-encoded bytes. verifyPurchase rejects empty inputs, builds the key with generatePublicKey,
 * then calls verify, which reports every checked failure as false instead of throwing.
 */
package com.telteria.purchaseUtils;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class Security {
	public static PublicKey generatePublicKey(byte[] encodedPublicKey) {
		try {
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedPublicKey));
			return publicKey;
		}

		catch (NoSuchAlgorithmException noSuchAlgorithmException) {
			throw new RuntimeException(noSuchAlgorithmException);
		}
		catch (InvalidKeySpecException invalidKeySpecException) {
			// Malformed key bytes become an unchecked IllegalArgumentException, which
			// verifyPurchase does not catch.
			throw new IllegalArgumentException(invalidKeySpecException);
		}
	}

	public static boolean verify(PublicKey publicKey, String signedData, String signature) {
		try {
			// verify data
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey);
			// getBytes without an argument encodes with the platform default charset.
			verifier.update(signedData.getBytes());
			if (!verifier.verify(Base64.decode(signature))) {
				return false;
			}
			return true;
		}

		catch (NoSuchAlgorithmException noSuchAlgorithmException) {
			return false;
		}

		catch (InvalidKeyException invalidKeyException) {
			return false;
		}

		catch (SignatureException signatureException) {
			return false;
		}

		catch (Base64DecoderException base64DecoderException) {
		}
		// A signature that cannot be Base64-decoded reaches this line and fails the check.
		return false;
	}

	public static boolean verifyPurchase(byte[] encodedPublicKey, String signedData, String signature) {
		// Empty data, an empty key or an empty signature fails without any cryptographic work.
		if ((TextUtils.isEmpty(signedData)) || (encodedPublicKey.length == 0) || (TextUtils.isEmpty(signature))) {
			return false;
		}
		return verify(generatePublicKey(encodedPublicKey), signedData, signature);
	}

}
