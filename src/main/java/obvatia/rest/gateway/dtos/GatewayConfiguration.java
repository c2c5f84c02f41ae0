package obvatia.rest.gateway.dtos;

import java.io.Serializable;

public class GatewayConfiguration implements Serializable {
  /**
   * The key is kept as a plain String; its format is not checked here.
   */
  private String            jwtPublicKey;

  /**
   * @return the jwtPublicKey
   */
  public String getJwtPublicKey ()
  {
    return jwtPublicKey;
  }

  /**
   * @param jwtPublicKey
   *          the jwtPublicKey to set
   */
  public void setJwtPublicKey (String jwtPublicKey)
  {
    this.jwtPublicKey = jwtPublicKey;
  }

}
