/*
 * Declares the server operations on automations: create, list, count, fetch, update, enable,
 * delete and trigger them, plus access to canvas, status, thumbnail, tags, node validation, logs
 * and metrics. Listing and counting come as parallel overload ladders, each adding one more
 * narrowing argument. A caller that pages a list and needs its total should therefore count with
 * the same filter, ownership, running and tag values. Every method declares FMEServerException.
 */
package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IFMEAutomationManager {
	IFMEAutomation createAutomation(String name, List<String> tags) throws FMEServerException;

	List<IFMEAutomation> getAutomations() throws FMEServerException;

	/**
	 * Paged form of the listing; getNumAutomations(String filter) takes the same filter, so the
	 * two overloads can be paired to size the pages.
	 */
	List<IFMEAutomation> getAutomations(int start, int count, String filter) throws FMEServerException;

	List<IFMEAutomation> getAutomations(int start, int count, String filter, OwnershipFilter ownership, RunningFilter running) throws FMEServerException;

	List<IFMEAutomation> getAutomations(int start, int count, String filter, OwnershipFilter ownership, RunningFilter running, String tag) throws FMEServerException;

	long getNumAutomations() throws FMEServerException;

	long getNumAutomations(String filter) throws FMEServerException;

	long getNumAutomations(String filter, OwnershipFilter ownership, RunningFilter running) throws FMEServerException;

	long getNumAutomations(String filter, OwnershipFilter ownership, RunningFilter running, String tag) throws FMEServerException;

	IFMEAutomation getAutomation(UUID automationId) throws FMEServerException;

	boolean automationExists(UUID automationId) throws FMEServerException;

	/**
	 * Takes the name and tags together, addressed by id, rather than through the setters of an
	 * IFMEAutomation object.
	 */
	void updateAutomation(UUID automationId, String name, List<String> tags) throws FMEServerException;

	/**
	 * Both this and setAutomationEnabled take the target state as a flag; only this one returns an
	 * IFMEAutomationStatus to the caller.
	 */
	IFMEAutomationStatus enableAutomation(UUID automationId, boolean enable) throws FMEServerException;
	
	void setAutomationEnabled(UUID automationId, boolean enabled) throws FMEServerException;

	void deleteAutomation(UUID automationId) throws FMEServerException;

	IFMEAutomationCanvas getCanvas(UUID automationId) throws FMEServerException;

	IFMEAutomationLogStatus getStatus(UUID automationId) throws FMEServerException;

	SchemaProperties getMessageKeys() throws FMEServerException;

	/**
	 * Overload of the no-argument form that lets the caller pass a platform and a language.
	 */
	SchemaProperties getMessageKeys(String platform, String language) throws FMEServerException;

	String getThumbnail(UUID automationId) throws FMEServerException;

	void updateThumbnail(UUID automationId, String thumbnail) throws FMEServerException;

	void addAutomationTag(String tag) throws FMEServerException;

	List<String> getAutomationTags() throws FMEServerException;

	void removeAutomationTag(String tag) throws FMEServerException;
	
	IFMEAutomationNodeStatus validateAutomationNode(IFMEAutomationNode node) throws FMEServerException;

	/**
	 * Each later overload adds context: first a map of event ids, then the id of the automation
	 * and the id of the node.
	 */
	IFMEAutomationNodeStatus validateAutomationNode(IFMEAutomationNode node, Map<String, String> eventIds) throws FMEServerException;

	IFMEAutomationNodeStatus validateAutomationNode(IFMEAutomationNode node, Map<String, String> eventIds, UUID automationId, String nodeId) throws FMEServerException;
	
	IFMEAutomationLog getAutomationLog(UUID automationId, List<IFMEAutomationLogEntry.Severity> severities, String user, int start, int count, boolean descending) throws FMEServerException;
	
	/**
	 * Same query as the overload above, further narrowed by one event id of the kind
	 * getAutomationEventIds returns.
	 */
	IFMEAutomationLog getAutomationLog(UUID automationId, UUID eventId, List<IFMEAutomationLogEntry.Severity> severities, String user, int start, int count, boolean descending) throws FMEServerException;
	
	List<IFMEAutomationEventId> getAutomationEventIds(UUID automationId) throws FMEServerException;
	
	IFMEAutomationLogFileInfo generateAutomationLogFile(UUID automationId) throws FMEServerException;
	
	/**
	 * The three trigger methods differ in their inputs: manual takes only event keys, schedule
	 * only an event id, and webhook takes both.
	 */
	void triggerAutomationByManual(UUID automationId, Map<String, String> eventKeys) throws FMEServerException;

	void triggerAutomationBySchedule(UUID automationId, UUID eventId) throws FMEServerException;

	void clearAutomationLog(UUID automationId) throws FMEServerException;
	
	void triggerAutomationByWebhook(UUID automationId, UUID eventId, Map<String, String> eventKeys) throws FMEServerException;
	
	List<IFMEAutomationMetrics> getAutomationMetrics(UUID automationId) throws FMEServerException;
	
	// Automations types
	public enum OwnershipFilter {
	    /**
	     * Passed as the ownership argument of the five- and six-argument getAutomations and the
	     * three- and four-argument getNumAutomations.
	     */
	    All,
	    OnlyOwned,  
	    OnlyShared 
	}

	public enum RunningFilter {
	    /**
	     * Passed as the running argument of the same listing and counting overloads as
	     * OwnershipFilter.
	     */
	    All,
	    OnlyRunning, 
	    OnlyStopped 
	}
}
