package COM.elrolix.fmeserver.webui.jobman;

import COM.elrolix.web.marshaling.SerializationProps;

import javax.servlet.ServletContext;

/** Servlet attached singleton. */
public class JobsExtModelCommon
{
	/**
	 * One instance per servlet context, holding serialization settings shared by the job list
	 * models.
	 */
	private final SerializationProps		sprops_;

	/** Get singleton. @return Returns instance attached to our servlet context. */
	public static JobsExtModelCommon getInstance
		( final ServletContext ctx
		)
	{
			JobsExtModelCommon		instance;

		// Created on first access and stored under the class name, so later calls through the same
		// context get the same instance.
		instance = (JobsExtModelCommon)ctx.getAttribute( JobsExtModelCommon.class.getName() );
		if( instance == null ) // { first access thru this context
			ctx.setAttribute( JobsExtModelCommon.class.getName(), instance = new JobsExtModelCommon() );

		return instance;
	}

	/** Construct. */
	public JobsExtModelCommon
		()
	{
		sprops_ = new SerializationProps();
		// The three job bean classes are registered so their properties serialize under these
		// shared settings.
		sprops_.tagClass( JobBean.class );
		sprops_.tagClass( TransRequestBean.class );
		sprops_.tagClass( TransResultBean.class );
	}

	/** Get serialization properties. @return Returns our default. */
	public SerializationProps getSerializationProperties(){return sprops_;}
}
