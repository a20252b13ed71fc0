/*
 * Defines a scheduled task as bean properties covering identity, schedule (cron or interval),
 * target workspace, job directives and notification topics, with subclasses deciding where each
 * value lives. The class itself owns only a name-keyed map of parameter beans. populate writes
 * those parameters, followed by the success and failure topic lists, into a transformation
 * request, using the same directive key layout that ExistingTask reads back.
 */
package COM.elrolix.fmeserver.webui.beans.scheduling;

import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.schedule.IFMEDateIntervalTrigger;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.webui.beans.AbstractParamBean;
import COM.elrolix.utility.ds.Pather;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractTask {
	
	/**
	 * Constant names are lowercase.
	 */
	public static enum Recurrence {
		cron,
		interval,
		none
	}
	
	
	public abstract Pather getIdent();
	public abstract String getName();
	public abstract String getOwner();
	public abstract String getCategory();
	public abstract String getDescription();
	public abstract Date getBegin();
	public abstract Date getEnd();
	public abstract String getCron();
	public abstract Integer getInterval();
	public abstract IFMEDateIntervalTrigger.IntervalUnit getUnit();
	public abstract String getRepository();
	public abstract String getWorkspace();
	public abstract Object getParameters();
	public abstract String getRequest();
	public abstract IFMETransformationRequest getTransformationRequest();
	public abstract String getSubsection();
	public abstract String getPriority();
	public abstract String getTag();
	public abstract String getTtl();
	public abstract String getTtc();
	public abstract String getDRA();
	public abstract Boolean getRtc();	
	public abstract Map<String,Object> getDirectives();
	public abstract boolean isEnabled();
	public abstract Recurrence getRecurrence();
	public abstract List<String> getTopicsOnSuccess();
	public abstract List<String> getTopicsOnFailure();
	
	public abstract void setParameters(Object parameters);
	public abstract void setRepository(String repository);
	public abstract void setWorkspace(String workspace);
	public abstract void setCron(String cron);
	public abstract void setInterval(Integer interval);
	public abstract void setUnit(IFMEDateIntervalTrigger.IntervalUnit unit);
	public abstract void setName(String name);
	public abstract void setEnd(Date end);
	public abstract void setDescription(String description);
	public abstract void setCategory(String category);
	public abstract void setBegin(Date begin);
	public abstract void setTransformationRequest(IFMETransformationRequest transformationRequest);
	public abstract void setSubsection(String subsection);
	public abstract void setPriority(String priority);
	public abstract void setTag(String tag);
	public abstract void setTtl(String ttl);
	public abstract void setTtc(String ttc);
	public abstract void setDRA(String dra);
	public abstract void setRtc(Boolean rtc);
	public abstract void setEnabled(boolean enabled);
	public abstract void setRecurrence(Recurrence recurrence);
	public abstract void setTopicsOnSuccess(List<String> topicsOnSuccess);
	public abstract void setTopicsOnFailure(List<String> topicsOnFailure);
	
	/**
	 * Gives the underlying server task that this bean stands for; ExistingTask returns the task it
	 * wraps.
	 */
	public abstract IFMETask original();
	
	
	/**
	 * A LinkedHashMap keeps insertion order, so parameters reach the request in the order given; a
	 * repeated name replaces the earlier bean but keeps its original position.
	 */
	protected final Map<String,AbstractParamBean> paramBeanMap_ = new LinkedHashMap<String,AbstractParamBean>();
	
	
	/**
	 * Returns a live view of the map's values, so it reflects later setParamObjects calls.
	 */
	public final Collection<AbstractParamBean> getParamObjects() {
		return paramBeanMap_.values();
	}
	
	/**
	 * Clears first, so passing null or an empty collection removes every parameter.
	 */
	public final void setParamObjects(Collection<AbstractParamBean> params) {
		paramBeanMap_.clear();
		if ( params != null ) {
			for ( AbstractParamBean pb : params ) {
				paramBeanMap_.put(pb.getName(), pb);
			}
		}
	}	
	
	/**
	 * Sets each bean's toEngineValue under its map key, then writes the topic directives. Both
	 * topic getters must return non-null lists, since their size is read without a check.
	 */
	public void populate(IFMETransformationRequest trreq) {
		Map<String,Object> paramMap = new LinkedHashMap<String,Object>();		
		for ( Map.Entry<String,AbstractParamBean> ent : paramBeanMap_.entrySet() ) {
			trreq.setPublishedParameter(ent.getKey(), ent.getValue().toEngineValue());
		}		
	
		populateTopicDirectives("jobsuccess_topic",trreq,this.getTopicsOnSuccess());
		populateTopicDirectives("jobfailure_topic",trreq,this.getTopicsOnFailure());
	}
	
	/**
	 * Example: ["a"] writes jobsuccess_topic=a, while ["a","b"] writes jobsuccess_topic{0}=a and
	 * jobsuccess_topic{1}=b. An empty list writes nothing.
	 */
	private void populateTopicDirectives(String sBaseKeyName, IFMETransformationRequest trreq, List<String> topics) {
		if ( topics.size() == 1 ) {
			trreq.setNMDirective(sBaseKeyName, topics.get(0));
		} else {
			for ( int c = 0 ; c < topics.size() ; c++ ) {
				trreq.setNMDirective(sBaseKeyName + '{' + Integer.toString(c) + '}', topics.get(c));
			}
		}
		
	}	
	
}
