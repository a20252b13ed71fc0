/*
 * Reads cleanup watch settings from a Properties set into typed fields: an owner, watch and task
 * intervals, and two alarm tiers, warn and critical. Each tier has a notification topic, a
 * disk-size threshold in GB and in percent, and an AND/OR operator. Each field is filled once, at
 * construction, by inherited lookup helpers with the fallback values shown. The setters then let
 * callers change any value in this object only, without writing back to the Properties.
 */
package COM.elrolix.fmeserver;

import java.util.Properties;

public class CleanupConfigProperties extends FMEServerConfigProperties{
    /**
     * Value type of the warn and critical operator fields, chosen by getAlarmOp from the two *_OP
     * keys.
     */
    public static enum CleanupAlarmOp {AND, OR};
    
    // keywords
    private final static String kOwner = "CLEANUP_OWNER";
    /**
     * Each key is looked up once, during construction, to fill the matching field below.
     */
    private final static String kWatchInterval = "CLEANUP_WATCH_INTERVAL";
    private final static String kWarnNotificationTopic = "CLEANUP_WARN_NOTIFICATION_TOPIC";
    private final static String kWarnMinDiskSizeGB = "CLEANUP_WARN_MINDISKSIZE_GB";
    private final static String kWarnMinDiskSizePCT = "CLEANUP_WARN_MINDISKSIZE_PCT";
    private final static String kWarnOp = "CLEANUP_WARN_OP";
    private final static String kCriticalNotificationTopic = "CLEANUP_CRITICAL_NOTIFICATION_TOPIC";
    private final static String kCriticalMinDiskSizeGB = "CLEANUP_CRITICAL_MINDISKSIZE_GB";
    private final static String kCriticalMinDiskSizePCT = "CLEANUP_CRITICAL_MINDISKSIZE_PCT";
    private final static String kCriticalOp = "CLEANUP_CRITICAL_OP";
    private final static String kTaskInterval = "CLEANUP_TASK_INTERVAL";
    
    /**
     * Field initializers run after super(props) returns, so these lookups can use the properties
     * the superclass constructor received. Each numeric lookup passes a fallback: 20 for both
     * intervals and -1 for every threshold.
     */
    private String owner = getString(kOwner, "default");
    private long watchInterval = getLong(kWatchInterval, 20);
    private long taskInterval = getLong(kTaskInterval, 20);
    
    /**
     * Unlike the numeric keys, the topics are read with no fallback argument.
     */
    private String warnNotificationTopic = getString(kWarnNotificationTopic);
    private long warnMinDiskSizeGB = getLong(kWarnMinDiskSizeGB, -1);
    private long warnMinDiskSizePCT = getLong(kWarnMinDiskSizePCT, -1);
    /**
     * With CLEANUP_WARN_OP=or this field is OR; with =xor or no key at all it is AND.
     */
    private CleanupAlarmOp warnOp = getAlarmOp(kWarnOp);
    
    private String criticalNotificationTopic = getString(kCriticalNotificationTopic);
    private long criticalMinDiskSizeGB = getLong(kCriticalMinDiskSizeGB, -1);
    private long criticalMinDiskSizePCT = getLong(kCriticalMinDiskSizePCT, -1);
    private CleanupAlarmOp criticalOp = getAlarmOp(kCriticalOp);

    /**
     * Once the super call returns, every field initializer above runs, so a new instance already
     * holds the parsed values.
     */
    public CleanupConfigProperties(Properties props) {
        super(props);
    }
    
    public String getOwner() {
        return owner;
    }

    public String getWarnNotificationTopic() {
        return warnNotificationTopic;
    }

    public long getWarnMinDiskSizeGB() {
        return warnMinDiskSizeGB;
    }

    public long getWarnMinDiskSizePCT() {
        return warnMinDiskSizePCT;
    }

    public CleanupAlarmOp getWarnOp() {
        return warnOp;
    }
   

    public String getCriticalNotificationTopic() {
        return criticalNotificationTopic;
    }

    public long getCriticalMinDiskSizeGB() {
        return criticalMinDiskSizeGB;
    }

    public long getCriticalMinDiskSizePCT() {
        return criticalMinDiskSizePCT;
    }

    public CleanupAlarmOp getCriticalOp() {
        return criticalOp;
    }
    
    public long getWatchInterval() {
        return watchInterval;
    }
    
    public long getTaskInterval() {
        return taskInterval;
    }
    
    /**
     * Each setter changes only this object's field, with no range or null check.
     */
    public void setWatchInterval(long watchInterval) {
        this.watchInterval = watchInterval;
    }
    
    public void setTaskInterval(long taskInterval) {
        this.taskInterval = taskInterval;
    }
    
    public void setWarnNotificationTopic(String warnNotificationTopic) {
        this.warnNotificationTopic = warnNotificationTopic;
    }

    public void setWarnMinDiskSizeGB(long warnMinDiskSizeGB) {
        this.warnMinDiskSizeGB = warnMinDiskSizeGB;
    }
    
    public void setWarnMinDiskSizePCT(long warnMinDiskSizePCT) {
        this.warnMinDiskSizePCT = warnMinDiskSizePCT;
    }

    public void setWarnOp(CleanupAlarmOp warnOp) {
        this.warnOp = warnOp;
    }
   
    public void setCriticalNotificationTopic(String criticalNotificationTopic) {
        this.criticalNotificationTopic = criticalNotificationTopic;
    }

    public void setCriticalMinDiskSizeGB(long criticalMinDiskSizeGB) {
        this.criticalMinDiskSizeGB = criticalMinDiskSizeGB;
    }
    
    public void setCriticalMinDiskSizePCT(long criticalMinDiskSizePCT) {
        this.criticalMinDiskSizePCT = criticalMinDiskSizePCT;
    }

    public void setCriticalOp(CleanupAlarmOp criticalOp) {
        this.criticalOp = criticalOp;
    }
    
    // unset or unrecognized values fall back to AND
    private CleanupAlarmOp getAlarmOp(String keyword) {
        String alarmOp = getString(keyword);
        // Testing for null first means a missing value gives AND before any string comparison is
        // attempted.
        if (alarmOp == null)
            return CleanupAlarmOp.AND;
        // equalsIgnoreCase accepts OR, or and Or alike, but spaces are not trimmed, so " OR"
        // yields AND.
        if (alarmOp.equalsIgnoreCase("OR")) {
            return CleanupAlarmOp.OR;
        }
        return CleanupAlarmOp.AND;
     }
}
