package obvatia.bl.invgen;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** Direct invoices of route controls for the EU installations, made per visited stop as in the US. */
@Service
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class InvoiceGeneratorDirectEU extends InvoiceGeneratorDirectUS {
}
