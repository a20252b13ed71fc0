package COM.elrolix.fmeserver.api;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Pool of interchangeable objects. checkOut hands out an idle object that still validates, or
 * creates a new one; checkIn makes it idle again. Idle objects older than the expiration time
 * are expired by a daemon timer (none when the expiration is zero or less).
 *
 * @param <T> the type of object to pool
 * @param <E> the exception that create may throw
 */
public abstract class HomogeneousObjectPool<T, E extends Exception>
{
    private final long expirationTime_;
    private final Hashtable<T, Long> locked_ = new Hashtable<T, Long>();
    private final Hashtable<T, Long> unlocked_ = new Hashtable<T, Long>();
    private Timer cleaner_;

    public HomogeneousObjectPool(long expirationInSeconds)
    {
        expirationTime_ = 1000 * expirationInSeconds;
        if (expirationTime_ > 0)
        {
            cleaner_ = new Timer("HomogeneousObjectPool - Cleanup", true);
            cleaner_.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    cleanUp();
                }
            }, expirationTime_, expirationTime_);
        }
    }

    protected abstract T create() throws E;
    protected abstract boolean validate(T o);
    protected abstract void expire(T o);

    public synchronized T checkOut() throws E
    {
        long now = System.currentTimeMillis();
        Enumeration<T> e = unlocked_.keys();
        while (e.hasMoreElements())
        {
            T t = e.nextElement();
            unlocked_.remove(t);
            if (validate(t))
            {
                locked_.put(t, now);
                return t;
            }
            expire(t);
        }
        T t = create();
        locked_.put(t, now);
        return t;
    }

    public synchronized void checkIn(T t)
    {
        if (t != null)
        {
            locked_.remove(t);
            unlocked_.put(t, System.currentTimeMillis());
        }
    }

    public synchronized void cleanUp()
    {
        long now = System.currentTimeMillis();
        Enumeration<T> e = unlocked_.keys();
        while (e.hasMoreElements())
        {
            T t = e.nextElement();
            if ((now - unlocked_.get(t)) > expirationTime_)
            {
                unlocked_.remove(t);
                expire(t);
            }
        }
    }

    public void stopCleanUpThread()
    {
        if (cleaner_ != null)
        {
            cleaner_.cancel();
        }
    }
}
