/*
 * Keeps notification request progress in database rows, one row per request and recipient, where a
 * recipient is a subscriber name or an aggregator id as text. add writes each row with a blank
 * status, setStatus and complete later fill a row in, isRequestComplete checks that no row of the
 * request is still blank, getStatus reads one row back, and remove passes the request id to the
 * delete call. Statuses are stored as XML text built by encodeStatus and read back through
 * parseResponse. Each operation runs its database work inside a Transaction or
 * TransactionWithoutReturn handed to the inherited execute.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.notification.FMESubscriptionStatus;
import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class NotificationRequestTrackerDB extends ManagerBase implements INotificationRequestTracker {

   //the log
   private MessageLogger messageLogger;
   /**
    * Constructor for the class.
    * @param pool The connection pool to the database.
    * @param messageLogger The application message logger.
    * @param resourceBundle The application resource bundle.
    */
   public NotificationRequestTrackerDB(FMEServerDBConnectionPool pool, MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
      super(pool, messageLogger, resourceBundle);
      // The logger is kept in this class so the inner transaction in isRequestComplete can build
      // its error message.
      this.messageLogger = messageLogger;
   }

   @Override
   public void add(final UUID requestId, final Collection<String> subscribers, final Collection<UUID> aggregatorIds) throws FMEServerException {
      execute(new TransactionWithoutReturn() {
               public void execute() throws FMEServerException, SQLException {
                  // A blank status marks the row as not answered yet, because isRequestComplete
                  // and getStatus treat null and empty alike as unanswered. Any non-blank write by
                  // setStatus or complete then marks the row as answered.
                  final String kUnsetSubscriptionStatus = ""; //we want a non-null value
                  for (String subscriber : subscribers) {
                     db_.insertNotifReqTracker(requestId, subscriber, kUnsetSubscriptionStatus);
                  }
                  // Aggregator ids are stored by their string form in the same column as
                  // subscriber names, so complete converts the id with toString to find its row.
                  for (UUID aggregatorId : aggregatorIds) {
                     db_.insertNotifReqTracker(requestId, aggregatorId.toString(), kUnsetSubscriptionStatus);
                  }
               }
            });
   }

   @Override
   public void remove(final UUID requestId) throws FMEServerException {
     execute(new Transaction() {
         public Object execute() throws SQLException {
            return db_.deleteNotifReqTrackerByID(requestId);  //the return value is not used
         }
     });
   }

   @Override
   public boolean isRequestComplete(final UUID requestId) throws FMEServerException {
     // Scans every row of the request and returns false at the first one whose third column is
     // null or empty, so rows holding DONE and a blank give false. True comes only when rows exist
     // and all of them are filled. A request with no rows raises an FMEServerException instead of
     // returning false.
     final Object result = execute(new Transaction() {
         public Object execute() throws SQLException, FMEServerException {
            boolean isValidRecord = false;
            try (ResultSet rs = db_.getNotifReqTrackerByID(requestId)) {
               while (rs.next()) {
                  isValidRecord = true;
                  String subscriptionStatus = rs.getString(3);
                  if (subscriptionStatus == null || subscriptionStatus.isEmpty()) {
                     return false;
                  }
               }
               if (!isValidRecord) {
                  throw new FMEServerException(messageLogger.getMessage(407100));
               }
               return true;
            }

         }
      });
      // The transaction result is the Boolean produced above, so this cast holds.
      return ((Boolean) result).booleanValue();
   }

   @Override
   public Optional<IFMESubscriptionStatus> getStatus(final UUID requestId, final String subscriber) throws FMEServerException {
     final Object result = execute(new Transaction() {
         public Object execute() throws SQLException, FMEServerException {
            try (ResultSet rs = db_.getNotifReqTrackerBySubAggID(requestId, subscriber)) {
               // Only the first matching row is read. No row and a blank status both give an empty
               // Optional, so a caller cannot tell an unknown recipient from one that has not
               // answered yet.
               if (rs.next()) {
                  String subscriptionStatus = rs.getString(3);
                  if (subscriptionStatus == null || subscriptionStatus.isEmpty()) {
                     return Optional.empty();
                  }
                  // Turns the stored text back into XML and hands its root element to
                  // getStatusFromNode, which reverses what encodeStatus wrote.
                  return Optional.of(FMESubscriptionStatus.getStatusFromNode(parseResponse(subscriptionStatus)));
               }
            }

            return Optional.empty();
         }
      });
      return (Optional<IFMESubscriptionStatus>) result;

   }

   @Override
   public void setStatus(final UUID requestId, final String subscriber, final IFMESubscriptionStatus status) throws FMEServerException {
      execute(new TransactionWithoutReturn() {

         public void execute() throws FMEServerException, SQLException {
            // A null status is stored as a Valid status, so the row still becomes non-blank and
            // counts as answered.
            String strStatus = status == null ? encodeStatus(new FMESubscriptionStatus(IFMESubscriptionStatus.Type.Valid))
                                          : encodeStatus(status);

            db_.updateNotifReqTrackerStatusBySubAggID(strStatus, requestId, subscriber);
         }

      });
   }

   @Override
   public void complete(final UUID requestId, final UUID aggregatorId) throws FMEServerException {
      execute(new TransactionWithoutReturn() {

         public void execute() throws FMEServerException, SQLException {
            // Any non-blank text marks the aggregator row as answered for isRequestComplete. This
            // marker is plain text, not the XML that setStatus writes.
            final String kClearSubscriptionStatus = "DONE";
            db_.updateNotifReqTrackerStatusBySubAggID(kClearSubscriptionStatus, requestId, aggregatorId.toString());
         }

     });
   }

   /**
    * Parses stored status XML and returns its root element. Malformed text surfaces as an
    * FMEServerException wrapping the dom4j DocumentException.
    */
   private Element parseResponse(String response) throws FMEServerException {
      try {
         Document xmlDoc = DocumentHelper.parseText(response);
         Element root = xmlDoc.getRootElement();
         return root;
      }
      catch (DocumentException e) {
         throw new FMEServerException(e);
      }
   }

   /**
    * Wraps the status in a new document whose root element is ROOT, lets the status write itself
    * into that root, and returns the whole document as XML text for the status column.
    */
   private static String encodeStatus(IFMESubscriptionStatus status)
   {
      Document document = DocumentHelper.createDocument();
      Element root = document.addElement("ROOT");
      status.encodeTo(root);
      return document.asXML();
   }
}
