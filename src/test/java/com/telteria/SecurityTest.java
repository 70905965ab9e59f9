/*
 * Signs a purchase JSON with a fresh RSA key using SHA1withRSA and checks that
 * Security.verifyPurchase accepts the exact data and signature pair. It must reject changed data,
 * a signature that is not Base64, an empty key and empty data.
 */
package com.telteria;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telteria.purchaseUtils.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void onlyTheSignedPurchaseDataVerifies() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String data = "{\"productId\":\"tst_premium_upgrade_item_1\",\"purchaseState\":0}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        // The public key is passed in its X.509-encoded byte form.
        byte[] key = keys.getPublic().getEncoded();

        assertTrue(Security.verifyPurchase(key, data, signature));
        // Replacing '0' with '1' changes the purchase state, so the signature no longer matches
        // the data.
        assertFalse(Security.verifyPurchase(key, data.replace('0', '1'), signature));
        assertFalse(Security.verifyPurchase(key, data, "not base64!"));
        // An empty key must give false and not an exception.
        assertFalse(Security.verifyPurchase(new byte[0], data, signature));
        assertFalse(Security.verifyPurchase(key, "", signature));
    }
}
