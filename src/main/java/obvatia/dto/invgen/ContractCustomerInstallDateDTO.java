package obvatia.dto.invgen;

import java.io.Serializable;

public class ContractCustomerInstallDateDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
