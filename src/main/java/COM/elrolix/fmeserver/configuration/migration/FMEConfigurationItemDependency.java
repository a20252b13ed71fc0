package COM.elrolix.fmeserver.configuration.migration;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Holds a dependency path in percent-encoded (URI) and plain (IRI) form, plus its type.
 */
public class FMEConfigurationItemDependency implements IFMEConfigurationItemDependency, IFMEConfigurationMigrationConstants {
    String uri_;
    String iri_;
    IFMEConfigurationItemDependency.Type type_;

    /** Builds the dependency URI and IRI from the given path tokens. */
    public FMEConfigurationItemDependency(String[] dependencyTokens, IFMEConfigurationItemDependency.Type type) {
        // Tokens {"repositories", "My Repo"} give URI "repositories/My+Repo/" and IRI
        // "repositories/My Repo/". There is no leading slash and one trailing slash, unlike item
        // URIs.
        StringBuilder iriBuilder = new StringBuilder();
        StringBuilder uriBuilder = new StringBuilder();

        for (String token : dependencyTokens) {
            try {
                // The URI needs to be percent-encoded.
                uriBuilder.append(URLEncoder.encode(token, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Just add the value, this should never happen.
                uriBuilder.append(token);
            }

            iriBuilder.append(token);

            // A trailing slash is added after every token,
            // including the last one.
            uriBuilder.append("/");
            iriBuilder.append("/");
        }

        uri_ = uriBuilder.toString();
        iri_ = iriBuilder.toString();
        type_ = type;
    }

    /**
     * Utility factory to create a dependency from a percent-encoded URI.
     * 
     * @param uri the percent-encoded URI of the dependency.
     * @param type the dependency type.
     * @return the new dependency.
     */
    public static FMEConfigurationItemDependency fromURI(String uri, IFMEConfigurationItemDependency.Type type) {
        // The URI is kept as given. URLDecoder turns "+" into a space, so a URI built by the
        // constructor decodes back to its IRI.
        FMEConfigurationItemDependency dependency = new FMEConfigurationItemDependency();
        dependency.uri_ = uri;

        try {
            // A malformed percent escape makes URLDecoder throw IllegalArgumentException.
            dependency.iri_ = URLDecoder.decode(uri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Just set it to uri if it fails, this should never happen.
            dependency.iri_ = uri;
        }
        dependency.type_ = type;
        return dependency;
    }

    private FMEConfigurationItemDependency() {
        // Used by fromURI, which fills in the fields itself.
    }

    @Override
    public String getURI() {
        return uri_;
    }

    @Override
    public String getIRI() {
        return iri_;
    }

    @Override
    public Type getType() {
        return type_;
    }
}
