package COM.elrolix.fmeserver.api.event;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;
import java.util.Map;

/**
 * Creates and submits system events, and lists their message schemas.
 */
public interface IFMESystemEventManager
{
	IFMESystemEvent createEvent(String name, Map<String, String> header, String body);

	void submitEvent(IFMESystemEvent event) throws FMEServerException;

	/** Stores the system event's configuration, and its topic when that does not exist (internal sessions only). */
	void setupSystemEventConfig(IFMESystemEventConfig config) throws FMEServerException;

	/**
	 * @param directives null for all schemas, else SYSEVENT_LIMIT holds the limit filter
	 */
	List<IFMESystemEventMessageSchema> getEventSchemas(Map<String, String> directives) throws FMEServerException;
}
