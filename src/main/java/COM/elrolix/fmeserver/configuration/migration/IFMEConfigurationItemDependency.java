package COM.elrolix.fmeserver.configuration.migration;

/**
 * A reference from a configuration item to another item, by URI.
 */
public interface IFMEConfigurationItemDependency {

    enum Type {STRONG, WEAK}

    String getURI();

    String getIRI();

    Type getType();
}
