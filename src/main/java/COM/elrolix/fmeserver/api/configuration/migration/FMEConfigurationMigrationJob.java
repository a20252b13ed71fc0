package COM.elrolix.fmeserver.api.configuration.migration;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * A job record whose fields are fixed at construction. It is encoded as one MIGRATIONJOB element
 * with its attributes. The reading constructor and addElement must use the same attribute names.
 */
public class FMEConfigurationMigrationJob implements IFMEConfigurationMigrationJob, IFMEServerMessageConstants
{
    /* tags used in the marshalled document */
    private static final String kXmlConfigurationMigrationJob_Element = "MIGRATIONJOB";
    private static final String kXmlConfigurationMigrationJob_Type = "jobType";
    private static final String kXmlConfigurationMigrationJob_StartTime = "startTime";
    private static final String kXmlConfigurationMigrationJob_UserName = "userName";
    private static final String kXmlConfigurationMigrationJob_Status = "status";
    private static final String kXmlConfigurationMigrationJob_Result = "result";
    private static final String kXmlConfigurationMigrationJob_ResourceName = "resourceName";
    private static final String kXmlConfigurationMigrationJob_PackagePath = "packagePath";

    /** for which job */
    private final MigrationJobType jobType_;

    /** when job started */
    private final Date startTime_;

    /** who started it */
    private final String userName_;

    /** Null until the server reports a status for the job. */
    private MigrationJobStatus status_;

    private String result_;

    /** shared resource and path of the job's package */
    private String resourceName_;
    private String packagePath_;

    /**
     * Creates a configuration migration job.
     * 
     * @param type the type of the job
     * @param startTime when the job started
     * @param userName who started the job
     */
    public FMEConfigurationMigrationJob(MigrationJobType type, Date startTime, String userName)
    {
        startTime_ = startTime;
        jobType_ = type;
        userName_ = userName;
    }

    /**
     * Creates an export job as the server stored it. Of the request's values, only the package's
     * resource and path are kept.
     */
    public FMEConfigurationMigrationJob(long id, String host, MigrationJobType type, MigrationContentType contentType,
            Date startTime, Date finishTime, MigrationJobStatus status, IFMEConfigurationFilter filter,
            Map<String, String> nmDirectives, String resourceName, String packagePath, String packageName,
            String result, String userName, boolean excludeSensitiveData)
    {
        this(type, startTime, userName);
        status_ = status;
        result_ = result;
        resourceName_ = resourceName;
        packagePath_ = packagePath;
    }

    /**
     * Creates an import job as the server stored it. Of the request's values, only the package's
     * resource and path are kept.
     */
    public FMEConfigurationMigrationJob(long id, String host, MigrationJobType type, MigrationContentType contentType,
            Date startTime, Date finishTime, MigrationJobStatus status, Map<String, String> nmDirectives,
            String resourceName, String packagePath, String packageName, String importMode, String projImportMode,
            boolean pauseNotification, String result, String userName, boolean disableProjectItems)
    {
        this(type, startTime, userName);
        status_ = status;
        result_ = result;
        resourceName_ = resourceName;
        packagePath_ = packagePath;
    }

    /**
     * Creates a configuration migration job that starts now.
     * 
     * @param type the type of the job
     * @param userName who started the job
     */
    public FMEConfigurationMigrationJob(MigrationJobType type, String userName)
    {
        // The start time is the moment this object is created.
        startTime_ = new Date();
        jobType_ = type;
        userName_ = userName;
    }

    /**
     * Creates a configuration migration job from a DOM node
     * 
     * @param node The node that contains the migration job information.
     */
    public FMEConfigurationMigrationJob(Node node)
    {
        // Enum valueOf is case-sensitive and throws IllegalArgumentException unless the attribute
        // is exactly IMPORT or EXPORT. A missing attribute also throws.
        jobType_ = MigrationJobType.valueOf(node.valueOf("@" + kXmlConfigurationMigrationJob_Type));
        // This reads what addElement writes with FMEServerUtils.formatDate, so the two date
        // formats must stay paired.
        startTime_ = FMEServerUtils.parseDateValue(node.valueOf("@" + kXmlConfigurationMigrationJob_StartTime));
        userName_ = node.valueOf("@" + kXmlConfigurationMigrationJob_UserName);
        String status = node.valueOf("@" + kXmlConfigurationMigrationJob_Status);
        status_ = status.isEmpty() ? null : MigrationJobStatus.valueOf(status);
        result_ = node.valueOf("@" + kXmlConfigurationMigrationJob_Result);
        resourceName_ = node.valueOf("@" + kXmlConfigurationMigrationJob_ResourceName);
        packagePath_ = node.valueOf("@" + kXmlConfigurationMigrationJob_PackagePath);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MigrationJobType getType()
    {
        return jobType_;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getTimeStarted()
    {
        return startTime_;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUserName()
    {
        return userName_;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MigrationJobStatus getStatus()
    {
        return status_;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getResult()
    {
        return result_;
    }

    /** {@inheritDoc} */
    @Override
    public String getResourceName()
    {
        return resourceName_;
    }

    /** {@inheritDoc} */
    @Override
    public String getPackagePath()
    {
        return packagePath_;
    }

    /**
     * Helper method to create a job from the job element below a node.
     * 
     * @param jobNode
     *            the output of a "get running job" query for example
     * @return a configuration migration job model, null if there is no job element
     */
    public static IFMEConfigurationMigrationJob getJobFromNode(Node jobNode)
    {
        IFMEConfigurationMigrationJob job = null;
        // "./" limits the search to direct children. Only the first MIGRATIONJOB is used, and null
        // is returned when there is none.
        Node node = jobNode.selectSingleNode("./" + kXmlConfigurationMigrationJob_Element);
        if (node != null)
        {
            job = new FMEConfigurationMigrationJob(node);
        }
        return job;
    }

    /**
     * Helper method to create jobs from the job elements below a node.
     * 
     * @param jobNodes
     *             the node containing the job elements
     * @return the configuration migration job models
     */
    public static List<IFMEConfigurationMigrationJob> getJobsFromNode(Node jobNodes)
    {
        List<IFMEConfigurationMigrationJob> jobs = new ArrayList<IFMEConfigurationMigrationJob>();
        // Returns an empty list, never null, when no MIGRATIONJOB children exist.
        List<Node> nodes = jobNodes.selectNodes("./" + kXmlConfigurationMigrationJob_Element);
        for (Node node : nodes)
        {
            FMEConfigurationMigrationJob job = new FMEConfigurationMigrationJob(node);
            jobs.add(job);
        }
        return jobs;
    }

    /**
     * Helper method to create a job element from the Migration Job.
     * 
     * @param migrationJob
     *            the job to marshall
     * @param root
     *            the root element
     * @return the marshalled xml element
     */
    static Element addElement(IFMEConfigurationMigrationJob migrationJob, Element root)
    {
        Element elem = root.addElement(kXmlConfigurationMigrationJob_Element);

        // The enum's toString gives its constant name, which is what valueOf reads back.
        elem.addAttribute(kXmlConfigurationMigrationJob_Type, migrationJob.getType().toString());
        elem.addAttribute(kXmlConfigurationMigrationJob_StartTime, FMEServerUtils
            .formatDate(migrationJob.getTimeStarted()));
        elem.addAttribute(kXmlConfigurationMigrationJob_UserName, migrationJob.getUserName());
        if (migrationJob.getStatus() != null)
        {
            elem.addAttribute(kXmlConfigurationMigrationJob_Status, migrationJob.getStatus().name());
        }
        elem.addAttribute(kXmlConfigurationMigrationJob_Result, migrationJob.getResult());
        elem.addAttribute(kXmlConfigurationMigrationJob_ResourceName, migrationJob.getResourceName());
        elem.addAttribute(kXmlConfigurationMigrationJob_PackagePath, migrationJob.getPackagePath());

        return elem;
    }

    /** {@inheritDoc} */
    @Override
    public void encodeTo(Element root)
    {
        FMEConfigurationMigrationJob.addElement(this, root);
    }
}
