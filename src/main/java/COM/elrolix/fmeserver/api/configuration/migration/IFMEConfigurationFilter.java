package COM.elrolix.fmeserver.api.configuration.migration;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.List;

/**
 * A named node in the tree of filters that selects which parts of the server configuration a
 * package export or import takes in.
 */
public interface IFMEConfigurationFilter extends IEncodable
{
    String getName();

    List<IFMEConfigurationFilter> getChildren();

    /** @return the direct child filter of that name, or null */
    IFMEConfigurationFilter get(String name);

    /** Adds a child filter of that name. */
    void add(String name);

    void remove(IFMEConfigurationFilter filter);

    boolean contains(String subFilterName);

    long size();
}
