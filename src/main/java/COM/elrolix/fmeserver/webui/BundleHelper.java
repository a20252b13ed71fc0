/*
 * Loads the bundle named bundleBaseName plus '.' plus sBundleName (base x with name login gives
 * x.login) for the configured locale from the resources directory, wrapped in a
 * ResourceBundleMapInterface.
 */
package COM.elrolix.fmeserver.webui;

import COM.elrolix.fmeserver.webui.beans.ResourceBundleMapInterface;
import COM.elrolix.utility.i18n.FMEResourceManager;

import javax.servlet.ServletContext;

public class BundleHelper
{
    static public ResourceBundleMapInterface loadBundle(ServletContext ctx, String sBundleName)
    {
        ApplicationProperties props = ApplicationProperties.getInstance(ctx);
        return new ResourceBundleMapInterface(FMEResourceManager.getResourceBundle(
            props.locale,
            props.bundleBaseName + '.' + sBundleName,
            props.resources.getAbsolutePath()));
    }
}
