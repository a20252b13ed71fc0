/*
 * Saves automation status per request id in the database and reads it back. put writes a node
 * status or an automation status as XML text under a ROOT element, or the literal marker DONE.
 * remove reads the stored text, decodes it into the matching object, and deletes the row only when
 * something was found. Database failures are logged, not passed on to callers.
 */
package COM.elrolix.fmeserver.automation;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.automation.FMEAutomationNodeStatus;
import COM.elrolix.fmeserver.api.automation.FMEAutomationStatus;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNodeStatus;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationStatus;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class AutomationStatusTrackerDB extends ManagerBase implements IAutomationStatusTracker {
  private final MessageLogger messageLogger;

  public AutomationStatusTrackerDB(FMEServerDBConnectionPool databaseConnectionPool, MessageLogger msgLogger,
      IFMEResourceBundle resourceBundle) {
    super(databaseConnectionPool, msgLogger, resourceBundle);
    this.messageLogger = msgLogger;
  }

  @Override
  public void put(UUID requestId, IFMEAutomationNodeStatus status) {
    try {
      // Errors are logged and swallowed, so a caller cannot tell whether the status was stored.
      execute(() -> db_.insertAutomationStatus(requestId, encodeStatus(status)));
    } catch (FMEServerException e) {
      messageLogger.error(e.getLocalizedMessage());
      messageLogger.logStackTrace(e);
    }
  }

  @Override
  public void put(UUID requestId, IFMEAutomationStatus status) {
    try {
      execute(() -> db_.insertAutomationStatus(requestId, encodeStatus(status)));
    } catch (FMEServerException e) {
      messageLogger.error(e.getLocalizedMessage());
      messageLogger.logStackTrace(e);
    }
  }

  @Override
  public void put(UUID requestId) {
    try {
      // Stores the plain marker DONE instead of XML, and getStatus checks for this exact text
      // before any XML parsing.
      execute(() -> db_.insertAutomationStatus(requestId, "DONE"));
    } catch (FMEServerException e) {
      messageLogger.error(e.getLocalizedMessage());
      messageLogger.logStackTrace(e);
    }
  }

  @Override
  public Object remove(UUID requestId) {

    Object status;
    try {
      status = getStatus(requestId);

      if (status != null) {
        execute(() -> db_.deleteAutomationStatus(requestId));
      }

      return status;
    } catch (FMEServerException e) {
      messageLogger.error(e.getLocalizedMessage());
      messageLogger.logStackTrace(e);
    }
    return null;
  }

  private Object getStatus(UUID requestId) throws FMEServerException {
    return execute(() -> {
      try (ResultSet rs = db_.getAutomationStatusById(requestId)) {
        if (!rs.next()) {
          return null;
        }
        String status = rs.getString(1);
        if (status == null || status.isEmpty()) {
          return null;
        }
        if (status.equals("DONE")) {
          return "DONE";
        }
        // Node status is tried first. When its decoder returns null, the same text is parsed again
        // and decoded as an automation status. Text that is not well-formed XML makes
        // parseResponse throw FMEServerException.
        IFMEAutomationNodeStatus automationNodeStatus = FMEAutomationNodeStatus.decodeFrom(parseResponse(status));
        if (automationNodeStatus != null) {
          return automationNodeStatus;
        }
        IFMEAutomationStatus automationStatus = FMEAutomationStatus.decodeFrom(parseResponse(status));
        if (automationStatus != null) {
          return automationStatus;
        }
        return null;
      }
    });
  }

  /**
   * Wraps dom4j's DocumentException in FMEServerException so callers handle one exception type,
   * and returns the root element the decoders read from.
   */
  private Element parseResponse(String response) throws FMEServerException {
    try {
      Document xmlDoc = DocumentHelper.parseText(response);
      return xmlDoc.getRootElement();
    } catch (DocumentException e) {
      throw new FMEServerException(e);
    }
  }

  static private String encodeStatus(IFMEAutomationNodeStatus status) {
    // The status writes itself into the ROOT element through encodeTo, and the whole document is
    // serialized to the text that getStatus later parses.
    Document document = DocumentHelper.createDocument();
    Element root = document.addElement("ROOT");
    status.encodeTo(root);
    return document.asXML();
  }

  static private String encodeStatus(IFMEAutomationStatus status) {
    Document document = DocumentHelper.createDocument();
    Element root = document.addElement("ROOT");
    status.encodeTo(root);
    return document.asXML();
  }
}
