/*
 * Wraps a server job so its values can be read as bean properties, with every date passed through
 * FormattedDate.wrap using the DateFormat given at wrap time. The two static wrap methods are the
 * only way to build an instance, one job at a time or a whole collection, and both drop null jobs.
 * The transformation request and result are wrapped again as TransRequestBean and TransResultBean
 * on each call rather than stored.
 */
package COM.elrolix.fmeserver.webui.jobman;

import COM.elrolix.fmeserver.api.IFMEJob;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.utility.ds.FormattedDate;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class JobBean
{
	/**
	 * Wrapped job; every getter delegates to it on each call and nothing is cached in this bean.
	 */
	private final IFMEJob		original;
	private final DateFormat		dateformat;

	/** Construct. @param original */
	private JobBean
		( final DateFormat df
		, final IFMEJob original
		)
	{
		this.dateformat = df;
		this.original = original;
	}

	/** Wrap. @param jobs Entries to wrap, null entries are skipped. @return Returns wrappers. */
	public static Collection< JobBean > wrap
		( final DateFormat df
		, final Collection<IFMEJob> jobs
		)
	{
		final Collection<JobBean>		wJobs;

		// Sized to the input count, but null entries are skipped, so the result can hold fewer,
		// e.g. three jobs with one null give two wrappers in iteration order.
		wJobs = new ArrayList<JobBean>( jobs.size() );
		for( final IFMEJob job : jobs )
		{
			if( job != null )
				wJobs.add( new JobBean( df, job ) );
		}

		return wJobs;
	}

	/** Wrap. @param job Job, ignored if null. @return Returns wrapper. */
	public static JobBean wrap
		( final DateFormat df
		, final IFMEJob job
		)
	{
		if( job == null )
			return null;
		else
			return new JobBean( df, job );
	}
	
	/**
	 * Each date getter hands the raw date and this bean's DateFormat to FormattedDate.wrap, so all
	 * six dates share one format.
	 */
	public Date getDateDelivered(){return FormattedDate.wrap(dateformat, original.getDateDelivered());}
	public Date getDateFinished(){return FormattedDate.wrap(dateformat, original.getDateFinished());}
	public Date getDateQueued(){return FormattedDate.wrap(dateformat, original.getDateQueued());}
	public Date getDateRequested(){return FormattedDate.wrap(dateformat, original.getDateRequested());}
	public Date getDateStarted(){return FormattedDate.wrap(dateformat, original.getDateStarted());}
	public Date getDateSubmitted(){return FormattedDate.wrap(dateformat, original.getDateSubmitted());}
	public String getDescription(){return original.getDescription();}
	public long getID(){return original.getID();}
	public IFMEServerAPIConstants.FMEServerJobStatus getJobStatus(){return original.getJobStatus();}
	/**
	 * Exposes the same text as getTransformationRequest_toString under the property name request.
	 */
	public String getRequest(){return getTransformationRequest_toString();}
	public String getTransformationRequest_toString(){final IFMETransformationRequest req=original.getTransformationRequest();return req==null?null:req.toString();}
	public TransRequestBean getTransformationRequest(){return TransRequestBean.wrap(original.getTransformationRequest());}
	public TransResultBean getTransformationResult(){return TransResultBean.wrap(original.getTransformationResult());}
	public String getFMEEngineHost(){return original.getFMEEngineHost();}
	public String getFMEEngineName(){return original.getFMEEngineName();}
	public String getLogFileName(){return original.getLogFileName();}
	public String getUserName(){return original.getUserName();}
	/**
	 * Reads the priority directive from the wrapped request and returns null when there is no
	 * request or no directive; Integer.parseInt throws NumberFormatException if the directive text
	 * is not a whole number, while e.g. "5" gives 5.
	 */
	public Integer getPriority(){final IFMETransformationRequest tr=getTransformationRequest();if(tr==null)return null;final Object priority=tr.getTMDirective("priority");if(priority==null)return null;else return Integer.parseInt(priority.toString());}
	public String getSubsection(){final IFMETransformationRequest tr=getTransformationRequest();if(tr==null)return null;return tr.getSubsection();}
	public String getWorkspacePath(){final IFMETransformationRequest tr=getTransformationRequest();if(tr==null)return null;return tr.getWorkspacePath();}
}
