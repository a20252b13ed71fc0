/*
 * Builds the pieces of a parameterized job query from a filter map whose keys are JOB_STATUS,
 * JOB_USER, JOB_ENGINE, JOB_REPOSITORY, JOB_WORKSPACE, JOB_SOURCE_TYPE and JOB_SOURCE_ID.
 * generateKeywordAndParameters and buildWhereClause test these keys in the same order, so each "?"
 * in the WHERE clause lines up with the value added to the shared parameters list. Statuses that
 * expand to fixed literal conditions bind no value. buildFromClause picks a table from the status,
 * and buildOrderByClause maps a sort field to a column.
 */
package COM.elrolix.fmeserver.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The utility class for jobs filter query.
 * When the job status is "PULLED", "QUEUED" or "QUEUED_OR_PULLED", the query is executed on the "fme_jobs" table;
 * for any other status it is executed on the "fme_job_history" table.
 */
public class JobsFilterUtil {
  /**
   * Both table names carry the alias j, so the same conditions and columns work whichever table
   * buildFromClause returns.
   */
  private static final String kJobsTable = "fme_jobs j";
  private static final String kJobHistoryTable = "fme_job_history j";
  /**
   * Used when no sort field is given or the field maps to no known column.
   */
  private static final String kDefaultOrderBy = "date_finished DESC";

  /**
   * Appends to the caller's parameters list and returns a keyword made of the status text, a tag
   * for each other filter present, then the raw sort field. Example: {JOB_STATUS=QUEUED,
   * JOB_USER=u1} with no sort gives "QUEUEDUser" and adds the integer for QUEUED, then "u1".
   * JOB_STATUS must be present, since it is read and compared without a check.
   */
  public static String generateKeywordAndParameters(final Map<String, String> jobFilter, final List<Object> parameters, final String sortField) {
    StringBuilder keyword = new StringBuilder();
      final String jobStatus = jobFilter.get("JOB_STATUS");
      keyword.append(jobStatus);
      // COMPLETED, FAILED and QUEUED_OR_PULLED become literal conditions, or none, in
      // buildWhereClause, so only a single status binds a value.
      if (!isQueryMultipleJobStatus(jobStatus))
        parameters.add(FMEServerDBUtils.jobStatusStringToInteger(jobStatus));
      if (jobFilter.containsKey("JOB_USER")) {
        keyword.append("User");
        parameters.add(jobFilter.get("JOB_USER"));
      }
      if (jobFilter.containsKey("JOB_ENGINE")) {
        keyword.append("Engine");
        parameters.add(jobFilter.get("JOB_ENGINE"));
      }
      if (jobFilter.containsKey("JOB_REPOSITORY")) {
        keyword.append("Repository");
        parameters.add(jobFilter.get("JOB_REPOSITORY"));
      }
      if (jobFilter.containsKey("JOB_WORKSPACE")) {
        keyword.append("Workspace");
        parameters.add(jobFilter.get("JOB_WORKSPACE"));
      }
      if (jobFilter.containsKey("JOB_SOURCE_TYPE")) {
        keyword.append("SourceType");
        parameters.add(jobFilter.get("JOB_SOURCE_TYPE"));
      }
      if (jobFilter.containsKey("JOB_SOURCE_ID")) {
        keyword.append("SourceID");
        parameters.add(jobFilter.get("JOB_SOURCE_ID"));
      }
    if (StringUtils.isNotEmpty(sortField)) {
      keyword. append (sortField);
    }

    return keyword.toString();
  }

  public static String buildWhereClause(final Map<String, String> jobFilter) {
      if (jobFilter.isEmpty()) {
          return "";
      }

      // Special case: a filter on completed jobs only needs no conditions.
      if (isQueryAllCompletedJobs(jobFilter)) {
        return "";
      }
      List<String> whereClauseConditions = new ArrayList<>();
      if (jobFilter.containsKey("JOB_STATUS")) {
        final String jobStatus = jobFilter.get("JOB_STATUS");
        // Each case must agree with isQueryMultipleJobStatus, because a status that binds no
        // parameter must not emit a placeholder. With {JOB_STATUS=COMPLETED, JOB_USER=u1} the
        // result is "WHERE username = ?".
        switch (jobStatus) {
          case "QUEUED_OR_PULLED":
            whereClauseConditions.add("(job_status = 2 OR job_status = 11)");
            break;
          case "FAILED":
            whereClauseConditions.add("(job_status = 7 OR job_status = 9 OR job_status = 10)");
            break;
          case "COMPLETED":
            break;
          default:
            whereClauseConditions.add("job_status = ?");
            break;
        }
      }
    if (jobFilter.containsKey("JOB_USER")) {
      whereClauseConditions.add("username = ?");
    }
    if (jobFilter.containsKey("JOB_ENGINE")) {
      whereClauseConditions.add("engine_instance = ?");
    }
    if (jobFilter.containsKey("JOB_REPOSITORY")) {
      whereClauseConditions.add("repository_name = ?");
    }
    if (jobFilter.containsKey("JOB_WORKSPACE")) {
      whereClauseConditions.add("workspace_name = ?");
    }
    if (jobFilter.containsKey("JOB_SOURCE_TYPE")) {
      whereClauseConditions.add("source_type = ?");
    }
    if (jobFilter.containsKey("JOB_SOURCE_ID")) {
      whereClauseConditions.add("source_id = ?");
    }

      return "WHERE " + StringUtils.join(whereClauseConditions, " AND ");
    }

    /**
     * The status is read without a check, so the map must hold JOB_STATUS.
     */
    public static String buildFromClause(final Map<String, String> jobFilter) {
      if (isQueryJobsTable(jobFilter.get("JOB_STATUS"))) {
        return kJobsTable;
      } else {
        return kJobHistoryTable;
      }
    }

  /**
   * Only the workspace field maps to a column, and any other field or an empty one yields the
   * default order. On Postgres or Oracle the chosen column goes through appendUpperToColumn before
   * the direction is added, while the default order is returned as is.
   */
  public static String buildOrderByClause(final String sortField, final String dbType) {
    if (StringUtils.isEmpty(sortField)) {
      return kDefaultOrderBy;
    } else {
      final FMEServerDBUtils.SortField sorting = FMEServerDBUtils.getSortOrder(sortField);
      String sortColumn = getColumnName(sorting.sortField);
      if (StringUtils.isEmpty(sortColumn)) {
        return kDefaultOrderBy;
      }
      final String sortDirection = FMEServerDBUtils.getSortDirection(sorting.sortOrderPrefix);
      if(FMEServerDBUtils.isPostgresOrOracle(dbType)) {
        sortColumn = FMEServerDBUtils.appendUpperToColumn(sortColumn);
      }
      return sortColumn + " " + sortDirection;
    }
  }

  private static String getColumnName(final String sortField) {
    if ("workspace".equals(sortField)) {
      return "workspace_name";
    }

    return "";
  }

    private static boolean isQueryJobsTable(final String jobStatus) {
      return jobStatus.equals("PULLED")
              || jobStatus.equals("QUEUED")
              || jobStatus.equals("QUEUED_OR_PULLED");
    }

    private static boolean isQueryMultipleJobStatus(final String jobStatus) {
      return jobStatus.equals("COMPLETED")
              || jobStatus.equals("FAILED")
              || jobStatus.equals("QUEUED_OR_PULLED");
    }

    /**
     * True only when the status is the sole filter and equals COMPLETED, which lets
     * buildWhereClause return no clause.
     */
    private static boolean isQueryAllCompletedJobs(final Map<String, String> jobFilter) {
      return jobFilter.size() == 1 && jobFilter.get("JOB_STATUS").equals("COMPLETED");
    }
}
