package obvatia.dal.pwb;

import org.springframework.stereotype.Repository;

@Repository
public class PDLTXSortSession {

}
