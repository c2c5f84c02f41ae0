/*
 * Empty Spring repository bean with no fields, queries or methods.
 */
package obvatia.dal.product;

import org.springframework.stereotype.Repository;

@Repository
public class PDMachineWashingProcess {

}
