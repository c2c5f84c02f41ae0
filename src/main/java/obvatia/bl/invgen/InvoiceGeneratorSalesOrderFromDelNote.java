package obvatia.bl.invgen;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** Invoices of the sales orders delivered with given delivery notes, made as the direct invoices of the notes. */
@Service
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class InvoiceGeneratorSalesOrderFromDelNote extends InvoiceGeneratorDeliveryNoteEU {
}
