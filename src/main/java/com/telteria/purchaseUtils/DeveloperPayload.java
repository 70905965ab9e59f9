/*
 * Creates and checks purchase payloads for a SKU and hardware key by passing both operations to
 * Proxy.
 */
package com.telteria.purchaseUtils;

import com.telteria.Proxy;

public class DeveloperPayload {

	public static String generatePayload(String sku, String hardwareKey) {
		return Proxy.getPayload(sku, hardwareKey);
	}

	public static boolean validatePayload(String payload, String sku, String hardwareKey) {
		return Proxy.validatePayload(payload, sku, hardwareKey);
	}


}
