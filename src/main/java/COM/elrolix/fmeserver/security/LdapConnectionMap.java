package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

abstract public class LdapConnectionMap<T extends LdapConnection> {
    private final Map<String, T> connections_ = new HashMap<String, T>();

    /**
     * Supplies the current settings of an LDAP server, or null if it no longer exists.
     */
    @FunctionalInterface
    public interface Callback {
        IFMELdapServer get() throws FMEServerException;
    }

    abstract public T createConnection(String name, IFMELdapServer ldapserver, long updated) throws FMEServerException;

    public synchronized boolean contains(String name) {
        return connections_.containsKey(name);
    }

    /**
     * Brings the connection of the named server up to the given settings, last changed at
     * updated. A connection that is at least as new is kept as it is; a null server closes and
     * drops the connection and returns null.
     */
    public synchronized T refresh(String name, long updated, IFMELdapServer ldapserver) throws FMEServerException {
        T connection = connections_.get(name);
        if (ldapserver == null) {
            if (connection != null) {
                connection.close();
                connections_.remove(name);
            }
            return null;
        }
        if (connection != null && connection.updated() >= updated) {
            return connection;
        }
        if (connection != null && connection.canReuseConnection(ldapserver)) {
            connection.setServer(ldapserver, updated);
            return connection;
        }
        if (connection != null) {
            connection.close();
            connections_.remove(name);
        }
        connection = createConnection(name, ldapserver, updated);
        connections_.put(name, connection);
        return connection;
    }

    /**
     * As above, but the settings are only fetched when the held connection is older than updated.
     * @throws FMEServerException NOT_FOUND when the server no longer exists
     */
    public synchronized T refresh(String name, long updated, Callback callback) throws FMEServerException {
        T connection = connections_.get(name);
        if (connection == null || connection.updated() < updated) {
            connection = refresh(name, updated, callback.get());
        }
        if (connection == null) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, name);
        }
        return connection;
    }

    public synchronized void deleteAll() {
        for (T connection : connections_.values()) {
            connection.close();
        }
        connections_.clear();
    }

    public synchronized boolean isSingleSignOnEnabled() {
        return anyOf(connections_.values(), new Predicate<T>() {
            @Override
            public boolean apply(T value) {
                return value.server().getAuthentication() == IFMELdapServer.Authentication.Sso;
            }
        });
    }

    private static <T> boolean anyOf(Collection<T> collection, Predicate<T> predicate) {
        for (T t : collection) {
            if (predicate.apply(t)) {
                return true;
            }
        }
        return false;
    }

    private static interface Predicate<T> {
        public boolean apply(T value);
    }
}
