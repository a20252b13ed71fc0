/*
 * Holds the caller identity with the security resource and action lists for one request, as built
 * by the decoder's getRequestCredential; the lists are kept as given, not copied.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.IFMEIdentity;

import java.util.List;

public class FMEServerRequestCredential
{
   private IFMEIdentity identity_;
   private List<String> resource_;
   private List<String> action_;

   public FMEServerRequestCredential(IFMEIdentity identity,
                                     List<String> fmeSecurityResource,
                                     List<String> fmeSecurityAction)
   {
      identity_ = identity;
      resource_ = fmeSecurityResource;
      action_ = fmeSecurityAction;
   }

   public IFMEIdentity getIdentity()
   {
      return identity_;
   }

   public List<String> getResource()
   {
      return resource_;
   }

   public List<String> getAction()
   {
      return action_;
   }
}
