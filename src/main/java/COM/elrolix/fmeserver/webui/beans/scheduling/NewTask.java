/*
 * Holds the editable state of a scheduler task while it is being built: dates, identity,
 * workspace, recurrence, parameter beans, directives and notification topics. It starts empty, or
 * is filled once from an IFMETask through ExistingTask, and callers then change it with setters.
 * The kind of recurrence is worked out from which of interval/unit and cron are set, and
 * setRecurrence clears the fields of the other kinds. Directive setters and getters share one
 * directives map keyed by name, where a null value removes the key.
 */
package COM.elrolix.fmeserver.webui.beans.scheduling;

import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.schedule.IFMEDateIntervalTrigger;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.webui.beans.AbstractParamBean;
import COM.elrolix.fmeserver.webui.beans.MultiParamBean;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.utility.ds.Pather;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 *	Representation of a new (currently-being-created) Server Scheduler task.
 *	Is a mutable container of all task-related information.
 */
public class NewTask extends AbstractTask
{
	private Date							begin;
	private Date							end;
	private String							category;
	private String							name;
	private String							owner;
	private String							description;
	private String							workspace;
	private String							repository;
	private String							cron;
	/**
	 * Defaults to SERVER_SCHEDULER; the IFMETask constructor overwrites it with the value read
	 * from that task.
	 */
	private String							subsection = "SERVER_SCHEDULER";
	private Integer							interval;
	private IFMEDateIntervalTrigger.IntervalUnit	unit;
	/**
	 * A Hashtable rejects null keys and values, so the directive setters remove a key rather than
	 * store null.
	 */
	private final Map<String, Object>		directives = new Hashtable<String, Object>();
	private IFMETransformationRequest		request;
	private boolean							enabled;
	/**
	 * The topic lists are final, so setters refill them in place and getters hand out these same
	 * live lists.
	 */
	private final List<String>				successTopics = new ArrayList<String>();
	private final List<String>				failureTopics = new ArrayList<String>();


	public NewTask()
	{
	}


	/**
	 * Copies each field out of an ExistingTask wrapper, so this object can then be changed
	 * independently of the task it was read from.
	 */
	public NewTask(IFMETask task)
	{
		ExistingTask temp = new ExistingTask(task);

		this.name = temp.getName();
		this.owner = temp.getOwner();
		this.category = temp.getCategory();
		this.description = temp.getDescription();
		this.enabled = temp.isEnabled();
		this.begin = temp.getBegin();
		this.end = temp.getEnd();
		this.workspace = temp.getWorkspace();
		this.repository = temp.getRepository();
		this.cron = temp.getCron();
		this.subsection = temp.getSubsection();
		this.interval = temp.getInterval();
		this.unit = temp.getUnit();
		// The topics are copied into this task's own lists, so later edits here do not touch the
		// source lists.
		this.successTopics.addAll(temp.getTopicsOnSuccess());
		this.failureTopics.addAll(temp.getTopicsOnFailure());
		// Copies the parameter-bean map entries so that getParameters and setParameters work on
		// the same parameters the existing task had.
		this.paramBeanMap_.putAll(temp.paramBeanMap_);

		IFMETransformationRequest trreq = temp.getTransformationRequest();
		// The request object itself is shared, while its TM directives are copied into this task's
		// map, so the directive getters see them without further setup.
		this.request = trreq;
		if (null != trreq && null != trreq.getTMDirectives())
			this.directives.putAll(trreq.getTMDirectives());
	}


	@Override
	public Date getBegin()
	{
		return begin;
	}


	@Override
	public void setBegin(Date date)
	{
		begin = date;
	}


	@Override
	public String getCategory()
	{
		return category;
	}


	@Override
	public void setCategory(String sCat)
	{
		category = sCat;
	}


	@Override
	public String getDescription()
	{
		return description;
	}


	@Override
	public void setDescription(String sDesc)
	{
		description = sDesc;
	}


	@Override
	public Date getEnd()
	{
		return end;
	}


	@Override
	public void setEnd(Date date)
	{
		end = date;
	}


	@Override
	public Pather getIdent()
	{
		// The identity is the category followed by the name; both come from setters, so call it
		// only after they are set.
		return Pather.of(category).plus(name);
	}


	@Override
	public String getName()
	{
		return name;
	}


	@Override
	public void setName(String sName)
	{
		name = sName;
	}


	@Override
	public String getOwner()
	{
		return owner;
	}


	public void setOwner(String sOwner)
	{
		owner = sOwner;
	}


	@Override
	public IFMEDateIntervalTrigger.IntervalUnit getUnit()
	{
		return unit;
	}


	@Override
	public void setUnit(IFMEDateIntervalTrigger.IntervalUnit unit)
	{
		this.unit = unit;
	}


	@Override
	public Integer getInterval()
	{
		return interval;
	}


	@Override
	public void setInterval(Integer nInterval)
	{
		interval = nInterval;
	}


	@Override
	public String getCron()
	{
		return cron;
	}


	@Override
	public void setCron(String sCron)
	{
		cron = sCron;
	}


	@Override
	public String getRepository()
	{
		return repository;
	}


	@Override
	public void setRepository(String sRepository)
	{
		repository = sRepository;
	}


	@Override
	public String getWorkspace()
	{
		return workspace;
	}


	@Override
	public void setWorkspace(String sWorkspace)
	{
		workspace = sWorkspace;
	}


	@Override
	public Object getParameters()
	{
		// Returns the live values view of the parameter-bean map, so it shows later changes made
		// through setParameters.
		return paramBeanMap_.values();
	}


	// returns true if the object is something supported by forceCollection()
	private boolean isCollectionLike(Object o)
	{
		return o instanceof Collection || o instanceof JSONArray;
	}


	// use this to convert something of unknown type to a collection, throws ClassCastException if
	// unknown type
	private Collection forceCollection(Object o)
	{
		// A Collection is returned as is; a JSONArray is copied element by element into a new
		// ArrayList; any other type, including a String, is rejected.
		if (o instanceof Collection)
			return (Collection) o;
		if (o instanceof JSONArray)
		{
			JSONArray jsarr = (JSONArray) o;
			Collection col = new ArrayList(jsarr.length());
			int c = 0;
			while (c < jsarr.length())
			{
				try
				{
					col.add(jsarr.get(c));
					// The index moves on only after a successful read, and a failed read throws at
					// once, so the loop always ends.
					c += 1;
				}
				catch (JSONException e)
				{
					// The message holds the index of the element that could not be read.
					throw new IllegalArgumentException(Integer.toString(c));
				}
			}
			return col;
		}
		throw new ClassCastException(o.toString());
	}


	@Override
	@SuppressWarnings("unchecked")
	public void setParameters(Object params)
	{
		// params must be a Map from parameter name to value; every key must name a bean already in
		// paramBeanMap_.
		for (Map.Entry<String, Object> ent : (Set<Map.Entry<String, Object>>) ((Map) params).entrySet())
		{
			AbstractParamBean pb = paramBeanMap_.get(ent.getKey());

			// Example: a JSONArray ["a","b"] given to a MultiParamBean becomes a list of the
			// strings "a" and "b"; given to a single-valued bean it leaves the value unchanged,
			// while ["a"] sets it to "a".
			if (isCollectionLike(ent.getValue()))
			{
				Collection col = forceCollection(ent.getValue());

				if (pb instanceof MultiParamBean)
					((MultiParamBean) pb).setValueList(new FilteredCollection<CharSequence, Object>(col)
					{
						@Override
						protected CharSequence form(Object object)
						{
							return object.toString();
						}
					});
				else
				{
					// a single-valued parameter only takes a one-element collection
					if (col.size() == 1)
						pb.setValue(col.iterator().next().toString());
				}
			}
			else
				pb.setValue(ent.getValue().toString());
		}
	}


	@Override
	public String getRequest()
	{
		// Returns the text form of the request, or null when no request has been set.
		return (request == null) ? null : request.toString();
	}


	@Override
	public IFMETransformationRequest getTransformationRequest()
	{
		return request;
	}


	@Override
	public void setTransformationRequest(IFMETransformationRequest req)
	{
		request = req;
	}


	@Override
	public String getSubsection()
	{
		return subsection;
	}


	@Override
	public void setSubsection(String sSubsect)
	{
		subsection = sSubsect;
	}


	/* ************************************************************************
	 *
	 * Public (common) interface
	 *
	 * ********************************************************************** */
	@Override
	public void setPriority(String sDirectiveValue)
	{
		setDirective("priority", sDirectiveValue);
	}


	@Override
	public void setTag(String sTag)
	{
		setDirective("tag", sTag);
	}

	@Override
	public void setTtl(String sTTL)
	{
		setDirective("ttl", sTTL);
	}


	@Override
	public void setTtc(String sTTC)
	{
		setDirective("ttc", sTTC);
	}


	@Override
	public void setDRA(String sDRA)
	{
		setDirective("tag", sDRA);
	}


	@Override
	public void setRtc(Boolean bRTC)
	{
		setDirective("rtc", bRTC);
	}


	/**
	 * A null value deletes the key, so a getter reads the directive back as null instead of an old
	 * value.
	 */
	private void setDirective(String sDirectiveKey, String sDirectiveValue)
	{
		if (sDirectiveValue == null)
			directives.remove(sDirectiveKey);
		else
			directives.put(sDirectiveKey, sDirectiveValue);

	}


	private void setDirective(String sDirectiveKey, Boolean bDirectiveValue)
	{
		if (bDirectiveValue == null)
			directives.remove(sDirectiveKey);
		else
			directives.put(sDirectiveKey, bDirectiveValue);
	}


	@Override
	public String getPriority()
	{
		return getDirective("priority");
	}


	@Override
	public String getTag()
	{
		return getDirective("tag");
	}


	@Override
	public String getTtl()
	{
		return getDirective("ttl");
	}


	@Override
	public String getTtc()
	{
		return getDirective("ttc");
	}


	@Override
	public String getDRA()
	{
		return getDirective("tag");
	}


	@Override
	public Boolean getRtc()
	{
		String sValue = getDirective("rtc");
		// The rtc directive is stored as a Boolean, so its text is "true" or "false" and parses
		// back unchanged; any other text, such as one copied from a request's directives, parses
		// to false.
		return sValue == null ? null : Boolean.valueOf(sValue);
	}


	private String getDirective(String sDirectiveKey)
	{
		// The map never holds null values, so after a containsKey hit get returns an object and
		// toString is safe.
		return directives.containsKey(sDirectiveKey) ? directives.get(sDirectiveKey).toString() : null;
	}


	@Override
	public Map<String, Object> getDirectives()
	{
		// Returns the live map, so changes made through it also change what the directive getters
		// return.
		return directives;
	}


	/* ************************************************************************
	 *
	 * Public interface
	 *
	 * ********************************************************************** */
	@Override
	public boolean isEnabled()
	{
		return enabled;
	}


	@Override
	public Recurrence getRecurrence()
	{
		// Interval wins over cron: with interval 5, a unit set and a cron string also present, the
		// result is interval; cron alone gives cron, and nothing set gives none.
		if (interval != null && unit != null)
			return Recurrence.interval;

		if (cron != null)
			return Recurrence.cron;

		return Recurrence.none;
	}


	@Override
	public List<String> getTopicsOnSuccess()
	{
		return successTopics;
	}


	@Override
	public List<String> getTopicsOnFailure()
	{
		return failureTopics;
	}


	@Override
	public void setEnabled(boolean bEnabled)
	{
		enabled = bEnabled;
	}


	@Override
	public void setRecurrence(Recurrence recurrence)
	{
		// Only clears the fields of the other kinds; the fields for the chosen kind must still be
		// set through their own setters.
		if (recurrence == null || recurrence == Recurrence.none)
		{
			cron = null;
			interval = null;
			unit = null;
		}
		else if (recurrence == Recurrence.cron)
		{
			interval = null;
			unit = null;
		}
		else if (recurrence == Recurrence.interval)
		{
			cron = null;
		}
	}


	@Override
	public void setTopicsOnSuccess(List<String> vsTopics)
	{
		// Clears and then refills the existing list instead of taking the caller's list, so the
		// field keeps its own copy.
		successTopics.clear();
		successTopics.addAll(vsTopics);
	}


	@Override
	public void setTopicsOnFailure(List<String> vsTopics)
	{
		failureTopics.clear();
		failureTopics.addAll(vsTopics);
	}


	/* ************************************************************************
	 *
	 * Implementation
	 *
	 * ********************************************************************** */
	@Override
	public IFMETask original()
	{
		// Always throws, since a task being created has no IFMETask behind it.
		throw new UnsupportedOperationException();
	}
}
