/*
 * Chooses a completed-job deletion statement key and its single parameter from optional filters.
 */
package COM.elrolix.fmeserver.database;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class DeleteJobsUtil {
    /**
     * Only the first present filter counts, in the order id, date, non-blank user. For example, id
     * and user both set deletes by ID alone, and nothing set gives "deleteAllCompletedJobs" with
     * no parameters.
     */
    public static StatementComponents getKeywordAndParam(Long id, Timestamp dateFinished, String user) {
        StatementComponents components = new StatementComponents();
        components.parameters = new ArrayList<>();

        if (id != null) {
            components.keyword = "deleteCompletedJobsByID";
            components.parameters.add(id);
        } else if (dateFinished != null) {
            components.keyword = "deleteCompletedJobsByDate";
            components.parameters.add(dateFinished);
        } else if (StringUtils.isNotBlank(user)) {
            components.keyword = "deleteCompletedJobsByUser";
            components.parameters.add(user);
        } else {
            components.keyword = "deleteAllCompletedJobs";
        }

        return components;
    }
}
