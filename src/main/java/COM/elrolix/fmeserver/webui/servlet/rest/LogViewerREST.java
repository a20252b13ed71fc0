/*
 * Serves the lines of a job's log file to an ExtJS store under the "rows" root, either as a page
 * with the full line count or as the whole file. Both paths read the jobid request parameter, get
 * the LogFileCache for the request and ask it for that job's LogFileBean. A missing log file and
 * read failures become REST error codes, while server failures become ServletException.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.webui.jobman.LogFileBean;
import COM.elrolix.fmeserver.webui.jobman.LogFileCache;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.servlet.HttpExtJSONStoreModel;
import COM.elrolix.web.servlet.HttpRESTModel;
import COM.elrolix.web.servlet.ParamException;
import COM.elrolix.web.servlet.RESTException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Model that reads lines from a log file, via {@link LogFileBean} and 
 * {@link LogFileCache}, and returns them as JSON that is accepted by ExtJS.
 */
public class LogViewerREST
  extends HttpExtJSONStoreModel<LogFileBean.Line>
{
  /**
   * Name of the request parameter that carries the numeric job id; it also names the parameter in
   * error reports.
   */
  public static final String kParamJobID = "jobid";

  public LogViewerREST()
  {
    super("rows");
  }

  /**
   * Tags the log file and log line classes for serialization.
   */
  @Override
  protected SerializationProps applySerializationProps(SerializationProps props)
  {
    props.tagClasses(new Class[]{LogFileBean.class, LogFileBean.Line.class});

    return props;
  }

  private long extractJobID(HttpServletRequest request)
    throws ParamException
  {
    try
    {
      // A value that does not parse as a long, such as "abc", is turned into an EInvalid
      // ParamException naming the jobid parameter.
      return Long.parseLong(request.getParameter(kParamJobID));
    }
    catch(NumberFormatException exc)
    {
      throw new ParamException(RESTException.ErrorCodes.EInvalid, kParamJobID);
    }
    catch(NullPointerException exc)
    {
      throw new ParamException(RESTException.ErrorCodes.ENull, kParamJobID);
    }
  }

  @Override
  protected HttpRESTModel.Slice<LogFileBean.Line> getRootCollection(HttpServletRequest request, 
                                                                    int                nOffset, 
                                                                    int                nQuantity)
    throws ServletException, RESTException
  {
    try
    {
      LogFileBean log = LogFileCache.acquire(request).acquireLogFileBean(request, extractJobID(request));
      final Collection<LogFileBean.Line> slice = log.getSlice(nOffset, nQuantity);

      // The slice pairs the requested lines with the log's total line count, so offset 100 and
      // quantity 50 on a 420-line log returns up to 50 lines with a total of 420.
      return new HttpRESTModel.Slice<LogFileBean.Line>(slice, log.getNumLines());
    }
    catch (FMEServerException e)
    {
      throw new ServletException(e);
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException must be caught before IOException because it is a subclass. A
      // missing log maps to EExist, and any other read error maps to EFail.
      throw new RESTException(RESTException.ErrorCodes.EExist);
    }
    catch(IOException exc)
    {
      throw new RESTException(RESTException.ErrorCodes.EFail);
    }
  }

  @Override
  protected Collection<LogFileBean.Line> getRootCollection(HttpServletRequest request) throws ServletException, RESTException
  {
    try
    {
      // Returns every line of the log with no paging; this path reads rows without a checked
      // IOException, so only the missing-file case needs its own handler.
      return LogFileCache.acquire(request).acquireLogFileBean(request, extractJobID(request)).getRows();
    }
    catch (FMEServerException e)
    {
      throw new ServletException(e);
    }
    catch (FileNotFoundException e)
    {
      throw new RESTException(RESTException.ErrorCodes.EExist);
    }
  }
}
