/*
 * Passes the expiry time in seconds to SessionConnectionPool and supplies each new pooled session
 * through create, which asks FMEServerDeployment for one.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.api.management.distributed.FMEServerDeployment;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerDeploymentSession;

public class FMEServerDeploymentSessionConnectionPool extends SessionConnectionPool<IFMEServerDeploymentSession> {

  public FMEServerDeploymentSessionConnectionPool(long connectionExpiryInSeconds) {
    super(connectionExpiryInSeconds);
  }

  @Override
  protected IFMEServerDeploymentSession create() {
    return FMEServerDeployment.createServerDeploymentSession();
  }
}
