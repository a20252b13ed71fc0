/*
 * Pairs a workspace summary with its repository and forwards name and description to the summary,
 * with getCaption returning its title. WorkspaceWrapperBean passes no summary and overrides these
 * getters.
 */
package COM.elrolix.fmeserver.webui.beans;

import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMEWorkspaceSummary;

public class WorkspaceSummaryWrapperBean
	{
	private final IFMEWorkspaceSummary ws_;
	private final IFMERepository repo_;
	
	public WorkspaceSummaryWrapperBean(IFMEWorkspaceSummary fmews, IFMERepository fmerepo)
		{
		ws_ = fmews;
		repo_ = fmerepo;
		}
	
	public String getCaption() 
		{
		return ws_.getTitle();
		}

	public String getName() 
		{
		return ws_.getName();
		}

	public String getDescription() 
		{
		return ws_.getDescription();
		}
	
	public IFMERepository getRepository()
		{
		return repo_;
		}
	}
