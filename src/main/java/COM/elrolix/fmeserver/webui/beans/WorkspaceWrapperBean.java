/*
 * Wraps a full workspace and its repository for web pages, optionally with a PubParamModel of
 * earlier parameter values. Caption, name and description are read from the workspace rather than
 * a summary, and getParameters builds fresh parameter beans through ParamManager, carrying cached
 * values over by parameter name.
 */
package COM.elrolix.fmeserver.webui.beans;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMEResource;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.webui.ParamManager;
import COM.elrolix.fmeserver.webui.jobrun.PubParamModel;
import COM.elrolix.web.html.HTMLProperty;

import java.util.ArrayList;
import java.util.Collection;

public class WorkspaceWrapperBean extends WorkspaceSummaryWrapperBean
	{
	private final IFMEWorkspace workspace_;
	private final HTMLProperty description_;
	private final PubParamModel ppmodel_;
	
	public WorkspaceWrapperBean(IFMEWorkspace fmews, IFMERepository fmerepo)
		{
		// Without a model, getParameters copies no cached values into any bean.
		this(fmews, fmerepo, null);
		}
	
	public WorkspaceWrapperBean(IFMEWorkspace fmews, IFMERepository fmerepo, PubParamModel ppmodel)
		{
		// The superclass gets no summary; the getters below read the workspace instead, and
		// getRepository still returns fmerepo.
		super(null, fmerepo);
		workspace_ = fmews;
		ppmodel_ = ppmodel;
		description_ = new HTMLProperty(workspace_.getDescription());
		}
	
	public String getCaption()
		{
		return workspace_.getTitle();
		}

	public String getName() 
		{
		return workspace_.getName();
		}
	
	public String getDescription()
		{
		// The HTML form of the description captured when this bean was built.
		return description_.getHTML();
		}
	
	public IFMEWorkspace getWorkspace()
		{
		return workspace_;
		}
	
	/**
	 * Returns this bean unchanged.
	 */
	public WorkspaceWrapperBean extend() throws FMEServerException
		{
		return this;
		}

	public Collection<IFMEResource> getResources()
		{
		return workspace_.getResources();
		}
	
	public Collection<AbstractParamBean> getParameters()
		{
		Collection<IFMEParameter> params = workspace_.getParameters();
		Collection<AbstractParamBean> col = new ArrayList<AbstractParamBean>(params.size());
		
		for(IFMEParameter p : params)
			{
			// The cached bean itself is not returned; only its value is copied into a newly
			// created bean.
			if(ppmodel_ != null && ppmodel_.hasParam(p.getName()))
				{
				// fresh bean carrying the cached value
				AbstractParamBean cachedBean = ppmodel_.getParam(p.getName()); 
				AbstractParamBean newBean = ParamManager.createParameter(p);
				
				newBean.setValue(cachedBean.getValue());
				col.add(newBean);
				}
			else
				{
				col.add(ParamManager.createParameter(p));
				}
			}
		
		return col;
		}

	public IFMEPropertyAccessor getPropertyAccessor()
		{
		return workspace_.getPropertyAccessor();
		}
	
	public void updatePropertyAccessor(IFMEPropertyAccessor props)
		throws FMEServerException
		{
		workspace_.updatePropertyAccessor(props);
		}	
	}
