/*
 * Links a job id and context uuid to the engine running that job, and holds at most one attached
 * child engine with the time it was set. The child's process name is "<engine name>@<job id>",
 * built the same way by FMEEngineManager when it launches the child. setChildEngine stamps a new
 * date on every call, including when clearing with null.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.utility.SafeDateTimeFormatter;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class FMEJobContext {
    private final String uuid_;
    private final FMEEngineInstance engine_;
    private final long jobId_;
    private FMEEngineInstance childEngine_ = null;
    private String childEngineRegistrationDate_ = null;

    FMEJobContext(FMEEngineInstance engine, long jobId, String uuid) {
        engine_ = engine;
        jobId_ = jobId;
        uuid_ = uuid;
    }

    public FMEEngineInstance engine() {
        return engine_;
    }

    public String subEngineName() {
        return subEngineName(engine_.getEngineName(), jobId());
    }

    /**
     * Example: engine "engineA" and job 42 give "engineA@42".
     */
    public static String subEngineName(String engineName, long jobID) {
        return StringUtils.join(Arrays.asList(engineName, jobID), "@");
    }

    public String uuid() {
        return uuid_;
    }

    public long jobId() {
        return jobId_;
    }

    public boolean hasChildEngine() {
        return childEngine_ != null;
    }

    public FMEEngineInstance childEngine() {
        return childEngine_;
    }

    public String childEngineRegistrationDate() {
        return childEngineRegistrationDate_;
    }

    /**
     * The date is refreshed on every call, so clearing the child also overwrites the earlier
     * registration date.
     */
    public void setChildEngine(FMEEngineInstance engine) {
        childEngine_ = engine;
        childEngineRegistrationDate_ = SafeDateTimeFormatter.currentDateTime();
    }
}
