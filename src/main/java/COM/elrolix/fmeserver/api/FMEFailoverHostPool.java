package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Cycles through a host list in order. The current host is static, so every pool shares it, while
 * each pool has its own list.
 */
public class FMEFailoverHostPool
{

   private List< String > availableHosts_ = new ArrayList< String >();
   private static String currentHost_ = null;
   
   private synchronized static void setCurrentHost( String in_currentHost )
   {
      currentHost_ = in_currentHost;
   }
   private synchronized static String currentHost()
   {
      return currentHost_;
   }
   public synchronized boolean init( List< String > in_availableHosts )
   {
      // Keeps the caller's list itself, not a copy. It always returns true.
      availableHosts_ = in_availableHosts;
      
      return true;
   }
   
   public synchronized String getCurrentHost()
   {
      // Before any host is chosen, this returns the first host. With an empty list it returns
      // null.
      if ((availableHosts_.size() > 0) && (currentHost() == null))
      {
         return availableHosts_.get(0 );
      }
      
      return currentHost();
   }

   /**
    * For hosts [a, b, c], current b gives c and current c wraps to a.
    */
   public synchronized String getNextHost( String in_currentHost)
   {
      //use ArrayList indexOf to obtain the index value of current host
      int idx = availableHosts_.indexOf( in_currentHost );
      
      //if only 1 host is available or the current host is not in the list, then return the current host
      if ((availableHosts_.size() <= 1) || (idx == -1))
      {
         setCurrentHost( in_currentHost );

         return in_currentHost;
      }
      
      //get the index of the next available host
      String nextHost;
      if (idx == (availableHosts_.size() - 1))
      {
         //next host should point to first host
         nextHost = availableHosts_.get(0 );
      } else
      {
         //get next host from list
         nextHost = availableHosts_.get( idx+ 1 );
      }
      setCurrentHost( nextHost );

      return nextHost;
   }

}
