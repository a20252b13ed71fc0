/*
 * Lists and updates the permissions of one user role within one category, as a JSON store resource
 * named "perms". Both role and category must be given as request parameters. The category
 * "General" is handled specially: its entries are all permissions of every security category,
 * wrapped as UIPermissionBean. Any other category uses the application resources of that category,
 * wrapped as RolePermissionBean. An update saves the bean through the security manager.
 * Authorization failures become EAuth, and other server failures become ServletException.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMEPermission;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.webui.Util;
import COM.elrolix.fmeserver.webui.beans.security.IRolePermission;
import COM.elrolix.fmeserver.webui.beans.security.RolePermissionBean;
import COM.elrolix.fmeserver.webui.beans.security.UIPermissionBean;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.servlet.HttpExtJSONStoreModel;
import COM.elrolix.web.servlet.ParamException;
import COM.elrolix.web.servlet.RESTException;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST service for UI Role Permissions
 * 
 */
public class UIPermissionsREST
extends HttpExtJSONStoreModel<IRolePermission>
{
    public UIPermissionsREST(){
        super("perms");
        super.setBatch(true);
    }

  protected SerializationProps applySerializationProps(SerializationProps props_)
  {
    props_.tagClass(IRolePermission.class);
    return props_;
  }
  
  @Override
  protected IRolePermission getObject(HttpServletRequest req, JSONObject jsobj) throws ServletException, RESTException 
  {
    try{
        // Role and category come from query parameters, while the item name comes from the JSON
        // record.
        String sCategory = req.getParameter("category");
        String role = req.getParameter("role");
        
        if (role == null){
            throw new ParamException(RESTException.ErrorCodes.ENull, "role");
        }
        
        if (sCategory == null){
          throw new ParamException(RESTException.ErrorCodes.ENull, "category");
        }else{
          
          IFMESecurityManager secman = ConnectionManager.getServer(req, this).getSecurityManager();
          //Ensure that the requested role exists
          if (null == secman.getUserRole(role)){
              throw new ParamException(RESTException.ErrorCodes.EExist, role);
          }
          
          // With org.json, a missing "name" key throws JSONException, which becomes a
          // ServletException below.
          String sItemName = (String) jsobj.get("name"); 
          
          if(sCategory.equals("General")){
              
              for (IFMECategory cat : secman.getCategories(null)){  
                
                for (IFMEPermission perm : cat.getCategoryPermissions()){
                    // The first permission whose name matches, in category order, wins. Later
                    // categories are not searched.
                    if (perm.getName().equals(sItemName)){
                        return new UIPermissionBean(cat, perm, role);
                    }
                }
                  
              }  
              
              // No category holds a permission with that name.
              throw new ParamException(RESTException.ErrorCodes.EExist, sItemName);

              
              
              
          }else{ 
              return new RolePermissionBean(
                      secman.getApplicationResource(sCategory, sItemName),
                      role
                      );
          }
        }
    } catch (FMEServerException e) {
        // Only authorization failures map to EAuth, and they keep the server exception as the
        // cause.
        if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.AUTHORIZATION)
          throw new RESTException(RESTException.ErrorCodes.EAuth, e);
        throw new ServletException (e);
    } catch (JSONException e) {
        throw new ServletException(e);
    }

  }
  
  @Override
  protected IRolePermission putObject(HttpServletRequest req, IRolePermission pojo) throws ServletException, RESTException 
  {
      try {
          // The bean saves itself through the security manager of the request's connection and is
          // then returned unchanged.
          pojo.save(ConnectionManager.getServer(req, this).getSecurityManager()); 
          return pojo;
      } catch (FMEServerException e) {
        if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.AUTHORIZATION)
          throw new RESTException(RESTException.ErrorCodes.EAuth, e);
        throw new ServletException (e);
      }
  }
  
  protected Collection<IRolePermission> getRootCollection(HttpServletRequest request_)
  throws ServletException, RESTException
  {
    final String role = request_.getParameter("role");
    final String category = request_.getParameter("category");
    
    if (role == null){
        throw new ParamException(RESTException.ErrorCodes.ENull, "role");
    }
    
    if (category == null){
      throw new ParamException(RESTException.ErrorCodes.ENull, "category");
    }
    
    try{
      
        IFMESecurityManager secman = ConnectionManager.getServer(request_, this).getSecurityManager();
        Collection<IRolePermission> root;
        // For "General", every permission of every category is wrapped at once in a new list.
        if(category.equals("General")){
          root = new ArrayList<IRolePermission>();
                      
          for (IFMECategory cat : secman.getCategories(null)){  
            
            for (IFMEPermission perm : cat.getCategoryPermissions()){
                root.add(
                        new UIPermissionBean(cat, perm, role)
                );
            }
              
          }  
          
          
        }else{
          // The limit value is "0 " followed by the number of resources in the category. For
          // example, 12 resources give "0 12".
          Collection<IFMEApplicationResource> appresss = secman.getApplicationResources(
                  Util.mapmake(
                          "APPRESOURCE_LIMIT",
                          "0 " + secman.getNumApplicationResources(Util.mapmake("CATEGORY", category)),
                          "CATEGORY", category
                  )
          );
  
          
          // Lazily wraps the resources of the requested category
          root = new FilteredCollection<IRolePermission, IFMEApplicationResource>(appresss){
            @Override
            protected IRolePermission form(IFMEApplicationResource search) {
              return new RolePermissionBean(search, role);
            }
            @Override
            protected boolean meetsCriteria(IFMEApplicationResource proposedObject){
              // Keeps only resources whose category equals the requested one, ignoring case.
              return proposedObject.getCategory().equalsIgnoreCase(category);
            }
          };          
        }

        
        return root;
    } catch (FMEServerException e) {
        if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.AUTHORIZATION)
          throw new RESTException(RESTException.ErrorCodes.EAuth, e);
        throw new ServletException (e);
    }
  }
}
