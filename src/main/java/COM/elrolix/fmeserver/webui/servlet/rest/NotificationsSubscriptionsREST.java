/*
 * Exposes notification subscriptions as a full CRUD ExtJS JSON store under the "subscriptions"
 * root. Each request gets the notification manager through NotifierConnectionManager. Every
 * IFMESubscription it returns is turned into a Subscription bean tied to the session's
 * HttpSessionTempStore. Incoming JSON is checked by an XML-defined form validator that init loads,
 * so init must run before validate. Writes build a server configuration from the bean, send it,
 * and read the stored subscription back, so the reply reflects the server's copy.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.webui.Util;
import COM.elrolix.fmeserver.webui.beans.notifications.Subscription;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.ConnectionException;
import COM.elrolix.web.conn.NotifierConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.servlet.HttpExtJSONStoreModel;
import COM.elrolix.web.servlet.HttpRESTModel;
import COM.elrolix.web.servlet.ParamException;
import COM.elrolix.web.servlet.RESTException;
import COM.elrolix.web.upload.temp.HttpSessionTempStore;
import COM.elrolix.web.validator.LoggerReporter;
import COM.elrolix.web.validator.XMLValidator;
import COM.elrolix.web.validator.XMLValidatorSession;

import java.net.MalformedURLException;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.DocumentException;
import org.json.JSONObject;

/**
 * ReST for working with Subscription objects in the Notifications Repository.
 */
public class NotificationsSubscriptionsREST
  extends HttpExtJSONStoreModel<Subscription>
{
  public NotificationsSubscriptionsREST()
  {
    super("subscriptions");
  }

  /**
   * Property tag settings for the CRUD.
   */
  @Override
  protected SerializationProps applySerializationProps(SerializationProps props)
  {
    props.tagClass(Subscription.class);

    return props;
  }

  //------------------------------------------------------------------
  // ExtJS Support
  //------------------------------------------------------------------

  private XMLValidator             vdtor_;
  /**
   * Reporter named after this class that receives validation messages from each validate call; the
   * validator beside it is assigned only in init.
   */
  private final LoggerReporter     logreporter_ = new LoggerReporter(NotificationsSubscriptionsREST.class.getName());

  /**
   * Loads the subscription form validator, with uniqueness checks disabled.
   */
  @Override
  public void init()
    throws ServletException
  {
   super.init();

    try
    {
      // The rules are read from a web application resource; a bad URL or an unparseable rule
      // document ends init with a ServletException.
      vdtor_ = new XMLValidator(getServletContext().getResource("/form-validation/notifications/subscription.xml"));
      vdtor_.setProcEnabled("unique", false);
    }
    catch(DocumentException e)
    {
      throw new ServletException(e);
    }
    catch (MalformedURLException e)
    {
      throw new ServletException(e);
    }
  }

  @Override
  protected boolean validate(JSONObject obj, HttpServletRequest request)
  {
    try
    {
      // Returns the validator session's verdict on the posted JSON object. A DocumentException is
      // rethrown unchecked as IllegalStateException because validate declares no checked
      // exceptions.
      return XMLValidatorSession.run(vdtor_, logreporter_, obj);
    }
    catch(DocumentException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private IFMENotificationManager getNotifMan(HttpServletRequest request)
    throws ConnectionException
  {
    // Looks up the notification manager for this request and servlet; a ConnectionException from
    // the lookup reaches callers unchanged.
    return NotifierConnectionManager.getNotMan(request, this);
  }

  @Override
  protected Collection<Subscription> getRootCollection(HttpServletRequest request) throws ServletException, RESTException
  {
    IFMENotificationManager notifman = getNotifMan(request);

    try
    {
      // Null is passed as the argument, so the subscription list is requested without a
      // CONFIG_LIMIT.
      final List<IFMESubscription> confs = notifman.getSubscriptions(null);
      // The session is held in a final local so the anonymous collection can reach it when
      // converting entries. getSession creates a session if none exists.
      final HttpSession session = request.getSession();

      // The returned collection wraps the raw list and converts each IFMESubscription into a
      // Subscription through form, each bound to the session's temp store.
      return new FilteredCollection<Subscription, IFMESubscription>(confs)
      {
        @Override
        protected Subscription form(IFMESubscription object)
        {
          return Subscription.from(object, HttpSessionTempStore.acquireInstance(session));
        }

        @Override
        public int size()
        {
          // Size comes straight from the raw list, so it counts every subscription the server
          // returned.
          return confs.size();
        }
      };
    }
    catch (FMEServerException e)
    {
      throw new ServletException(e);
    }
  }

  @Override
  protected HttpRESTModel.Slice<Subscription> getRootCollection(HttpServletRequest request, int nOffset, int nQuantity)
    throws ServletException, RESTException
  {
    IFMENotificationManager notifman = getNotifMan(request);

    try
    {
      // CONFIG_LIMIT carries offset and quantity joined by a space, so offset 0 with quantity 25
      // sends "0 25".
      final List<IFMESubscription> confs = notifman.getSubscriptions(Util.mapmake("CONFIG_LIMIT", nOffset + " " + nQuantity));
      final HttpSession session = request.getSession();

      // The converted page is paired with getNumSubscriptions(null) as the total, so the store
      // receives the full count along with just one page.
      return new HttpRESTModel.Slice<Subscription>(new FilteredCollection<Subscription, IFMESubscription>(confs)
      {
        @Override
        protected Subscription form(IFMESubscription object)
        {
          return Subscription.from(object, HttpSessionTempStore.acquireInstance(session));
        }

        @Override
        public int size()
        {
          return confs.size();
        }
      }, notifman.getNumSubscriptions(null));
    }
    catch (FMEServerException e)
    {
      throw new ServletException(e);
    }
  }

  @Override
  protected Subscription getObject(HttpServletRequest request, Pather ident)
    throws ServletException, RESTException
  {
    try
    {
      IFMENotificationManager notifman = getNotifMan(request);

      // Existence is checked first, so an unknown name ends in an EExist ParamException naming the
      // leaf before getSubscription is called.
      if(!notifman.subscriptionExists(ident.leaf()))
      {
        throw new ParamException(RESTException.ErrorCodes.EExist, ident.leaf());
      }

      return Subscription.from(notifman.getSubscription(ident.leaf()), HttpSessionTempStore.acquireInstance(request.getSession()));
    }
    catch(FMEServerException e)
    {
      throw new ServletException(e);
    }
  }

  @Override
  protected Subscription putObject(HttpServletRequest request, Pather ident, Subscription pojo)
    throws ServletException, RESTException
  {
    IFMENotificationManager notifman = getNotifMan(request);

    try
    {
      // The bean is turned into a server configuration with the manager's help and sent as an
      // update. The stored copy is then reread by the path leaf, not by the bean's own name.
      notifman.updateSubscription(pojo.createIFMEConfiguration(notifman));

      return Subscription.from(notifman.getSubscription(ident.leaf()), HttpSessionTempStore.acquireInstance(request.getSession()));
    }
    catch(FMEServerException e)
    {
      throw new ServletException(e);
    }
  }

  @Override
  protected Subscription createObject(HttpServletRequest request, Pather ident)
    throws ServletException
  {
    // A blank Subscription bound to the session's temp store; nothing is sent to the server here.
    return new Subscription(HttpSessionTempStore.acquireInstance(request.getSession()));
  }

  @Override
  protected Subscription addObject(HttpServletRequest request, Pather ident, Subscription pojo)
    throws ServletException, RESTException
  {
    IFMENotificationManager notifman = getNotifMan(request);

    try
    {
      // After adding, the subscription is read back by the name it was added under.
      notifman.addSubscription(pojo.createIFMEConfiguration(notifman));

      return Subscription.from(notifman.getSubscription(pojo.getName()), HttpSessionTempStore.acquireInstance(request.getSession()));
    }
    catch(FMEServerException e)
    {
      throw new ServletException(e);
    }
  }

  @Override
  protected boolean deleteObject(HttpServletRequest request, Pather path)
    throws ServletException, RESTException
  {
    try
    {
      // Returns the manager's boolean answer for removing the subscription named by the path leaf.
      return getNotifMan(request).removeSubscription(path.leaf());
    }
    catch(FMEServerException e)
    {
      throw new ServletException(e);
    }
  }

}
