package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

/** The special scan transactions of workstations. */
@Repository
public class PDWorkstationSpecialScans implements IPersistenceDelegateBasic {
}
