/*
 * Lists notification subscribers as an ExtJS JSON store under the "subscribers" root. The raw
 * property accessor is hidden from default serialization. In its place, serialize adds a
 * "properties" object built from that accessor by a Sencha GUI type formatter with the
 * FMESUBSCRIBERSCHEMA schema name. Server errors are split into authentication, authorization or
 * general servlet failures.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.utility.gui.GUILinesException;
import COM.elrolix.utility.gui.GUITypesHelper;
import COM.elrolix.utility.gui.SenchaGUITypeFormatter4;
import COM.elrolix.web.conn.AuthenticationFailureException;
import COM.elrolix.web.conn.AuthorizationFailureException;
import COM.elrolix.web.conn.NotifierConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.marshaling.writer.SerializeException;
import COM.elrolix.web.servlet.HttpExtJSONStoreModel;
import COM.elrolix.web.servlet.RESTException;

import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ReST for working with subscribers in the Notifications 
 * Repository.
 */
public class NotificationsSubscriberREST
  extends HttpExtJSONStoreModel<IFMESubscriber>
{
  public NotificationsSubscriberREST()
  {
    super("subscribers");
  }

  /**
   * Hides the subscriber's property accessor from serialization.
   */
  @Override
  protected SerializationProps applySerializationProps(SerializationProps props)
  {
    props.hideProps(IFMESubscriber.class, new String[]{"propertyAccessor"});

    return props;
  }

  //------------------------------------------------------------------
  // HttpJSONModel / HttpRESTModel Implementations
  //------------------------------------------------------------------

  @Override
  protected Collection<IFMESubscriber> getRootCollection(HttpServletRequest request) throws ServletException, RESTException
  {
    // The manager is fetched outside the try block, so an exception raised while getting it is not
    // converted by the catch below.
    IFMENotificationManager notman = NotifierConnectionManager.getNotMan(request, this);

    try
    {
      return notman.getSubscribers(null);
    }
    catch (FMEServerException e)
    {
      // Only the AUTHENTICATION and AUTHORIZATION types get dedicated exceptions; any other type
      // drops out of the switch to the ServletException.
      switch(e.getExceptionType())
      {
        case AUTHENTICATION:
          throw new AuthenticationFailureException(e);

        case AUTHORIZATION:
          throw new AuthorizationFailureException(e);
      }
      throw new ServletException(e);
    }
  }

  @Override
  protected Object serialize(Object node) throws SerializeException
  {
    // The base serialization runs first. For subscriber nodes its result is treated as a
    // JSONObject and extended, and other nodes are returned as produced.
    Object obj = super.serialize(node);

    if(node instanceof IFMESubscriber)
    {
      IFMESubscriber subscr = (IFMESubscriber)node;

      // The formatter's toNative output for the subscriber's property accessor is stored under the
      // "properties" key. It is built with a default GUI types factory, the FMESUBSCRIBERSCHEMA
      // schema name and a null last argument.
      try
      {
        ((org.json.JSONObject)obj).put("properties", new SenchaGUITypeFormatter4().toNative(GUITypesHelper.createDefaultFactory(), subscr.getPropertyAccessor(), "FMESUBSCRIBERSCHEMA", null));
      }
      catch (JSONException e)
      {
        // Both JSON and GUI-lines failures are wrapped as SerializeException, the only checked
        // exception serialize declares.
        throw new SerializeException(e);
      }
      catch (GUILinesException e)
      {
        throw new SerializeException(e);
      }
    }
    return obj;
  }
}
