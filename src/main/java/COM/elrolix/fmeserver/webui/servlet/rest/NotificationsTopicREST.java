/*
 * Exposes notification topics as a CRUD ExtJS JSON store under the "topics" root, converting
 * server IFMETopic objects to Topic beans. Incoming JSON is checked by a validator that init loads
 * from an XML rule file with uniqueness checks off, so init must run before validate. The
 * notification manager comes from a helper that rejects a missing manager with a
 * ConnectionException. Adds and updates send a topic built from the bean and return that same bean
 * rather than rereading it.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.webui.Util;
import COM.elrolix.fmeserver.webui.beans.notifications.Topic;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.ConnectionException;
import COM.elrolix.web.conn.NotifierConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.servlet.HttpExtJSONStoreModel;
import COM.elrolix.web.servlet.HttpRESTModel;
import COM.elrolix.web.servlet.ParamException;
import COM.elrolix.web.servlet.RESTException;
import COM.elrolix.web.validator.LoggerReporter;
import COM.elrolix.web.validator.XMLValidator;
import COM.elrolix.web.validator.XMLValidatorSession;

import java.net.MalformedURLException;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.json.JSONObject;

/**
 * Topic ReST service.
 */
public class NotificationsTopicREST
  extends HttpExtJSONStoreModel<Topic>
{
  public NotificationsTopicREST()
  {
    super("topics");
  }

  @Override
  public void init()
    throws ServletException
  {
    super.init();

    try
    {
      // Rules come from the topic form-validation resource, and disabling the "unique" processor
      // turns uniqueness checks off. A bad URL or an unreadable rule document ends init with a
      // ServletException.
      vdtor_ = new XMLValidator(getServletContext().getResource("/form-validation/notifications/topic.xml"));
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
      // Returns the validator's verdict on the posted JSON. A DocumentException is rethrown as the
      // unchecked IllegalStateException because validate declares no checked exceptions.
      return XMLValidatorSession.run(vdtor_, logreporter_, obj);
    }
    catch(DocumentException e)
    {
      throw new IllegalStateException(e);
    }
  }

  @Override
  protected Topic getObject(HttpServletRequest request, Pather ident)
    throws ServletException, RESTException
  {
    try
    {
      IFMENotificationManager notifman = getNotifMan(request);

      // The existence check comes first, so an unknown topic name ends in an EExist ParamException
      // naming the leaf before getTopic is called.
      if(!notifman.topicExists(ident.leaf()))
      {
        throw new ParamException(RESTException.ErrorCodes.EExist, ident.leaf());
      }
      // This path builds the bean with the Topic constructor, while the collection paths use
      // Topic.from.
      return new Topic(notifman.getTopic(ident.leaf()));
    }
    catch(FMEServerException e)
    {
      throw new ServletException(e);
    }
  }

  /**
   * Tags the Topic class for serialization.
   */
  @Override
  protected SerializationProps applySerializationProps(SerializationProps props)
  {
    props.tagClass(Topic.class);

    return props;
  }

  //------------------------------------------------------------------
  // ExtJS Support
  //------------------------------------------------------------------

  private XMLValidator             vdtor_;
  /**
   * Reporter named after this class that collects validation messages; vdtor_ beside it is
   * assigned only in init.
   */
  private final LoggerReporter     logreporter_ = new LoggerReporter(NotificationsTopicREST.class.getName());

  private IFMENotificationManager getNotifMan(HttpServletRequest request)
    throws ConnectionException
  {
    IFMENotificationManager notifman = NotifierConnectionManager.getNotMan(request, this);

    // A null manager is turned into a ConnectionException, so this helper either returns a
    // non-null manager or throws.
    if (notifman == null) {
      throw new ConnectionException("Missing notification server");
    }

    return notifman;
  }


  @Override
  protected Topic createObject(HttpServletRequest request, Pather ident)
    throws ServletException
  {
    // Returns an empty Topic; nothing is sent to the server here.
    return new Topic();
  }

  @Override
  protected Topic addObject(HttpServletRequest request, Pather ident, Topic pojo)
    throws ServletException, RESTException
  {
    try
    {
      IFMENotificationManager notifman = getNotifMan(request);

      // The bean is converted into a server topic with the manager's help and then added. The
      // reply is the bean as posted, not a reread from the server.
      notifman.addTopic(pojo.createTopic(notifman));

      return pojo;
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
      // Returns the manager's boolean answer for removing the topic named by the path leaf.
      return getNotifMan(request).removeTopic(path.leaf());
    }
    catch(FMEServerException e)
    {
      throw new ServletException(e);
    }
  }

  @Override
  protected Topic putObject(HttpServletRequest request, Pather ident, Topic pojo)
    throws ServletException, RESTException
  {
    IFMENotificationManager notifman = getNotifMan(request);

    try
    {
      // Updates with the topic built from the bean; as in addObject, the posted bean itself is
      // returned, and the path leaf is not used.
      notifman.updateTopic(pojo.createTopic(notifman));

      return pojo;
    }
    catch(FMEServerException e)
    {
      throw new ServletException(e);
    }
  }

  @Override
  protected Collection<Topic> getRootCollection(HttpServletRequest request) throws ServletException, RESTException
  {
    try
    {
      // Null is passed as the argument, so no TOPIC_LIMIT is sent; the wrapping collection
      // converts each entry through Topic.from.
      final List<IFMETopic> events = getNotifMan(request).getTopics(null);

      return new FilteredCollection<Topic, IFMETopic>(events)
      {
        @Override
        protected Topic form(IFMETopic object)
        {
          return Topic.from(object);
        }

        @Override
        public int size()
        {
          // Size is taken from the raw list of topics the server returned.
          return events.size();
        }
      };
    }
    catch (FMEServerException e)
    {
      throw new ServletException(e);
    }
  }

  @Override
  protected HttpRESTModel.Slice<Topic> getRootCollection(HttpServletRequest request, int nOffset, int nQuantity)
    throws ServletException, RESTException
  {
    IFMENotificationManager notifman = getNotifMan(request);

    try
    {
      // TOPIC_LIMIT carries offset and quantity joined by a space, so offset 10 with quantity 5
      // sends "10 5".
      final List<IFMETopic> events = notifman.getTopics(Util.mapmake("TOPIC_LIMIT", nOffset + " " + nQuantity));

      // The converted page is paired with getNumTopics(null) as the total count, so the store
      // receives the full count along with one page.
      return new HttpRESTModel.Slice<Topic>(new FilteredCollection<Topic, IFMETopic>(events)
      {
        @Override
        protected Topic form(IFMETopic object)
        {
          return Topic.from(object);
        }

        @Override
        public int size()
        {
          return events.size();
        }
      }, notifman.getNumTopics(null));
    }
    catch (FMEServerException e)
    {
      throw new ServletException(e);
    }
  }

}
