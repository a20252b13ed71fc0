package COM.elrolix.fmeserver.notification.plugin.workspace;

import java.util.Map;

/** a class representing an FME workspace configuration */
public class FMEWorkspaceConfig
{
    public String subsection_ = null;
    public String repository_ = null;
    public String workspace_ = null;
    public String sourceDatasetPubParam_ = null;
    public String destDatasetPubParam_ = null;
    public Map<String, Object> tmDirectives_ = null;
    public Map<String, String> nmDirectives_ = null;
    public Map<String, String> pubParams_ = null;

    /**
	 * Constructor
	 *
	 * @param subsection        The transformation subsection.
	 * @param repository        The repository containing the workspace.
	 * @param workspace         The workspace.
	 * @param tmDirectives      Optional translation manager directives.
	 * @param nmDirectives      Optional network manager directives.
	 * @param pubParams         Optional published parameters.
	 * @param destDatasetPubParam  The name of the published parameter to contain destination dataset dir.
	 */
    public FMEWorkspaceConfig
        (
        String subsection,
        String repository,
        String workspace,
        String sourceDatasetPubParam,
        String destDatasetPubParam,
        Map<String, Object> tmDirectives,
        Map<String, String> nmDirectives,
        Map<String, String> pubParams
        )
    {
        subsection_ = subsection;
        repository_ = repository;
        workspace_ = workspace;
        sourceDatasetPubParam_ = sourceDatasetPubParam;
        destDatasetPubParam_ = destDatasetPubParam;
        tmDirectives_ = tmDirectives;
        nmDirectives_ = nmDirectives;
        pubParams_ = pubParams;
    }
}
