/*
 * Reuses the route control run with isSampleInvoice true, so the stops are marked sample and the
 * route control's generated flag is never written.
 */
package obvatia.bl.invgen;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** Sample invoices (type 9) of route controls, made as the direct invoices are. */
@Service
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class InvoiceGeneratorSampleDirectUS extends InvoiceGeneratorDirectUS {

	@Override
	protected boolean isSampleInvoice() {
		return true;
	}
}
