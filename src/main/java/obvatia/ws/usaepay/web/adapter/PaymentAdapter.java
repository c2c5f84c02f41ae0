/*
 * Copies reference, paid amount, last four digits and method into a new PaymentDto; its date,
 * merchant id and transaction id stay unset for the caller to fill.
 */
package obvatia.ws.usaepay.web.adapter;

import obvatia.ws.usaepay.web.domain.PaymentDto;

import soap.servicemodel.ebizcharge.Payment;

/** Turns a payment found by the web service into the server's payment. */
public class PaymentAdapter {

	public PaymentDto convert(Payment payment) {
		PaymentDto dto = new PaymentDto();
		dto.setRefNum(payment.getRefNum());
		dto.setPaidAmount(payment.getPaidAmount());
		dto.setLast4(payment.getLast4());
		dto.setPaymentMethod(payment.getPaymentMethod());
		return dto;
	}
}
