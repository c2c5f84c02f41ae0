package obvatia.dal.scan.tubsorting;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

/** Released sort tubs. */
@Repository
public class PDSortTubReleased implements IPersistenceDelegateBasic {
}
