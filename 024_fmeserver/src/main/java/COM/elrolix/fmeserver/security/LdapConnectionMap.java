package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

abstract public class LdapConnectionMap<T extends LdapConnection> {
    private final IFMEResourceBundle bundle_;
    private final Map<String, T> connections_ = new HashMap<String, T>();

    protected LdapConnectionMap(IFMEResourceBundle bundle) {
        bundle_ = bundle;
    }

    abstract public T createConnection(String name, IFMELdapServer ldapserver) throws FMEServerException;

    public boolean contains(String name) {
        return connections_.containsKey(name);
    }

    public void create(String name, IFMELdapServer ldapserver) throws FMEServerException {
        if(connections_.containsKey(name)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                    bundle_.getMessage(404182, new Object[]{name}));
        }

        connections_.put(name, createConnection(name, ldapserver));
    }

    public void update(String name, IFMELdapServer ldapserver) throws FMEServerException {
        T connection = retrieve(name);
        if(connection.canReuseConnection(ldapserver)) {
            connection.setServer(ldapserver);
        } else {
            connection.close();
            connections_.put(name, createConnection(name, ldapserver));
        }
    }

    public T retrieve(String name) throws FMEServerException {
        T connection = connections_.get(name);
        if (connection == null) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    bundle_.getMessage(404183, new Object[]{name}));
        }
        return connection;
    }

    public void delete(String name) throws FMEServerException {
        final T connection = retrieve(name);
        connection.close();
        connections_.remove(name);
    }

    public void deleteAll() throws FMEServerException {
        for (T connection : connections_.values()) {
            connection.close();
        }
        connections_.clear();
    }

    public boolean isSingleSignOnEnabled() {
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
