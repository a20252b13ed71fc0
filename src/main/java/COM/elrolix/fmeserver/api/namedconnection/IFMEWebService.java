/*
 * Common accessors shared by every web-service type: descriptive and help text, the source service
 * name, derived and installed flags, and the default for SSL certificate verification.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.IEncodable;

public interface IFMEWebService extends IEncodable {
    public String getName();

    public String getDescription();

    public String getHelpURL();

    public String getSourceWebServiceName();

    public boolean isDerivedWebService();

    public boolean isInstalledWebService();

    public String getMarkdownDescription();

    public String getConnectionDescription();

    public String getMarkdownConnectionDescription();

    public boolean getVerifySslCertDefault();
}
