/*
 * Supplies the completed-job operations that the JobExtModelStub base class calls: listing either
 * all jobs or a page given by offset and count, counting jobs, and deleting jobs by one id, by an
 * id list, or with no filter. Each operation maps onto a completed-job method of the
 * transformation manager, and listed jobs are wrapped as JobBeans using the application's date
 * format.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMETransformationManager;
import COM.elrolix.fmeserver.webui.Util;
import COM.elrolix.fmeserver.webui.jobman.JobBean;
import COM.elrolix.fmeserver.webui.jobman.JobExtModelStub;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

public class JobsCompletedREST extends JobExtModelStub
{
	private static final long serialVersionUID = 4982392451849925195L;


	@Override
	protected Collection<JobBean> getJobs(int nOffset, int nQuantity, IFMETransformationManager tm) throws FMEServerException
	{
		// JOB_LIMIT holds the offset and the quantity separated by a space; for example, offset 20
		// and quantity 10 give "20 10".
		return JobBean.wrap(getAppProps().getDateFormat(), tm.getCompletedJobs(Util.mapmake("JOB_LIMIT", nOffset + " " + nQuantity)));
	}

	@Override
	protected Collection<JobBean> getJobs(IFMETransformationManager tm) throws FMEServerException
	{
		return JobBean.wrap(getAppProps().getDateFormat(), tm.getCompletedJobs(null));
	}

	@Override
	protected int getJobTotal(IFMETransformationManager tm) throws FMEServerException
	{
		// Narrows the count returned by the manager to an int.
		return (int) tm.getNumCompletedJobs(null);
	}

	@Override
	protected boolean deleteJob(IFMETransformationManager tm, HttpServletRequest request, String leaf) throws FMEServerException
	{
		tm.deleteCompletedJobs(Util.mapmake("JOB_IDS", leaf));
		// Always reports success; a failed delete surfaces only as an FMEServerException.
		return true;
	}

	@Override
	protected void deleteJobs(IFMETransformationManager tm, HttpServletRequest request, String sJobList) throws FMEServerException
	{
		tm.deleteCompletedJobs(Util.mapmake("JOB_IDS", sJobList));
	}

	@Override
	protected void purgeAllJobs(IFMETransformationManager tm, HttpServletRequest request) throws FMEServerException
	{
		// Passes no filter map, unlike the id-based deletes above.
		tm.deleteCompletedJobs(null);
	}
}
