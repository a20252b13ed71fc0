/*
 * Exposes scheduled transformation tasks as a JSON REST store, turning scheduler tasks into task
 * beans on read and building new scheduler tasks from beans on add and update. Each handler gets
 * the schedule manager and repository manager for the current request. Reads and JSON propagation
 * go through initializeTask, which resolves the task's repository and workspace and builds
 * parameter beans seeded with the task's published parameter values. Writes go through
 * createIFMETaskObject, which assembles request, config and trigger. An AUTHORIZATION failure
 * becomes an EAuth RESTException; other server failures are wrapped in ServletException.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import static COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType.AUTHORIZATION;
import static COM.elrolix.web.servlet.RESTException.ErrorCodes.EAuth;
import static COM.elrolix.web.servlet.RESTException.ErrorCodes.EExist;
import static COM.elrolix.web.servlet.RESTException.ErrorCodes.EInvalid;
import static COM.elrolix.web.servlet.RESTException.ErrorCodes.ENull;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMERepositoryManager;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.api.schedule.IFMEScheduleManager;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.api.schedule.IFMETransformationTaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETrigger;
import COM.elrolix.fmeserver.webui.ParamManager;
import COM.elrolix.fmeserver.webui.beans.AbstractParamBean;
import COM.elrolix.fmeserver.webui.beans.scheduling.AbstractTask;
import COM.elrolix.fmeserver.webui.beans.scheduling.ExistingTask;
import COM.elrolix.fmeserver.webui.beans.scheduling.NewTask;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.ConnectionException;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.conn.SchedulerConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.servlet.HttpExtJSONStoreModel;
import COM.elrolix.web.servlet.RESTArgException;
import COM.elrolix.web.servlet.RESTException;
import COM.elrolix.web.validator.LoggerReporter;
import COM.elrolix.web.validator.XMLValidator;
import COM.elrolix.web.validator.XMLValidatorSession;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulingREST extends HttpExtJSONStoreModel<AbstractTask>
{
	private static final long serialVersionUID = -5918824078418676945L;

	/**
	 * Assigned in init, not at construction, because it needs the servlet context; validate
	 * depends on init having run.
	 */
	private XMLValidator vdtor_;
	private final LoggerReporter logreporter_ = new LoggerReporter(SchedulingREST.class.getName());

	public SchedulingREST() throws FMEServerException
	{
		super("tasks");
	}

	@Override
	public void init() throws ServletException
	{
		super.init();
		try {
			vdtor_ = new XMLValidator(getServletContext().getResource("/form-validation/scheduling.xml"));
			// Turns off the validator's "unique" rule for scheduling forms.
			vdtor_.setProcEnabled("unique", false);
		}
		catch (DocumentException xc) {
			throw new ServletException(xc);
		}
		catch (MalformedURLException xc) {
			throw new ServletException(xc);
		}
	}

	protected SerializationProps applySerializationProps(SerializationProps props)
	{
		ParamManager.applySerializationProperties(props);
		// ParamManager's settings are applied first, then the task bean and transformation request
		// classes are tagged in the output.
		props.tagClasses(new Class<?>[] { AbstractTask.class, IFMETransformationRequest.class });
		// These task bean properties are left out of serialized JSON.
		props.hideProps(AbstractTask.class, new String[] { "directives", "request", "transformationRequest", "paramObjects" });
		return props;
	}

	protected boolean validate(JSONObject obj, HttpServletRequest request)
	{
		try {
			// Runs the bean JSON through the scheduling form rules, with findings sent to this
			// class's logger reporter.
			return XMLValidatorSession.run(vdtor_, logreporter_, obj);
		}
		catch (DocumentException xc) {
			// The validation definition is a resource bundled into the
			// package; if it fails to load, bail immediately.
			throw new IllegalStateException(xc);
		}
	}

	@Override
	protected AbstractTask createObject(final HttpServletRequest request, final Pather ident, final JSONObject raw) throws ServletException
	{
		final IFMERepositoryManager repoman = ConnectionManager.getRepoMan(request, this);
		// Fresh caches per call, so nothing is kept between requests.
		final Map<String, IFMERepository> cacheRepos = new Hashtable<String, IFMERepository>();
		final Map<Pather, IFMEWorkspace> cacheWorks = new Hashtable<Pather, IFMEWorkspace>();
		final NewTask task = new NewTask();
		try {
			// The raw JSON is passed so its repository and workspace values override the new
			// bean's before parameters are built.
			initializeTask(repoman, cacheRepos, cacheWorks, task, raw);
			return task;
		}
		catch (FMEServerException e) {
			throw new ServletException(e);
		}
		catch (JSONException e) {
			throw new ServletException(e);
		}
	}

	protected Collection<AbstractTask> getRootCollection(final HttpServletRequest request) throws ServletException, RESTException
	{
		try {
			final IFMEScheduleManager schedman = SchedulerConnectionManager.getSchedMan(request, this);
			final IFMERepositoryManager repoman = ConnectionManager.getRepoMan(request, this);
			// These caches are shared by every task in the loop, so each repository name is looked
			// up on the server at most once per listing.
			final Map<String, IFMERepository> cacheRepos = new Hashtable<String, IFMERepository>();
			final Map<Pather, IFMEWorkspace> cacheWorks = new Hashtable<Pather, IFMEWorkspace>();
			// Passes null to getTasks; the result sizes the output list.
			final List<IFMETask> in = schedman.getTasks(null);
			final Collection<AbstractTask> out = new ArrayList<AbstractTask>(in.size());
			for (final IFMETask original : in) {
				try {
					ExistingTask task = createExistingTask(repoman, cacheRepos, cacheWorks, original);
					out.add(task);
				}
				catch (FMEServerException xc) {
					// A task whose repository the caller may not read is dropped from the listing
					// instead of failing the whole request.
					if (xc.getExceptionType() == AUTHORIZATION) {
						/*
						 * Ignore not having permission on repository
						 * containing transformation
						 */
					}
					else {
						throw new ServletException(xc);
					}
				}
			}
			return out;
		}
		catch (FMEServerException xc) {
			if (xc.getExceptionType() == AUTHORIZATION)
				throw new RESTException(EAuth, xc);
			throw new ServletException(xc);
		}
		catch (JSONException xc) {
			// A JSON failure while building a bean is reported to the client as invalid input.
			throw new RESTException(EInvalid, xc);
		}
	}
	
	private ExistingTask createExistingTask(final IFMERepositoryManager repoman, final Map<String, IFMERepository> cacheRepos, final Map<Pather, IFMEWorkspace> cacheWorks, final IFMETask original) throws FMEServerException, JSONException
	{
		// Wraps a scheduler task for listing; no raw JSON, so the repository and workspace stored
		// in the task are used.
		ExistingTask task = new ExistingTask(original);
		initializeTask(repoman, cacheRepos, cacheWorks, task, null);
		return task;
	}
	
	private NewTask createNewTask(final IFMERepositoryManager repoman, final Map<String, IFMERepository> cacheRepos, final Map<Pather, IFMEWorkspace> cacheWorks, final IFMETask original) throws FMEServerException, JSONException
	{
		// Same as createExistingTask but yields a NewTask; getObject uses this for single-task
		// reads.
		NewTask task = new NewTask(original);
		initializeTask(repoman, cacheRepos, cacheWorks, task, null);
		return task;
	}
	
	/**
	 * Sets the task's parameter beans from its workspace's published parameters, or clears them
	 * when no workspace resolves. The result depends on repository and workspace, which raw JSON
	 * may override.
	 */
	private void initializeTask(final IFMERepositoryManager repoman, final Map<String, IFMERepository> cacheRepos, final Map<Pather, IFMEWorkspace> cacheWorks, final AbstractTask task, JSONObject raw) throws FMEServerException, JSONException
	{
		final Pather pathIdent = task.getIdent();
		Collection<IFMEParameter> params = null;
		// The workspace cache is keyed by task ident. On a hit, raw repository and workspace
		// values are not applied to the task.
		if (cacheWorks.containsKey(pathIdent)) {
			params = cacheWorks.get(pathIdent).getParameters();
		}
		else {
			String sRawRepo = null;
			String sRawWorkspace = null;
			if (raw != null) {
				// optString gives "" for a missing key, so missing and empty values both count as
				// no override.
				sRawRepo = raw.optString("repository");
				if (sRawRepo.isEmpty())
					sRawRepo = null;
				sRawWorkspace = raw.optString("workspace");
				if (sRawWorkspace.isEmpty())
					sRawWorkspace = null;
			}
			
			String sRepository = task.getRepository();
			if (sRawRepo != null) {
				sRepository = sRawRepo;
				// An override is written into the bean so later steps and the saved task use it.
				task.setRepository(sRawRepo);
			}
			IFMERepository repo = null;
			if (sRepository != null) {
				if (cacheRepos.containsKey(sRepository)) {
					repo = cacheRepos.get(sRepository);
				}
				else if (repoman.repositoryExists(sRepository)) {
					repo = repoman.getRepository(sRepository);
					if (repo != null)
						cacheRepos.put(sRepository, repo);
				}
			}
			
			if (repo != null) {
				String sWorkspace = task.getWorkspace();
				// The workspace override is applied only once a repository resolves. Example: raw
				// {"repository":"A","workspace":""} changes the repository to A and keeps the
				// bean's own workspace.
				if (sRawWorkspace != null) {
					sWorkspace = sRawWorkspace;
					task.setWorkspace(sWorkspace);
				}
				if (sWorkspace != null) {
					IFMEWorkspace workspace = repo.getWorkspace(sWorkspace);
					if (workspace != null) {
						cacheWorks.put(pathIdent, workspace);
						params = workspace.getParameters();
					}
				}
			}
		}
		if (params != null) {
			final Collection<AbstractParamBean> paramObjs = new ArrayList<AbstractParamBean>(params.size());
			final IFMETransformationRequest trreq = task.getTransformationRequest();
			for (final IFMEParameter p : params) {
				final AbstractParamBean pb = ParamManager.createParameter(p);
				// Without a transformation request, each parameter bean keeps the defaults from
				// ParamManager.createParameter.
				if (trreq != null) {
					String ppv = trreq.getPublishedParameter(p.getName());
					// Only parameters the request has a value for are overwritten, converted from
					// the engine's string form.
					if (ppv != null)
						pb.fromEngineValue(ppv);
				}
				paramObjs.add(pb);
			}
			task.setParamObjects(paramObjs);
		}
		else {
			// Clears parameters left from an earlier resolution when the workspace cannot be
			// resolved now.
			task.setParamObjects(null);
		}
	}

	@Override
	protected AbstractTask addObject(HttpServletRequest request, Pather ident, AbstractTask pojo) throws ServletException, RESTException
	{
		try {
			final IFMEScheduleManager schedman = SchedulerConnectionManager.getSchedMan(request, this);
			// The duplicate check and its error use the bean's category and name.
			if (schedman.taskExists(pojo.getCategory(), pojo.getName())) {
				throw new RESTArgException(EExist, new String[] { pojo.getCategory(), pojo.getName() });
			}
			// The full scheduler task, including trigger, is built before scheduling, so a failure
			// here schedules nothing.
			final IFMETask task = createIFMETaskObject(request, pojo);
			schedman.scheduleTask(task);
			// Copies the transformation request back into the returned bean. The cast assumes the
			// task carries a transformation task config, as createIFMETaskObject builds.
			pojo.setTransformationRequest(((IFMETransformationTaskConfig) task.getTaskConfig()).getTransformationRequest());
			return pojo;
		}
		catch (FMEServerException xc) {
			if (xc.getExceptionType() == AUTHORIZATION)
				throw new RESTException(EAuth, xc);
			throw new ServletException(xc);
		}
	}

	/**
	 * Builds a scheduler task from the bean without scheduling it; addObject schedules it and
	 * putObject passes it to updateTask.
	 */
	private IFMETask createIFMETaskObject(final HttpServletRequest request, final AbstractTask pojo) throws ConnectionException
	{
		final IFMEScheduleManager schedman = SchedulerConnectionManager.getSchedMan(request, this);
		final IFMEServerSession ssess = ConnectionManager.getServer(request, this);
		final IFMETransformationRequest trreq = ssess.createTransformationRequest(pojo.getSubsection(), pojo.getRepository(), pojo.getWorkspace());
		final IFMETransformationTaskConfig tconfig = schedman.createTransformationTaskConfig(pojo.getCategory(), pojo.getName(), pojo.getDescription(), trreq);
		// The bean fills the request's values, then its directives are set on the same request.
		pojo.populate(trreq);
		trreq.setTMDirectives(pojo.getDirectives());
		IFMETrigger trigger;
		// Trigger choice: a non-empty cron string wins. Otherwise interval and unit both set give
		// a repeating trigger bounded by begin and end. Otherwise a trigger from begin alone.
		if (pojo.getCron() != null && pojo.getCron().length() > 0) {
			trigger = schedman.createCronTrigger(pojo.getBegin(), pojo.getEnd(), pojo.getCron());
		}
		else if ((pojo.getInterval() != null) && (pojo.getUnit() != null)) {
			trigger = schedman.createDateIntervalTrigger(pojo.getBegin(), pojo.getEnd(), pojo.getUnit(), pojo.getInterval());
		}
		else {
			trigger = schedman.createDateIntervalTrigger(pojo.getBegin());
		}
		// Enabled state comes from the bean; the last argument is null.
		return schedman.createTask(tconfig, trigger, pojo.isEnabled(), null);
	}

	protected boolean deleteObject(HttpServletRequest request, Pather ident) throws ServletException, RESTException
	{
		try {
			final IFMEScheduleManager schedman = SchedulerConnectionManager.getSchedMan(request, this);
			// Ident components 0 and 1 go where addObject passes category and name. A false result
			// from removeTask becomes an ENull error naming both.
			if (!schedman.removeTask(ident.component[0], ident.component[1])) {
				throw new RESTArgException(ENull, new String[] { ident.component[0], ident.component[1] });
			}
			return true;
		}
		catch (FMEServerException xc) {
			if (xc.getExceptionType() == AUTHORIZATION)
				throw new RESTException(EAuth, xc);
			throw new ServletException(xc);
		}
	}

	@Override
	protected void propagate(HttpServletRequest request, JSONObject jsobj, Object bean) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException,
			IntrospectionException
	{
		// Before the base class copies JSON into the bean, initializeTask applies JSON repository
		// and workspace and rebuilds the parameter beans.
		try {
			final IFMERepositoryManager repoman = ConnectionManager.getRepoMan(request, this);
			final Map<String, IFMERepository> cacheRepos = new Hashtable<String, IFMERepository>();
			final Map<Pather, IFMEWorkspace> cacheWorks = new Hashtable<Pather, IFMEWorkspace>();
			initializeTask(repoman, cacheRepos, cacheWorks, (AbstractTask) bean, jsobj);
			super.propagate(request, jsobj, bean);
		}
		catch (ConnectionException xc) {
			// The method may only throw reflection exceptions, so failures are wrapped in
			// InvocationTargetException, still as RESTException or ServletException for the
			// caller.
			throw new InvocationTargetException(xc);
		}
		catch (FMEServerException xc) {
			if (xc.getExceptionType() == AUTHORIZATION)
				throw new InvocationTargetException(new RESTException(EAuth, xc));
			throw new InvocationTargetException(new ServletException(xc));
		}
		catch (JSONException xc) {
			throw new InvocationTargetException(new RESTException(EInvalid, xc));
		}
	}

	@Override
	protected AbstractTask getObject(HttpServletRequest request, Pather ident) throws ServletException, RESTException
	{
		try {
			final IFMEScheduleManager schedman = SchedulerConnectionManager.getSchedMan(request, this);
			// A missing task is reported with EExist and its category and name.
			if (!schedman.taskExists(ident.component[0], ident.component[1])) {
				throw new RESTArgException(EExist, new String[] { ident.component[0], ident.component[1] });
			}
			final IFMERepositoryManager repoman = ConnectionManager.getRepoMan(request, this);
			final Map<String, IFMERepository> cacheRepos = new Hashtable<String, IFMERepository>();
			final Map<Pather, IFMEWorkspace> cacheWorks = new Hashtable<Pather, IFMEWorkspace>();
			return createNewTask(repoman, cacheRepos, cacheWorks, schedman.getTask(ident.component[0], ident.component[1]));
		}
		catch (FMEServerException xc) {
			if (xc.getExceptionType() == AUTHORIZATION)
				throw new RESTException(EAuth, xc);
			throw new ServletException(xc);
		}
		catch (JSONException xc) {
			throw new RESTException(EInvalid, xc);
		}
	}

	/**
	 * Requires the task to exist, then replaces it with a task rebuilt from the bean. Unlike
	 * addObject, the bean's transformation request is not refreshed.
	 */
	@Override
	protected AbstractTask putObject(HttpServletRequest request, Pather ident, AbstractTask pojo) throws ServletException, RESTException
	{
		try {
			final IFMEScheduleManager schedman = SchedulerConnectionManager.getSchedMan(request, this);
			if (!schedman.taskExists(ident.component[0], ident.component[1])) {
				throw new RESTArgException(EExist, new String[] { ident.component[0], ident.component[1] });
			}
			schedman.updateTask(createIFMETaskObject(request, pojo));
			return pojo;
		}
		catch (FMEServerException xc) {
			if (xc.getExceptionType() == AUTHORIZATION)
				throw new RESTException(EAuth, xc);
			throw new ServletException(xc);
		}
	}
}
