/*
 * Declares the contract for managing system events: paged reads of event configs, message schemas
 * and config parameter schemas, counts that go with each paged list, lookups by name, and reading,
 * counting and deleting completed events. Most methods throw FMEServerException, so callers must
 * handle it on nearly every call.
 */
package COM.elrolix.fmeserver.events;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfigParameterSchema;
import COM.elrolix.fmeserver.api.event.IFMESystemEventInfo;
import COM.elrolix.fmeserver.api.event.IFMESystemEventMessageSchema;

import java.util.List;

@SuppressWarnings("unused")
public interface ISystemEventManager {
	boolean eventEnabled(String eventName) throws FMEServerException;
	
	/**
	 * Returns one page of configs, starting at offset and holding up to rowCount entries; pair it
	 * with getNumEventConfigs to know the total when paging.
	 */
	List<IFMESystemEventConfig> getEventConfigs(long offset, long rowCount) throws FMEServerException;
	void updateSystemEventConfig(IFMESystemEventConfig config) throws FMEServerException;
	void importUpdateSystemEventConfig(IFMESystemEventConfig config) throws FMEServerException;
	long getNumEventConfigs() throws FMEServerException;
	boolean eventConfigExists(String name) throws FMEServerException;
	IFMESystemEventConfig getEventConfig(String name) throws FMEServerException;
	
	
	/**
	 * Unlike the other paged reads, this one declares no checked exception, so callers need no
	 * catch for it.
	 */
	List<IFMESystemEventMessageSchema> getEventSchemas(long offset, long rowCount);
	long getNumEventSchemas() throws FMEServerException;
	IFMESystemEventMessageSchema getEventSchema(String name) throws FMEServerException;
	
	List<IFMESystemEventConfigParameterSchema> getConfigParameterSchemas(long offset, long rowCount) throws FMEServerException;
	long getNumConfigParameterSchemas() throws FMEServerException;
	IFMESystemEventConfigParameterSchema getConfigParameterSchema(String name) throws FMEServerException;
	
	List<IFMESystemEventInfo> getCompletedEvents(long offset, long rowCount) throws FMEServerException;
	/**
	 * Selects completed events by event name within a start and end time, rather than by page
	 * position.
	 */
	List<IFMESystemEventInfo> getCompletedEvents(String name, long startTime, long endTime) throws FMEServerException;
	long getNumCompletedEvents() throws FMEServerException;
	long getNumCompletedEvents(String name) throws FMEServerException;
	boolean deleteCompletedSystemEventsByDate(long startDate) throws FMEServerException;
	boolean deleteCompletedSystemEvents(long[] eventIDs) throws FMEServerException;
	boolean deleteAllCompletedSystemEvents() throws FMEServerException;
	
	/**
	 * Enables or disables an event by name; eventEnabled reports the resulting state.
	 */
	void enableEvent(String name) throws FMEServerException;
	void disableEvent(String name) throws FMEServerException;
}
