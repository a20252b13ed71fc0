/*
 * Supplies the running-job data and actions that JobExtModelStub drives: a paged listing, a full
 * listing, a job total, and aborting one job, a given list of jobs, or the whole running category.
 * Each call goes straight to the IFMETransformationManager passed in. Listings come back wrapped
 * as JobBean objects formatted with the application's date format.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMETransformationManager;
import COM.elrolix.fmeserver.webui.Util;
import COM.elrolix.fmeserver.webui.jobman.JobBean;
import COM.elrolix.fmeserver.webui.jobman.JobExtModelStub;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

/**
 * ExtJS GridPanel-compatible ReSTful service that views all running jobs.
 */
public class JobsRunningREST
  extends JobExtModelStub
{
  private static final long serialVersionUID = 667563159066477379L;

  //------------------------------------------------------------------
  // JobExtModelStub Implementation
  //------------------------------------------------------------------

  @Override
  protected Collection<JobBean> getJobs(int nOffset, int nQuantity, IFMETransformationManager tm) 
    throws FMEServerException
  {
    // The JOB_LIMIT value joins offset and quantity with a space, so offset 0 with quantity 50
    // sends "0 50".
    return JobBean.wrap(getAppProps().getDateFormat(), 
                        tm.getRunningJobs(Util.mapmake("JOB_LIMIT", nOffset + " " + nQuantity)));
  }

  @Override
  protected Collection<JobBean> getJobs(IFMETransformationManager tm) 
    throws FMEServerException
  {
    // Passes null instead of a JOB_LIMIT map, as the unpaged form of the listing above.
    return JobBean.wrap(getAppProps().getDateFormat(), 
                        tm.getRunningJobs(null));
  }

  @Override
  protected int getJobTotal(IFMETransformationManager tm) 
    throws FMEServerException
  {
    // The running-job count comes back as a long and is narrowed to int by the cast.
    return (int)tm.getNumRunningJobs(null);
  }

  @Override
  protected boolean deleteJob(IFMETransformationManager tm, HttpServletRequest request, String leaf) throws FMEServerException
  {
    // The leaf is parsed as a decimal job id, so a leaf such as "abc" makes Long.parseLong throw
    // NumberFormatException before abortJob is called.
    tm.abortJob(Long.parseLong(leaf));

    // If the abort call returns without throwing, the deletion is reported as done.
    return true;
  }

  @Override
  protected void deleteJobs(IFMETransformationManager tm, HttpServletRequest request, String sJobList) 
    throws FMEServerException
  {
    // sJobList goes through unchanged as the JOB_IDS value, with the category of this list.
    tm.abortJobs(Util.mapmake("JOB_IDS", sJobList, "JOB_CATEGORY", "RUNNING"));
  }

  @Override
  protected void purgeAllJobs(IFMETransformationManager tm, HttpServletRequest request)
    throws FMEServerException
  {
    // Unlike deleteJobs, the request carries no JOB_IDS entry, only the RUNNING category.
    tm.abortJobs(Util.mapmake("JOB_CATEGORY", "RUNNING"));
  }

}
