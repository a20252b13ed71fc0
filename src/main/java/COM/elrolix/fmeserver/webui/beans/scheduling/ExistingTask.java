/*
 * Presents an existing server task through the AbstractTask bean interface in read-only form. Each
 * getter reads from the wrapped task's config or trigger at the time of the call. When the config
 * is a transformation task, the getters also read its transformation request's workspace path, TM
 * directives and NM directives. Every setter declared here except setEnabled throws
 * UnsupportedOperationException; setEnabled writes through to the wrapped task.
 */
package COM.elrolix.fmeserver.webui.beans.scheduling;

import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.schedule.IFMECronTrigger;
import COM.elrolix.fmeserver.api.schedule.IFMEDateIntervalTrigger;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.api.schedule.IFMETransformationTaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETrigger;
import COM.elrolix.utility.ds.Pather;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ExistingTask extends AbstractTask {	
	
	/**
	 * Nothing is cached, so values always reflect the current state of this task object.
	 */
	private final IFMETask original_;
	
	public ExistingTask(IFMETask task) {
		original_ = task;
	}
	
	/**
	 * Builds the identity by appending the task name to the task's category path.
	 */
	public Pather getIdent() {
		return Pather.of(original_.getTaskConfig().getCategory()).plus(original_.getTaskConfig().getName()); 
	}	
	
	public String getName() {
		return original_.getTaskConfig().getName();
	}
	
	public String getOwner() {
		return original_.getOwner();
	}
	
	public String getCategory() {
		return original_.getTaskConfig().getCategory();
	}	
	
	public String getDescription() {
		return original_.getTaskConfig().getDescription();
	}	
	
	public Date getBegin() {
		return original_.getTrigger().getStartTime();
	}	
	
	public Date getEnd() {
		return original_.getTrigger().getEndTime();
	}
	
	/**
	 * Returns null when the task config is not a transformation task; otherwise takes the element
	 * at index 0 of the workspace path, while getWorkspace takes its leaf.
	 */
	public String getRepository() {
		IFMETransformationRequest trreq = getTransformationRequest();
		if ( trreq != null ) {
			Pather path = Pather.of(trreq.getWorkspacePath());
			return path.at(0).toRelativeString();
		}		
		return null;
	}	
	
	public String getWorkspace() {
		IFMETransformationRequest trreq = getTransformationRequest();
		if ( trreq != null ) {
			return Pather.of(trreq.getWorkspacePath()).leaf();
		}
		return null;
	}	
	
	/**
	 * Returns the parameter beans given through setParamObjects, not values read from the request,
	 * so it is empty until that call.
	 */
	public Object getParameters() {
		return paramBeanMap_.values();
	}

	/**
	 * Yields null for any config that is not an IFMETransformationTaskConfig, and every
	 * request-based getter then returns null as well.
	 */
	public IFMETransformationRequest getTransformationRequest() {
		return original_.getTaskConfig() instanceof IFMETransformationTaskConfig ? 
				   ((IFMETransformationTaskConfig)original_.getTaskConfig()).getTransformationRequest() : null;
	}
	
	public String getRequest() {
		IFMETransformationRequest req = getTransformationRequest();
		return req == null ? null : req.toString();
	}
	
	public IFMETrigger getTrigger() {
		return original_.getTrigger();
	}	
	
	/**
	 * A repeat interval of 0 is treated as no interval, so both this and getInterval return null,
	 * matching getRecurrence, which needs a positive repeat.
	 */
	public IFMEDateIntervalTrigger.IntervalUnit getUnit() {
		IFMETrigger trigger = original_.getTrigger();
		if ( trigger instanceof IFMEDateIntervalTrigger ) {
			IFMEDateIntervalTrigger ditrig = (IFMEDateIntervalTrigger) trigger;
			if ( ditrig.getRepeatInterval() == 0 )
				return null;
			return ditrig.getIntervalUnit();
		}
		return null;
	}	
	
	public Integer getInterval() {
		IFMETrigger trigger = original_.getTrigger();
		if ( trigger instanceof IFMEDateIntervalTrigger ) {
			IFMEDateIntervalTrigger ditrig = (IFMEDateIntervalTrigger) trigger;
			if ( ditrig.getRepeatInterval() == 0 )
				return null;
			return ditrig.getRepeatInterval();
		}
		return null;		
	}
	
	
	public String getCron() {
		IFMETrigger trigger = original_.getTrigger();
		if ( trigger instanceof IFMECronTrigger ) {
			return ((IFMECronTrigger) trigger).getCronExpression();
		}
		return null;
	}
	
	public String getSubsection() {
		IFMETransformationRequest trreq = getTransformationRequest();
		if ( trreq != null ) {
			return trreq.getSubsection();
		}
		return null;
	}
		
	
	public String getPriority() {
		return getDirective("priority");
	}	
	
	public String getDRA() {
		return getDirective("tag");
	}
	
	public String getTag() {
		return getDirective("tag");
	}	
	
	public String getTtl() {
		return getDirective("ttl");
	}
	
	public String getTtc() {
		return getDirective("ttc");
	}	
	
	/**
	 * Absent gives null; "true" in any letter case gives true, and any other present text gives
	 * false.
	 */
	public Boolean getRtc() {
		String sValue = getDirective("rtc");
		return sValue == null ? null : Boolean.valueOf(sValue);
	}
	
	
	/**
	 * Returns null when there is no request or the directive is missing; otherwise returns the
	 * value's toString.
	 */
	private String getDirective(String sDirectiveKey) {
		IFMETransformationRequest trreq = getTransformationRequest();
		if ( trreq != null ) {
			Object oDirectiveValue = trreq.getTMDirective(sDirectiveKey);
			if ( oDirectiveValue == null )
				return null;
			return oDirectiveValue.toString();
		}
		return null;
	}
	
	public boolean isEnabled() {
		return original_.getIsEnabled();
	}
	
	/**
	 * Checks are ordered: a cron trigger wins, then an interval trigger with a positive repeat,
	 * then equal start and end times. Example: an interval trigger with repeat 0 and matching
	 * times gives none, but with different times gives null. The trigger and its start time must
	 * be non-null.
	 */
	public Recurrence getRecurrence() {
		IFMETrigger trg = original_.getTrigger();
		if ( trg instanceof IFMECronTrigger ) {
			return Recurrence.cron;
		}
		if ( trg instanceof IFMEDateIntervalTrigger && 
			 ((IFMEDateIntervalTrigger) trg).getRepeatInterval() > 0 ) {
			return Recurrence.interval;
		}
		if ( trg.getStartTime().equals(trg.getEndTime()) ) {
			return Recurrence.none;
		}
		return null;
	}	
	
	/**
	 * Reads the plain key first. If it is missing or empty, reads {0}, {1} and so on, stopping at
	 * the first missing or empty entry; add always returns true, so the loop needs no body.
	 * Example: {0}=a, {1}=b with {2} absent gives [a,b], while a gap at {1} stops after [a].
	 * Single-topic and no-request results are fixed-size lists.
	 */
	private List<String> extractTopics(String sBaseKeyName) {
		IFMETransformationRequest trreq = getTransformationRequest();
		if ( trreq != null ) {
			String topic = trreq.getNMDirective(sBaseKeyName);
			if ( topic == null || topic.isEmpty() ) {
				List<String> topics = new ArrayList<String>();
				int c = 0;			
				while ( (topic = trreq.getNMDirective(sBaseKeyName + '{' + Integer.toString(c++) + '}')) != null && 
					    !topic.isEmpty() &&
						topics.add(topic));
				return topics;
			}
			return Arrays.asList(topic);
		}
		return Arrays.asList(new String[0]);
	}
	
	public List<String> getTopicsOnSuccess() {
		return extractTopics("jobsuccess_topic");
	}
	
	public List<String> getTopicsOnFailure() {
		return extractTopics("jobfailure_topic");
	}
	

	/**
	 * Returns null rather than an empty map when the task has no transformation request.
	 */
	public Map<String,Object> getDirectives() {
		IFMETransformationRequest trreq = getTransformationRequest();
		if ( trreq != null )
			return trreq.getTMDirectives();
		return null;
	}


	
	/**
	 * This and every other setter below except setEnabled reject changes, so editing requires a
	 * different AbstractTask implementation.
	 */
	public void setParameters(Object params) {
		throw new UnsupportedOperationException();
	}
	
	public void setRepository(String sRepository){
		throw new UnsupportedOperationException();
	}	
	
	public void setWorkspace(String sWorkspace) {
		throw new UnsupportedOperationException();
	}

	public void setCron(String sCron) {
		throw new UnsupportedOperationException();
	}
	
	public void setInterval(Integer nInterval) {
		throw new UnsupportedOperationException();
	}
	
	public void setUnit(IFMEDateIntervalTrigger.IntervalUnit unit) {
		throw new UnsupportedOperationException();
	}	
	
	public void setName(String sName) {
		throw new UnsupportedOperationException();
	}

	public void setOwner(String sOwner) {
		throw new UnsupportedOperationException();
	}	
	
	public void setEnd(Date date) {
		throw new UnsupportedOperationException();
	}

	public void setDescription(String sDesc) {
		throw new UnsupportedOperationException();
	}
	
	public void setCategory(String sCat) {
		throw new UnsupportedOperationException();
	}

	public void setBegin(Date date) {
		throw new UnsupportedOperationException();
	}	
	
	public void setTransformationRequest(IFMETransformationRequest req) {
		throw new UnsupportedOperationException();
	}	
	
	public void setSubsection(String sSubsect) {
		throw new UnsupportedOperationException();
	}	
	
	public void setPriority(String sJobPriority) {
		throw new UnsupportedOperationException();
	}
	
	
	public void setTag(String sTag) {
		throw new UnsupportedOperationException();
	}
	
	public void setTtl(String sTTL) {
		throw new UnsupportedOperationException();
	}

	public void setTtc(String sTTC) {
		throw new UnsupportedOperationException();
	}

	public void setDRA(String sDRA) {
		throw new UnsupportedOperationException();
	}

	public void setRtc(Boolean bRTC) {
		throw new UnsupportedOperationException();
	}
	
	public void setExtraDirectives(String sExtraDirs) {
		throw new UnsupportedOperationException();
	}	
	

	/**
	 * Writes through to the wrapped task.
	 */
	public void setEnabled(boolean bEnabled) {
		original_.setIsEnabled(bEnabled);
	}
	

	public void setRecurrence(Recurrence recurrence) {
		throw new UnsupportedOperationException();
	}		
	
	public void setTopicsOnSuccess(List<String> vsTopics) {
		throw new UnsupportedOperationException();		
	}
	
	public void setTopicsOnFailure(List<String> vsTopics) {
		throw new UnsupportedOperationException();		
	}	
	
	public IFMETask original() {
		return original_;
	}

}
