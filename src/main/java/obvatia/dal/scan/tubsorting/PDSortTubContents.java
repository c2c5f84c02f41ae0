package obvatia.dal.scan.tubsorting;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

/** The contents of sort tubs. */
@Repository
public class PDSortTubContents implements IPersistenceDelegateBasic {
}
