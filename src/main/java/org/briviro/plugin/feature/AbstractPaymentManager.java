package org.briviro.plugin.feature;

/**
 * The billing service: takes a payment and tells it the outcome.
 */
public abstract class AbstractPaymentManager {

	/**
	 * Something paid for, told whether the payment went through.
	 */
	public interface Payment {
		public void success();

		public void fail();
	}

	private static AbstractPaymentManager instance;

	protected AbstractPaymentManager() {
		// The last one constructed wins; the activity creates it from "PaymentManager".
		instance = this;
	}

	public static AbstractPaymentManager getInstance() {
		// Null until a payment manager has been constructed.
		return instance;
	}

	public abstract void pay(Payment payment);
}
