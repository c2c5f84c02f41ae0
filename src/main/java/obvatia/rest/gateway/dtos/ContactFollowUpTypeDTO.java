/*
 * Holds a follow-up entry as a Serializable bean: a user name, a date, notes and an optional
 * customer coms name, each stored and returned unchanged by its accessors. Only customerComsName
 * carries a Jackson rule.
 */
package obvatia.rest.gateway.dtos;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

public class ContactFollowUpTypeDTO implements Serializable {

  private String                followUpUserName;
  /**
   * Boxed Long, so a missing date stays null; the setter's parameter is spelled differently but it
   * writes this field.
   */
  private Long                  followUpDate;
  private String                followUpNotes;
  /**
   * With NON_NULL, Jackson leaves customerComsName out of the JSON when it is null instead of
   * writing null; the other three fields are written even when null.
   */
  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  private String                customerComsName;

  /**
   * @return the followUpUserName
   */
  public String getFollowUpUserName ()
  {
    return followUpUserName;
  }

  /**
   * @param followUpUserName
   *          the followUpUserName to set
   */
  public void setFollowUpUserName (String followUpUserName)
  {
    this.followUpUserName = followUpUserName;
  }

  /**
   * @return the followUpDate
   */
  public Long getFollowUpDate ()
  {
    return followUpDate;
  }

  /**
   * @param followtUpDate
   *          the followUpDate to set
   */
  public void setFollowUpDate (Long followtUpDate)
  {
    this.followUpDate = followtUpDate;
  }

  /**
   * @return the followUpNotes
   */
  public String getFollowUpNotes ()
  {
    return followUpNotes;
  }

  /**
   * @param followUpNotes
   *          the followUpNotes to set
   */
  public void setFollowUpNotes (String followUpNotes)
  {
    this.followUpNotes = followUpNotes;
  }

  public String getCustomerComsName ()
  {
    return customerComsName;
  }

  public void setCustomerComsName (String customerComsName)
  {
    this.customerComsName = customerComsName;
  }

}
