/*
 * Specializes AuthFilter for REST requests. A form-login setting becomes session-based security. A
 * default user built from duser and dpass is supplied when the enable-default-user init parameter
 * is true and the properties define one.
 */
package COM.elrolix.fmeserver.webui;

import COM.elrolix.webservices.security.FMEServerUser;

public class AuthRESTFilter extends AuthFilter
{
    @Override
    protected SecurityMode getSecurityMode()
    {
        SecurityMode eMode = super.getSecurityMode();
        
        if (eMode == SecurityMode.Form)
            return SecurityMode.Session;
        
        return eMode;
    }
    
    @Override
    protected FMEServerUser getDefaultUser()
    {
        if(isDefaultUserEnabled()) {
            ApplicationProperties props = ApplicationProperties.getInstance(super.getConfig().getServletContext());
            if(props.isDefaultUser())
                return new FMEServerUser(props.duser, props.dpass);
            return null;
        }
        return super.getDefaultUser();
    }
    
    public boolean isDefaultUserEnabled(){
        // A missing parameter means disabled; any case of "true" enables it.
        String sDefaultUserEnabled = super.getConfig().getInitParameter("enable-default-user");
        if(sDefaultUserEnabled != null) 
            return Boolean.parseBoolean(sDefaultUserEnabled.toLowerCase());
        else return false;
    }
}
