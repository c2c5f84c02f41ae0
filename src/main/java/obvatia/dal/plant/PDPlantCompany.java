/*
 * Declares an empty repository bean with no fields or methods.
 */
package obvatia.dal.plant;

import org.springframework.stereotype.Repository;

@Repository
public class PDPlantCompany {

}
