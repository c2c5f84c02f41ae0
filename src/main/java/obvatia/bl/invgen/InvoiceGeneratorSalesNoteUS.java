package obvatia.bl.invgen;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** Invoices of sales and credit notes for the US installations, one per note as in the EU. */
@Service
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class InvoiceGeneratorSalesNoteUS extends InvoiceGeneratorSalesNoteEU {
}
