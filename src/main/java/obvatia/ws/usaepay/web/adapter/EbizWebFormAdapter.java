/*
 * Copies customer id, invoice number, amount and e-mail into a new form per call; every other form
 * field keeps the form's own default.
 */
package obvatia.ws.usaepay.web.adapter;

import obvatia.ws.usaepay.web.domain.EbizWebFormDto;

import soap.servicemodel.ebizcharge.EbizWebForm;

/** Turns what a payment web form is made for into the web service's form. */
public class EbizWebFormAdapter {

	public EbizWebForm convert(EbizWebFormDto dto) {
		EbizWebForm form = new EbizWebForm();
		form.setCustomerId(dto.getCustomerId());
		form.setInvoiceNumber(dto.getInvoiceNumber());
		form.setAmount(dto.getAmount());
		form.setEmailAddress(dto.getEmailAddress());
		return form;
	}
}
