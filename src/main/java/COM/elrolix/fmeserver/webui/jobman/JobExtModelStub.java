/*
 * Serves job listings as a JSON store: subclasses decide which jobs to list, count and delete,
 * while this base resolves the server's transformation manager from each request and maps the
 * store's read, paged read, delete and purge calls onto those abstract methods. Serialization
 * starts from a servlet-context singleton shared by the job models and is then trimmed of several
 * per-job fields. Every FMEServerException from a subclass is rethrown as a ServletException with
 * the server error as its cause.
 */
package COM.elrolix.fmeserver.webui.jobman;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMETransformationManager;
import COM.elrolix.fmeserver.webui.ApplicationProperties;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.servlet.HttpExtJSONStoreModel;
import COM.elrolix.web.servlet.HttpRESTModel;
import COM.elrolix.web.servlet.RESTException;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONWriter;

/** Base JSON store model for job listings. */
public abstract class JobExtModelStub extends HttpExtJSONStoreModel<JobBean>
{
	private static final long serialVersionUID = -8213443508030434629L;

	/** Construct. */
	protected JobExtModelStub
		()
	{
		// Passes "jobs" to the base store model and switches it into its ExtJS 3 mode; both
		// settings are inherited by every subclass.
		super( "jobs" );
		super.setExtJS3( true );
	}

	@Override
	protected SerializationProps applySerializationProps
		( final SerializationProps props
		)
	{
			final JobsExtModelCommon	arbiter;

		arbiter = JobsExtModelCommon.getInstance( getServletContext() );
		// Inherits the shared context-wide properties first, which tag JobBean and the request and
		// result bean classes, then hides per-job fields on top so each listed row omits them.
		props.getRoot().inherit( arbiter.getSerializationProperties() );
		// getRequest returns the same text as transformationRequest_toString but is not in this
		// list, so a request property still appears in each row.
		props.hideProps( JobBean.class
									 , new String[]
									 { "description"
									 , "transformationRequest_toString"
									 , "transformationRequest"
									 , "transformationResult"
									 , "logFileName"
									 }
									 );

		return props;
	}

	@Override
	protected Collection<JobBean> getRootCollection
		( final HttpServletRequest request
		) throws ServletException
	{
		try
		{
				final IFMETransformationManager		tm;

			// The server is looked up per request through ConnectionManager with this servlet, so
			// no manager is held between calls.
			tm = ConnectionManager.getServer( request, this ).getTransformationManager();
			return getJobs( tm );
		}
		catch( FMEServerException e )
		{
			throw new ServletException( e );
		}
	}

	@Override
	protected HttpRESTModel.Slice<JobBean> getRootCollection
		( final HttpServletRequest request
		, final int nOffset, final int nQuantity
		) throws ServletException
	{
		try
		{
				final IFMETransformationManager		tm;

			tm = ConnectionManager.getServer( request, this ).getTransformationManager();
			// The page and the total come from two separate subclass calls; the total lets the
			// client size its pager, e.g. offset 20 and quantity 10 against 57 jobs returns the
			// subclass's rows with total 57.
			return new HttpRESTModel.Slice<JobBean>( getJobs( nOffset, nQuantity, tm ), getJobTotal( tm ) );
		}
		catch( FMEServerException e )
		{
			throw new ServletException( e );
		}
	}

	/** Get total number of existing objects. */
	protected abstract int getJobTotal( IFMETransformationManager tm ) throws FMEServerException;

	/** Get the job objects. @param nOffset Inclusive slice start. @param nQuantity Number of jobs to get. */
	protected abstract Collection<JobBean> getJobs( int nOffset, int nQuantity, IFMETransformationManager tm ) throws FMEServerException;

	/** Get the job objects. */
	protected abstract Collection<JobBean> getJobs( IFMETransformationManager tm ) throws FMEServerException;

	/** Delete a specific job. @param sJobID Job to delete. @return Returns true if item deleted. */
	protected abstract boolean deleteJob( IFMETransformationManager tm, HttpServletRequest request, String sJobID ) throws FMEServerException;

	/** Delete all from the list. @param sJobIDs Space separated jobs to delete. */
	protected abstract void deleteJobs( IFMETransformationManager tm, HttpServletRequest request, String sJobIDs ) throws FMEServerException;

	/** Delete all jobs. */
	protected abstract void purgeAllJobs( IFMETransformationManager tm, HttpServletRequest request ) throws FMEServerException;

	@Override
	protected boolean deleteObject
		( final HttpServletRequest request
		, final Pather path
		) throws ServletException
	{
		try
		{
				final IFMETransformationManager		tm;

			tm = ConnectionManager.getServer( request, this ).getTransformationManager();
			// The last path segment is taken as the job ID, e.g. a path ending in 42 deletes job
			// "42".
			return deleteJob( tm, request, path.leaf() );
		}
		catch( FMEServerException e )
		{
			throw new ServletException( e );
		}
	}

	/** Application properties. @return Returns instance attached to our servlet context. */
	final protected ApplicationProperties getAppProps(){return ApplicationProperties.getInstance(getServletContext());}

	@Override
	protected boolean deleteObjects
		( final HttpServletRequest request
		, final Iterator<?> itIdent
		) throws ServletException
	{
		try
		{
				final IFMETransformationManager		tm;
				final StringBuffer			sbJobs;

			tm = ConnectionManager.getServer( request, this ).getTransformationManager();

			sbJobs = new StringBuffer();
			// Identifiers are joined with one space after each, e.g. 5 and 7 give "5 7 "; the
			// trailing space is then dropped to give "5 7", the space separated form deleteJobs
			// takes.
			for( ; itIdent.hasNext(); ) // { all incoming
				sbJobs.append( itIdent.next().toString() ).append( ' ' );
			sbJobs.deleteCharAt( sbJobs.length() - 1 ); // remove end space

			deleteJobs( tm, request, sbJobs.toString() );

			// Reports success once deleteJobs returns without exception; no per-job result is
			// checked here.
			return true;
		}
			catch( FMEServerException e )
		{
			throw new ServletException( e );
		}
	}

	@Override
	protected void doPost
		( final HttpServletRequest request
		, final HttpServletResponse response
		, final JSONWriter jsonout
		, final Pather path
		) throws IOException, ServletException, RESTException, JSONException
	{
		final String			sXAction;

		sXAction = request.getParameter( "xaction" );
		// Only xaction=purge is handled; any other or missing value gets a 400 response and
		// nothing is written to jsonout.
		if( "purge".equals( sXAction ) ) // { purge
		{
			// The JSON object is opened before the purge so that appendSuccess writes inside it.
			jsonout.object();
			try
			{
				purgeAllJobs( ConnectionManager.getServer( request, this ).getTransformationManager(), request );
				appendSuccess( jsonout );
			}
			catch( FMEServerException e )
			{
				throw new ServletException( e );
			}
			jsonout.endObject();
		} // }
		else
			response.sendError( HttpServletResponse.SC_BAD_REQUEST );
	}
}
