/*
 * Turns stored named connections and web service definitions into JSON arrays with one object per
 * item. Each list is walked with an ordered instanceof chain, which picks the private toJSONObject
 * overload for the concrete kind. Each overload writes the common fields plus a "category" string
 * that names the kind. Items of an unrecognised kind and database web services produce nothing, so
 * an array can be shorter than its list. Connections are replaced as a whole through
 * setConnections, while web services only build up through addWebServices; each array shows what
 * its list holds at the moment the getter is called.
 */
package COM.elrolix.fmeserver.remoteengineclient;

import COM.elrolix.fmeserver.api.namedconnection.FMETimeType;
import COM.elrolix.fmeserver.api.namedconnection.IFMEBasicConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMEBasicService;
import COM.elrolix.fmeserver.api.namedconnection.IFMEDatabaseConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV1Connection;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV1Service;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV2Connection;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV2Service;
import COM.elrolix.fmeserver.api.namedconnection.IFMETokenConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMETokenService;
import COM.elrolix.fmeserver.api.namedconnection.IFMEWebService;
import COM.elrolix.fmewebservices.IFMEDatabaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Reformat class to convert List<IFMENamedConnection> namedConnections to
 * list of JSON objects.
 */
public class NamedConnections {
    /**
     * This field is not final because setConnections swaps in the caller's list. It starts empty,
     * so the array getter works before anything is set.
     */
    private List<IFMENamedConnection> connections = new ArrayList<>();
    /**
     * Final, and only ever appended to, so repeated addWebServices calls build up entries,
     * duplicates included.
     */
    private final List<IFMEWebService> webServices = new ArrayList<>();

    /**
     * Returns the live list, so changes made by the caller show up in later JSON output.
     */
    public List<IFMENamedConnection> getConnections() {
        return connections;
    }

    /**
     * Keeps the caller's reference without copying it. If the argument is null, the next
     * getNamedConnectionsAsJSONArray throws when it iterates.
     */
    public void setConnections(List<IFMENamedConnection> connections) {
        this.connections = connections;
    }

    /**
     * Output follows list order. For example, a list holding a basic connection, an unrecognised
     * one and an OAuth 2 one gives a two-element array. The first matching instanceof wins, so an
     * object that implements several of these interfaces is written in the form of the earliest
     * branch, with database checked first.
     */
    public JSONArray getNamedConnectionsAsJSONArray() {
        JSONArray connectionsArray = new JSONArray();

        for (IFMENamedConnection connection : connections) {

            if (connection instanceof IFMEDatabaseConnection databaseConnection) {

                // Downcast -> parameters
                connectionsArray.put(toJSONObject(databaseConnection));

            } else if (connection instanceof IFMEBasicConnection basicConnection) {

                // Downcast -> username, password
                connectionsArray.put(toJSONObject(basicConnection));

            } else if (connection instanceof IFMETokenConnection tokenConnection) {

                // Downcast -> accessToken, expiryTime, parameters (key/values)
                connectionsArray.put(toJSONObject(tokenConnection));

            } else if (connection instanceof IFMEOAuthV1Connection oauthV1Connection) {

                // Downcast -> accessToken, accessTokenSecret
                connectionsArray.put(toJSONObject(oauthV1Connection));

            } else if (connection instanceof IFMEOAuthV2Connection oauthV2Connection) {

                // Downcast -> accessToken, refreshToken, expiryTime
                connectionsArray.put(toJSONObject(oauthV2Connection));
            }
        }
        return connectionsArray;
    }

    public List<IFMEWebService> getWebServices() {
        return webServices;
    }

    /**
     * Appends in the given order, and addAll throws NullPointerException if the list is null.
     */
    public void addWebServices(List<IFMEWebService> webServices) {
        this.webServices.addAll(webServices);
    }

    /**
     * Uses the same ordered dispatch as for connections. Database services hit the continue and
     * are left out, and any other kind that matches no branch also falls through. For example, one
     * database service and one basic service give a one-element array.
     */
    public JSONArray getWebServicesAsJSONArray() {
        JSONArray webServicesArray = new JSONArray();

        for (IFMEWebService webService : webServices) {

            if (webService instanceof IFMEDatabaseService databaseType) {
                continue; // Database services are skipped.

            } else if (webService instanceof IFMEBasicService basicService) {

                // Downcast -> params specific to basic
                webServicesArray.put(toJSONObject(basicService));

            } else if (webService instanceof IFMETokenService tokenService) {

                // Downcast -> params specific to bearer token
                webServicesArray.put(toJSONObject(tokenService));

            } else if (webService instanceof IFMEOAuthV1Service oauthV1Service) {

                // Downcast -> params specific to oauthV1
                webServicesArray.put(toJSONObject(oauthV1Service));

            } else if (webService instanceof IFMEOAuthV2Service oauthV2Service) {

                // Downcast -> params specific to oauthV2
                webServicesArray.put(toJSONObject(oauthV2Service));
            }
        }
        return webServicesArray;
    }

    /*
     * Convert to JSONObject
     */

    private JSONObject toJSONObject(IFMEDatabaseConnection connection) {
        // Database connections get no credential fields here, and everything apart from name and
        // family goes into the nested "parameters" object.
        JSONObject json = new JSONObject();

        json.put("name", connection.getName());
        // "type" holds the connection family, while "category" names which of the five forms this
        // object uses.
        json.put("type", connection.getFamily());
        json.put("category", "database");

        JSONObject jsonParams = new JSONObject();
        // Each name/value pair is copied as a string entry, and an empty map still writes an empty
        // "parameters" object.
        for (Map.Entry<String, String> param : connection.getNameValues().entrySet()) {
            jsonParams.put(param.getKey(), param.getValue()); // String -> String
        }
        json.put("parameters", jsonParams);

        return json;
    }

    /**
     * Token connections combine an access token, its expiry and free-form key/value pairs, which
     * are nested under "parameters" as in the database form.
     */
    private JSONObject toJSONObject(IFMETokenConnection connection) {
        JSONObject json = new JSONObject();

        json.put("name", connection.getName());
        json.put("type", connection.getFamily());
        json.put("category", "token");
        json.put("accessToken", connection.getAccessToken());
        // Written as a JSON number, not as a formatted date.
        json.put("expiryTime", connection.getExpiryTime()); // long -> long

        JSONObject jsonParams = new JSONObject();
        for (Map.Entry<String, String> param : connection.getKeyValues().entrySet()) {
            jsonParams.put(param.getKey(), param.getValue()); // String -> String
        }
        json.put("parameters", jsonParams);

        return json;
    }

    private JSONObject toJSONObject(IFMEBasicConnection connection) {
        JSONObject json = new JSONObject();

        json.put("name", connection.getName());
        json.put("type", connection.getFamily());
        json.put("category", "basic");
        // The enum value's toString is lower-cased, so a toString of "ABC" is written as "abc".
        json.put("authenticationMethod", connection.getAuthenticationMethod().toString().toLowerCase());
        json.put("username", connection.getUserName());
        json.put("password", connection.getPassword());

        return json;
    }

    private JSONObject toJSONObject(IFMEOAuthV1Connection connection) {
        JSONObject json = new JSONObject();

        json.put("name", connection.getName());
        json.put("type", connection.getFamily());
        // OAuth 1 connections carry only the token and its secret, while the consumer credentials
        // belong to the service form further down.
        json.put("category", "oauthV1");
        json.put("accessToken", connection.getAccessToken());
        json.put("accessTokenSecret", connection.getAccessTokenSecret());

        return json;
    }

    private JSONObject toJSONObject(IFMEOAuthV2Connection connection) {
        JSONObject json = new JSONObject();

        json.put("name", connection.getName());
        json.put("type", connection.getFamily());
        // OAuth 2 connections add a refresh token and a numeric expiry time next to the access
        // token.
        json.put("category", "oauthV2");
        json.put("accessToken", connection.getAccessToken());
        json.put("refreshToken", connection.getRefreshToken());
        json.put("expiryTime", connection.getExpiryTime()); // long -> long

        return json;
    }

    /**
     * Token service definitions describe how a token is obtained and used: where it is requested,
     * the request and response formats, how its expiry is read, and whether it goes in a header or
     * the query string. The category "token" is the same as in the token connection form, so
     * consumers tell the two apart by the array they arrive in.
     */
    private JSONObject toJSONObject(IFMETokenService webService) {
        JSONObject json = new JSONObject();

        json.put("name", webService.getName());
        json.put("category", "token");
        json.put("description", webService.getDescription());
        json.put("descriptionMarkdown", webService.getMarkdownDescription());
        json.put("helpUrl", webService.getHelpURL());
        json.put("sourceWebServiceName", webService.getSourceWebServiceName());
        json.put("connectionDescription", webService.getConnectionDescription());
        json.put("connectionDescriptionMarkdown", webService.getMarkdownConnectionDescription());
        json.put("verifyCertificate", webService.getVerifySslCertDefault());
        json.put("accessTokenUrl", webService.getAccessTokenURL());
        json.put("accessTokenRequestFormat", webService.getAccessTokenRequestFormat());
        json.put("accessTokenResponseFormat", webService.getAccessTokenResponseFormat());
        json.put("expiryTimeResponseFormat", webService.getExpiryTimeResponseFormat());
        json.put("expiryTimeFormat", webService.getExpiryTimeFormat());
        // The enum is mapped through getExpiryTimeType to a fixed lower-case word instead of being
        // written by its constant name.
        json.put("expiryTimeType", getExpiryTimeType(webService.getExpiryTimeType()));
        json.put("authorizationHeaderFormat", webService.getAuthorizationHeaderFormat());
        json.put("accessTokenHeaders", webService.getAccessTokenHeaders());
        json.put("supportHeaderAuthorization", webService.supportHeaderAuthorization());
        json.put("supportQueryStringAuthorization", webService.supportQueryStringAuthorization());
        json.put("apiTokenItemName", webService.getApiTokenItemName());

        // Each entry from getJsonParameters is passed to a JSONObject constructor, so "parameters"
        // holds an array with one JSON object per entry.
        json.put("parameters", webService.getJsonParameters().stream().map(JSONObject::new).toList());

        return json;
    }

    /**
     * This switch expression has no default, so a null timeType throws NullPointerException, and
     * adding a constant to the enum stops this method from compiling until a case is added. For
     * example, TIMEDATE returns "date".
     */
    private String getExpiryTimeType(FMETimeType timeType) {
        return switch(timeType) {
            case TIMEDURATION -> "duration";
            case TIMEDATE -> "date";
            case TIMESTAMP -> "timestamp";
        };
    }

    /**
     * Basic services add only the lower-cased authentication method to the fields that all service
     * forms share.
     */
    private JSONObject toJSONObject(IFMEBasicService webService) {
        JSONObject json = new JSONObject();

        json.put("name", webService.getName());
        json.put("category", "basic");
        json.put("description", webService.getDescription());
        json.put("descriptionMarkdown", webService.getMarkdownDescription());
        json.put("helpUrl", webService.getHelpURL());
        json.put("sourceWebServiceName", webService.getSourceWebServiceName());
        json.put("connectionDescription", webService.getConnectionDescription());
        json.put("connectionDescriptionMarkdown", webService.getMarkdownConnectionDescription());
        json.put("verifyCertificate", webService.getVerifySslCertDefault());
        json.put("authenticationMethod", webService.getAuthenticationMethod().toString().toLowerCase());

        return json;
    }

    /**
     * OAuth 1 services carry the consumer credentials and the request-token, access-token,
     * authorization and callback endpoints.
     */
    private JSONObject toJSONObject(IFMEOAuthV1Service webService) {
        JSONObject json = new JSONObject();

        json.put("name", webService.getName());
        json.put("category", "oauthV1");
        json.put("description", webService.getDescription());
        json.put("descriptionMarkdown", webService.getMarkdownDescription());
        json.put("helpUrl", webService.getHelpURL());
        json.put("sourceWebServiceName", webService.getSourceWebServiceName());
        json.put("connectionDescription", webService.getConnectionDescription());
        json.put("connectionDescriptionMarkdown", webService.getMarkdownConnectionDescription());
        json.put("verifyCertificate", webService.getVerifySslCertDefault());
        json.put("consumerKey", webService.getConsumerKey());
        json.put("consumerSecret", webService.getConsumerSecret());
        json.put("requestTokenUrl", webService.getRequestTokenURL());
        json.put("accessTokenUrl", webService.getAccessTokenURL());
        json.put("authorizationUrl", webService.getAuthorizationURL());
        json.put("callbackUrl", webService.getCallbackURL());
        return json;
    }

    /**
     * OAuth 2 services carry client credentials, endpoints, request formats, header data and PKCE
     * settings, plus the earlier client credentials grouped under priorClients.
     */
    private JSONObject toJSONObject(IFMEOAuthV2Service webService) {
        JSONObject json = new JSONObject();

        json.put("name", webService.getName());
        json.put("category", "oauthV2");
        json.put("description", webService.getDescription());
        json.put("descriptionMarkdown", webService.getMarkdownDescription());
        json.put("helpUrl", webService.getHelpURL());
        json.put("sourceWebServiceName", webService.getSourceWebServiceName());
        json.put("connectionDescription", webService.getConnectionDescription());
        json.put("connectionDescriptionMarkdown", webService.getMarkdownConnectionDescription());
        json.put("verifyCertificate", webService.getVerifySslCertDefault());
        json.put("clientID", webService.getClientID());
        json.put("clientSecret", webService.getClientSecret());
        json.put("authorizationUrl", webService.getAuthorizationURL());
        json.put("authorizationCodeForTokenUrl", webService.getAuthCodeForTokenURL());
        json.put("tokenRefreshUrl", webService.getTokenRefreshURL());
        json.put("tokenRefreshRequestFormat", webService.getTokenRefreshRequestFormat());
        json.put("redirectUri", webService.getRedirectURI());
        json.put("supportHeaderAuthorization", webService.supportHeaderAuthorization());
        json.put("supportQueryStringAuthorization", webService.supportQueryStringAuthorization());
        json.put("clientSecretRequired", webService.clientSecretRequired());
        json.put("apiTokenItemName", webService.getApiTokenItemName());
        json.put("userAgent", webService.getUserAgent());
        json.put("authorizationCodeForTokenHeaders", webService.getAuthCodeForTokenHeaders());
        json.put("tokenRefreshHeaders", webService.getTokenRefreshHeaders());

        // The three prior-client lists are read as parallel arrays, where index i of the IDs,
        // secrets and states forms one entry. The loop length comes from the ID list, so the other
        // two lists must be at least as long or get(i) throws IndexOutOfBoundsException. For
        // example, two IDs with two secrets and two states give two entries, and an empty ID list
        // writes an empty array.
        JSONArray priorClients = new JSONArray();
        for(int i=0; i<webService.getPriorClientIDs().size(); i++){
            JSONObject priorClient = new JSONObject();
            priorClient.put("clientID", webService.getPriorClientIDs().get(i));
            priorClient.put("clientSecret", webService.getPriorClientSecrets().get(i));
            priorClient.put("clientState", webService.getPriorClientStates().get(i));
            priorClients.put(priorClient);
        }
        json.put("priorClients", priorClients);

        json.put("pkceCodeChallengeMethod", webService.getPKCECodeChallengeMethod());
        json.put("pkceCodeVerifierLength", webService.getPKCECodeVerifierLength());
        json.put("authCodeForTokenRequestFormat", webService.getAuthCodeForTokenRequestFormat());
        return json;
    }
}
