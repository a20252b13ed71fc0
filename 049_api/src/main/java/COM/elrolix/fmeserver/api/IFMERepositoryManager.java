/*
 * Declares the operations for managing services and repositories and for reading per-user recent,
 * favourite and owned item lists. Every method declares FMEServerException, so each call must
 * handle a checked failure. Each list-returning method takes a String-to-String keywords map. Four
 * of them have a getNum companion with the same arguments that returns a long instead of a List;
 * getServices has none.
 */
package COM.elrolix.fmeserver.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IFMERepositoryManager {
    boolean serviceExists(String service) throws FMEServerException;
    List<IFMEService> getServices(Map<String, String> keywords) throws FMEServerException;
    IFMEService getService(String service) throws FMEServerException;
    void addService(IFMEService fmeservice) throws FMEServerException;
    /**
     * Takes the same service object as addService plus the owner as a UUID, whereas the recent and
     * favourite listings below name the user by a String.
     */
    void addServiceWithOwner(IFMEService fmeservice, UUID userid) throws FMEServerException;
    /**
     * Attaches properties as a raw JSON string to a service found by name, not through an
     * IFMEService object.
     */
    void addServiceJsonProperties(String service, String jsonProp) throws FMEServerException;
    void updateService(IFMEService fmeservice) throws FMEServerException;
    /**
     * Removal returns a boolean, while the add and update methods return nothing, so callers learn
     * the outcome of a removal only from this flag or an exception.
     */
    boolean removeService(String service) throws FMEServerException;
    boolean repositoryExists(String repository) throws FMEServerException;
    List<IFMERepository> getRepositories(Map<String, String> keywords) throws FMEServerException;
    long getNumRepositories(Map<String, String> keywords) throws FMEServerException;
    IFMERepository getRepository(String repository) throws FMEServerException;
    void addRepository(String repository, String description) throws FMEServerException;
    void addRepositoryWithOwner(String repository, String description, UUID userid) throws FMEServerException;
    void updateRepository(String repository, String description) throws FMEServerException;
    boolean removeRepository(String repository) throws FMEServerException;
    List<IFMEItemSummary> getRecentWorkspaceSummaries(String user, Map<String, String> keywords) throws FMEServerException;
    long getNumRecentWorkspaceSummaries(String user, Map<String, String> keywords) throws FMEServerException;
    List<IFMEItemSummary> getFavoriteItemSummaries(String user, Map<String, String> keywords) throws FMEServerException;
    long getNumFavoriteItemSummaries(String user, Map<String, String> keywords) throws FMEServerException;
    List<IFMERepository> getRepositoriesOwned(String user, Map<String, String> keywords) throws FMEServerException;
    long getNumRepositoriesOwned(String user, Map<String, String> keywords) throws FMEServerException;
    /**
     * The only lookup marked Nullable; the other single-item getters carry no such marker in their
     * names.
     */
    IFMEWorkspace getWorkspaceNullable(String repos, String wsname) throws FMEServerException;
}
