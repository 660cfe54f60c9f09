/*
 * Works out the carrier from the operator ID reported by AppManager. The package-private
 * constructor matches the ID's prefix to one of the CARRIER_ constants. It then publishes a
 * matching SMS centre number through the wireless.messaging.sms.smsc system property.
 */
package com.dorderio.midp;

import android.util.Log;

import org.briviro.core.AppManager;

public final class DeviceUtil {

	/**
	 * 未知
	 */
	public static final int CARRIER_UNKNOWN = 0;
	/**
	 * 移动
	 */
	public static final int CARRIER_CMCC = 1;
	/**
	 * 联通
	 */
	public static final int CARRIER_UNICOM = 2;
	/**
	 * 电信
	 */
	public static final int CARRIER_TELECOM = 3;
	
	/**
	 * Indexed by the CARRIER_ constants, so the four names line up with values 0 to 3.
	 */
	private static final String[] carrierNames = { "未知运营商", "中国移动", "中国联通", "中国电信" };
	
	/**
	 * Stays CARRIER_UNKNOWN, the int default 0, when the ID is null, matches no prefix, or the
	 * lookup throws.
	 */
	private int carrierId;

	DeviceUtil() {
		String smsc = "";
		try {
			final String id = AppManager.getOperatorId();
			if (id != null) {
				if (id.startsWith("46000") || id.startsWith("46002")) {
					carrierId = CARRIER_CMCC;
					smsc = "13800100500";
				} else if (id.startsWith("46001")) {
					carrierId = CARRIER_UNICOM;
					smsc = "13010200500";
				} else if (id.startsWith("46003")) {
					carrierId = CARRIER_TELECOM;
				}
				// Runs for any non-null ID, so the Telecom and unmatched cases set the property to
				// an empty string.
				System.setProperty("wireless.messaging.sms.smsc", smsc);
				this.getClass().getSimpleName();
				new StringBuffer().append("Set smsc:").append(smsc).toString();
			}
		} catch (Exception e) {
			// Any exception is only logged.
			Log.w(this.getClass().getSimpleName(),
					"Couldn't get the operator.");
		}
	}
}
