package org.briviro.plugin.billing;

import org.briviro.plugin.feature.AbstractPaymentManager;

/**
 * Stand-in for the billing service, which is not rebuilt here: every payment is answered as
 * unpaid. Only a test's own call to {@link #setPaid(boolean)} makes it answer paid.
 */
public final class PaymentManagerStandIn extends AbstractPaymentManager {
	private static boolean paid;

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	@Override
	public void pay(Payment payment) {
		if (paid)
			payment.success();
		else
			payment.fail();
	}
}
