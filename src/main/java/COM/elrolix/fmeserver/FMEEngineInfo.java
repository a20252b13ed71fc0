/*
 * Holds an engine's registration properties and its host's physical memory and processor count.
 * The values are set once by the constructor and read through getters only.
 */
package COM.elrolix.fmeserver;

import java.util.List;

public class FMEEngineInfo
{
    private List<String> registrationProps;
    private long hostPhysicalMemory;
    private long hostProcessorCount;

    public FMEEngineInfo(List<String> registrationProps, long hostPhysicalMemory, long hostProcessorCount)
    {
        this.registrationProps = registrationProps;
        this.hostPhysicalMemory = hostPhysicalMemory;
        this.hostProcessorCount = hostProcessorCount;
    }

    /**
     * Returns the list given to the constructor, so later changes to it show through here.
     */
    public List<String> getRegistrationProps()
    {
        return registrationProps;
    }
    public long getHostPhysicalMemory()
    {
        return hostPhysicalMemory;
    }
    public long getHostProcessorCount()
    {
        return hostProcessorCount;
    }
}
