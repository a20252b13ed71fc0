/*
 * Wraps a transformation result for page use so that no getter throws FMEServerException. Each
 * call goes to the wrapped result. On failure the exception is logged as a warning tagged with the
 * job ID, and a fallback value is returned: null for objects, false for flags, -1 for numbers.
 * getAllProperties adds typing on top by replacing the three time properties with Date values,
 * while getSortedPropertiesList keeps the raw strings.
 */
package COM.elrolix.fmeserver.webui.jobman;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMETransformationResult;
import COM.elrolix.fmeserver.webui.Util;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransResultBean
{
    /**
     * These are the property keys whose raw values getAllProperties replaces with the Date read
     * through getDateProperty.
     */
    public final static String kResultPropName_TimeFinished = "timeFinished";
    public final static String kResultPropName_TimeStarted = "timeStarted";
    public final static String kResultPropName_TimeRequested = "timeRequested";

    public TransResultBean(IFMETransformationResult original)
    {
        this.original = original;
    }

    public static TransResultBean wrap(IFMETransformationResult original)
    {
        // A null input gives null.
        return(original == null ? null : new TransResultBean(original));
    }

    public Set<Map.Entry<String, String>> getSortedPropertiesList()
    {
        // Passes the raw property map, so time values stay as the server's strings here.
        return(Util.sortedMapEntries(original.getAllProperties()));
    }


    public Map<String, ?> getAllProperties()
    {
        // A TreeMap copy keeps keys in order and leaves the wrapped result's map unchanged; the
        // Object value type lets Dates sit beside strings.
        final Map<String,Object> map = new TreeMap<String,Object>(original.getAllProperties());
        // Only keys that are already present are replaced. A time that fails to convert is stored
        // as null, since getDateProperty returns null after logging.
        if (map.containsKey(kResultPropName_TimeFinished))
            map.put(kResultPropName_TimeFinished, getDateProperty(kResultPropName_TimeFinished));
        if (map.containsKey(kResultPropName_TimeStarted))
            map.put(kResultPropName_TimeStarted, getDateProperty(kResultPropName_TimeStarted));
        if (map.containsKey(kResultPropName_TimeRequested))
            map.put(kResultPropName_TimeRequested, getDateProperty(kResultPropName_TimeRequested));

        return map;
    }

    public Set<String> getAllPropertyNames()
    {
        // Returns a sorted copy of the names, detached from the wrapped result.
        return new TreeSet<String>(original.getAllPropertyNames());
    }

    public boolean getBooleanProperty(String propName)
    {
        try
        {
            return original.getBooleanProperty(propName);
        } catch (FMEServerException e)
        {
            log(e);
            // A failed read looks the same as a real false, and it is logged.
            return(false);
        }
    }

    public Date getDateProperty(String propName)
    {
        try
        {
            return original.getDateProperty(propName);
        } catch (FMEServerException e)
        {
            log(e);
            // This null is what getAllProperties stores for a time property that cannot be read.
            return(null);
        }
    }

    public String getDescription()
    {
        try
        {
            return original.getDescription();
        } catch (FMEServerException e)
        {
            log(e);
            return(null);
        }
    }

    public double getDoubleProperty(String propName)
    {
        try
        {
            return original.getDoubleProperty(propName);
        } catch (FMEServerException e)
        {
            log(e);
            // -1 is the failure value for every numeric getter in this class.
            return(-1);
        }
    }

    public String getFMEEngineResponse()
    {
        try
        {
            return original.getFMEEngineResponse();
        } catch (FMEServerException e)
        {
            log(e);
            return(null);
        }
    }

    public String getFMEServerResponse()
    {
        // No try block here, because this call throws no checked FMEServerException; any runtime
        // exception reaches the caller without being logged.
        return original.getFMEServerResponse();
    }

    public long getID()
    {
        try
        {
            // If this call fails, log cannot read the ID either and tags the warning with ???.
            return original.getID();
        } catch (FMEServerException e)
        {
            log(e);
            return(-1);
        }
    }

    public int getIntProperty(String propName)
    {
        try
        {
            return original.getIntProperty(propName);
        } catch (FMEServerException e)
        {
            log(e);
            return(-1);
        }
    }

    public IFMEServerAPIConstants.FMEServerJobStatus getJobStatus()
    {
        try
        {
            return original.getJobStatus();
        } catch (FMEServerException e)
        {
            log(e);
            // Null on failure, so pages must handle a missing status.
            return(null);
        }
    }

    public long getLongProperty(String propName)
    {
        try
        {
            return original.getLongProperty(propName);
        } catch (FMEServerException e)
        {
            log(e);
            return(-1);
        }
    }

    public int getPriority()
    {
        try
        {
            return original.getPriority();
        } catch (FMEServerException e)
        {
            log(e);
            return(-1);
        }
    }

    public String getRequest()
    {
        try
        {
            return original.getRequest();
        } catch (FMEServerException e)
        {
            log(e);
            return(null);
        }
    }

    public String getRequestKeyword()
    {
        try
        {
            return original.getRequestKeyword();
        } catch (FMEServerException e)
        {
            log(e);
            return(null);
        }
    }

    public String getRequesterHost()
    {
        try
        {
            return original.getRequesterHost();
        } catch (FMEServerException e)
        {
            log(e);
            return(null);
        }
    }

    public int getRequesterResultPort()
    {
        try
        {
            return original.getRequesterResultPort();
        } catch (FMEServerException e)
        {
            log(e);
            return(-1);
        }
    }

    public boolean getResultSuccess()
    {
        try
        {
            return original.getResultSuccess();
        } catch (FMEServerException e)
        {
            log(e);
            return(false);
        }
    }

    public String getServiceMsg()
    {
        try
        {
            return original.getServiceMsg();
        } catch (FMEServerException e)
        {
            log(e);
            return(null);
        }
    }

    public boolean getServiceSuccess()
    {
        try
        {
            return original.getServiceSuccess();
        } catch (FMEServerException e)
        {
            log(e);
            return(false);
        }
    }

    public String getStatusMessage()
    {
        try
        {
            return original.getStatusMessage();
        } catch (FMEServerException e)
        {
            log(e);
            return(null);
        }
    }

    public int getStatusNumber()
    {
        try
        {
            return original.getStatusNumber();
        } catch (FMEServerException e)
        {
            log(e);
            return(-1);
        }
    }

    public String getStringProperty(String propName)
    {
        try
        {
            return original.getStringProperty(propName);
        } catch (FMEServerException e)
        {
            log(e);
            return(null);
        }
    }

    /**
     * The three typed time getters return null on failure, the same value getAllProperties stores
     * for a time it cannot read.
     */
    public Date getTimeFinished()
    {
        try
        {
            return original.getTimeFinished();
        } catch (FMEServerException e)
        {
            log(e);
            return(null);
        }
    }

    public Date getTimeRequested()
    {
        try
        {
            return original.getTimeRequested();
        } catch (FMEServerException e)
        {
            log(e);
            return(null);
        }
    }

    public Date getTimeStarted()
    {
        try
        {
            return original.getTimeStarted();
        } catch (FMEServerException e)
        {
            log(e);
            return(null);
        }
    }

    public boolean getTransformationSuccess()
    {
        try
        {
            return original.getTransformationSuccess();
        } catch (FMEServerException e)
        {
            log(e);
            return(false);
        }
    }

    /**
     * Every getter reads through this result; the bean keeps no state of its own.
     */
    private final IFMETransformationResult original;

    private void log(FMEServerException e)
    {
        // The text stays ??? when the ID itself cannot be read, so logging never throws.
        String sJobID = "???";
        try
        {
            sJobID = Long.toString(original.getID());

        } catch (FMEServerException e1)
        {
        }

        // Example: for job 42 failing with the message timeout, the warning text is Job ID# 42:
        // timeout, logged under this class's logger name.
        Logger.getLogger(TransResultBean.class.getName()).
            log(Level.WARNING, MessageFormat.format("Job ID# {0}: {1}", sJobID, e.getLocalizedMessage()));

    }
}
