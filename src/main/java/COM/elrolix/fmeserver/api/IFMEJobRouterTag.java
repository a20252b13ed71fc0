/*
 * Gives read access to a Job Router tag's name, description, engine and repository associations,
 * default flag, type and priority; only priority can be set.
 */
package COM.elrolix.fmeserver.api;

import java.util.List;

public interface IFMEJobRouterTag extends IEncodable {

    String getName();
    String getDescription();

    List<String> getEngineAssociations();
    List<String> getRepositoryAssociations();
    boolean isDefaultTag();
    int getPriority();

    FMEJobRouterTagType getType();

    void setPriority(int priority);
}
