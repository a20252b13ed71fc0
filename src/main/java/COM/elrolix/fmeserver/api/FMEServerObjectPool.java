/*
 * Keeps reusable objects in two tables keyed by the object itself: locked holds objects handed
 * out, with their check-out time, and unlocked holds returned ones, with their check-in time.
 * checkOut hands back the first idle object that the subclass finds suitable and valid. It expires
 * suitable objects that fail validation, and if none is left it asks create for a new one. checkIn
 * moves an object back into the idle table. When the expiry is positive, a cleaner thread starts
 * in the constructor, and cleanUp expires idle objects older than the limit.
 */
package COM.elrolix.fmeserver.api;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * Generic Object Pool class that is capable of caching reusables 
 * (objects that require CPU power to instantiate) and making them 
 * available for reuse in an efficient, thread-safe way.
 * 
 *
 * @param <T> the type of object to pool
 */
public abstract class FMEServerObjectPool<T>
{
    private long expirationTime;
    private Hashtable<T, Long> locked = new Hashtable<T, Long>();
    private Hashtable<T, Long> unlocked = new Hashtable<T, Long>();
    
    private CleanUpThread<T> cleaner;
    
    public FMEServerObjectPool(long expirationInSeconds)
    {
       // Seconds become milliseconds to match System.currentTimeMillis, so 300 s gives 300000 ms;
       // with zero or less no cleaner thread is started.
       expirationTime = 1000 * expirationInSeconds;
       if (expirationInSeconds > 0)
       {
           cleaner = new CleanUpThread<T>(this, expirationTime);
           cleaner.start();
       }
    }
    
    protected abstract T create(IFMEServerConnectionInfo connectionInfo, Map <String, String> directives) throws FMEServerException;
    protected abstract boolean suitable(T o, IFMEServerConnectionInfo connectionInfo, Map <String, String> directives);
    protected abstract boolean validate(T o, IFMEServerConnectionInfo connectionInfo, Map <String, String> directives);
    protected abstract void expire(T o);

    public synchronized T checkOut(IFMEServerConnectionInfo connectionInfo, Map<String, String> directives) throws FMEServerException
    {
        long now = System.currentTimeMillis();
        T t;
        
        if (unlocked.size() > 0)
        {
            Enumeration<T> e = unlocked.keys();
            while(e.hasMoreElements())
            {
                t = e.nextElement();
                
                if (suitable(t, connectionInfo, directives))
                {
                    // A suitable object that fails validation is removed and expired, and the
                    // search goes on to the next idle entry rather than stopping.
                    if (validate(t, connectionInfo, directives))
                    {
                        unlocked.remove(t);
                        locked.put(t, now);
                        
                        return t;
                    }
                    else
                    {
                        // object failed validation
                        unlocked.remove(t);
                        expire(t);
                    }                   
                }
            }
        }
        
        // no objects available, create a new one
        t = create(connectionInfo, directives);
        
        // A newly created object is recorded only as checked out; it joins the idle table once the
        // caller hands it to checkIn.
        locked.put(t, now);
        
        return t;
    }
    
    public synchronized void checkIn(T t)
    {
        if (t != null)
        {
            locked.remove(t);
            unlocked.put(t, System.currentTimeMillis());
        }
    }
        
    public synchronized void cleanUp()
    {
        long now = System.currentTimeMillis();
        T t;
        Enumeration<T> e = unlocked.keys();
        
        while(e.hasMoreElements())
        {
            t = e.nextElement();
            
            // Age is counted from check-in: with a 60000 ms limit, an object returned 61 s ago is
            // expired and one returned 59 s ago is kept.
            if ((now - unlocked.get(t)) > expirationTime)
            {
                unlocked.remove(t);
                expire(t);
            }
        }
        
        System.gc();
    }
    
    public void stopCleanUpThread()
    {
        // no cleaner thread is started when expiration is disabled
        if (cleaner == null)
        {
            return;
        }
        cleaner.shutdown();
        cleaner.interrupt();
    }
}
