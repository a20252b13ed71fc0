/*
 * Static helpers for server request code: formatting dates, tag lists and memory sizes for
 * display, mapping job statuses to their database integers, pulling repository and workspace names
 * out of a translation request string, and turning identifier strings into UUIDs. The methods keep
 * no state and each works only on its arguments. All the typed UUID converters route through
 * toUuid and differ only in the localized message reported for bad input.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.database.FMEServerDBUtils;
import COM.elrolix.fmeserver.jobs.JobTagProp;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.SafeDateTimeFormatter;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class Utils {

    /**
     * The constructor is protected, so only subclasses and classes in this package can create an
     * instance; every member is static.
     */
    protected Utils() {
    }

    /**
     * Returns an empty string for null, otherwise the date rendered with English locale
     * conventions in the JVM's default time zone, so the text depends on the host's zone setting.
     */
    static String formatDate(Date toFormat) {
        SafeDateTimeFormatter dateTimeFormatter = new SafeDateTimeFormatter(Locale.ENGLISH, TimeZone.getDefault());

        if (toFormat == null)
            return "";
        else
            return dateTimeFormatter.getDateTime(toFormat);
    }

    public static int jobStatusToInteger(IFMEServerAPIConstants.FMEServerJobStatus jobStatus) {
        // Goes through the enum constant's string form, so the database lookup receives the same
        // text that the enum's toString produces.
        return FMEServerDBUtils.jobStatusStringToInteger(jobStatus.toString());
    }

    /**
     * Remove start and end quotes
     *
     * @param val         The value to parse quotes from
     * @return The string without quotes
     */
    private static String trimStartEndQuotes(String val){
        // At most one quote is removed from each end and inner quotes stay. A value that is a
        // single quote character becomes empty, because once the leading quote is removed nothing
        // is left to end with one.
        String kQuotation = "\"";
        String tmpVal = val;
        if(tmpVal.startsWith(kQuotation))
            tmpVal = tmpVal.substring(kQuotation.length());
        if(tmpVal.endsWith(kQuotation))
            tmpVal = tmpVal.substring(0, tmpVal.length() - kQuotation.length());
        return tmpVal;
    }

    /**
     * Takes the text before -XML_PARAMETER as the workspace path and returns the part before its
     * first slash of either kind. Example: the request "Repo/job.fmw" -XML_PARAMETER x gives the
     * path "Repo/job.fmw" with the space before the marker dropped. Unquoting leaves Repo/job.fmw,
     * and the slash at index 4 yields Repo. Without the marker the result is empty.
     */
    public static String parseRepositoryName(String request) {
        String repositoryName = "";
        int idxXmlParam = request.indexOf("-XML_PARAMETER");
        if (idxXmlParam != -1) {
            // The end index stops one character before the marker so that the separating space is
            // excluded; the request needs at least one character before the marker.
            String workspacePath = request.substring(0, idxXmlParam-1);
            workspacePath = trimStartEndQuotes(workspacePath);
            String kBackSlash = "\\";
            String kForwardSlash = "/";
            int backSlashIdx = workspacePath.indexOf(kBackSlash);
            int forwardSlashIdx = workspacePath.indexOf(kForwardSlash);
            // idx stays 0 when no separator appears after the first character, so a path with no
            // slash, or whose only first slash is at index 0 such as /Repo/job.fmw, gives an empty
            // repository name.
            int idx = 0;
            // When both separator kinds appear, the earlier one ends the name; Repo\sub/x has a
            // backslash at 4 and a slash at 8, giving Repo.
            if (backSlashIdx > 0 && forwardSlashIdx > 0)
                idx = Math.min(backSlashIdx, forwardSlashIdx);
            else if (backSlashIdx > 0)
                idx = backSlashIdx;
            else if (forwardSlashIdx > 0)
                idx = forwardSlashIdx;
            repositoryName = workspacePath.substring(0, idx);

        }
        return repositoryName;
    }


    /**
     * Returns the third segment of the path before -XML_PARAMETER, or an empty string when the
     * marker is missing or the path does not split into exactly three segments.
     */
    public static String parseWorkspaceName(String request) {
        int i = request.indexOf("-XML_PARAMETER");

        if (i == -1) {  // No -XML_PARAMETER in the request
            return "";
        }

        String path = request.substring(0, i-1);   // -1 because of space between path and parameter
        path = trimStartEndQuotes(path);
        // Forward slashes are tried first, and backslashes only if that split does not give three
        // parts. Mixed separators such as a/b\c give two parts either way, so the result is empty.
        String[] parts = path.split("/");

        if (parts.length != 3) {
            // In Java source the pattern "\\\\" is the regular expression for one literal
            // backslash.
            parts = path.split("\\\\");
        }

        // A leading separator produces an empty first element. /Repo/job.fmw therefore splits into
        // three parts and yields job.fmw, while Repo/job.fmw has only two parts and yields an
        // empty string.
        if (parts.length != 3) {
            return "";
        }

        return parts[2]; // contains workspace name
    }

    /**
     * This and each following typed converter differ only in the resource message id handed to
     * toUuid, so a malformed id is reported with wording specific to its kind of object.
     */
    public static UUID toAutomationUuid(String id, IFMEResourceBundle resourceBundle) throws FMEServerException {
        return toUuid(id, resourceBundle, IFMEServerInternalConstants.kResAutomationInvalidId);
    }

    public static UUID toUserAccountUuid(String id, IFMEResourceBundle resourceBundle) throws FMEServerException {
        return toUuid(id, resourceBundle, IFMEServerInternalConstants.kResUserAccountInvalidId);
    }

    public static UUID toUserRoleUuid(String id, IFMEResourceBundle resourceBundle) throws FMEServerException {
        return toUuid(id, resourceBundle, IFMEServerInternalConstants.kResUserRoleInvalidId);
    }

    public static UUID toUserTokenUuid(String id, IFMEResourceBundle resourceBundle) throws FMEServerException {
        return toUuid(id, resourceBundle, IFMEServerInternalConstants.kResUserTokenInvalidId);
    }

    public static UUID toAzureTenantUuid(String id, IFMEResourceBundle resourceBundle) throws FMEServerException {
        return toUuid(id, resourceBundle, IFMEServerInternalConstants.kResAzureTenantInvalidId);
    }

    public static UUID toAppUuid(String id, IFMEResourceBundle resourceBundle) throws FMEServerException {
        return toUuid(id, resourceBundle, IFMEServerInternalConstants.kResAppInvalidId);
    }

    public static UUID toARAppUuid(String id, IFMEResourceBundle resourceBundle) throws FMEServerException {
        return toUuid(id, resourceBundle, IFMEServerInternalConstants.kResARAppInvalidId);
    }

    public static UUID toAppSuiteUuid(String id, IFMEResourceBundle resourceBundle) throws FMEServerException {
        return toUuid(id, resourceBundle, IFMEServerInternalConstants.kResAppSuiteInvalidId);
    }

    public static UUID toAutomationAppUuid(String id, IFMEResourceBundle resourceBundle) throws FMEServerException {
        return toUuid(id, resourceBundle, IFMEServerInternalConstants.kResAutomationAppInvalidId);
    }

    public static UUID toSAMLConfigUuid(String id, IFMEResourceBundle resourceBundle) throws FMEServerException {
        return toUuid(id, resourceBundle, IFMEServerInternalConstants.kResSAMLConfigInvalidId);
    }

    public static UUID toStreamUuid(String id, IFMEResourceBundle resourceBundle) throws FMEServerException {
        return toUuid(id, resourceBundle, IFMEServerInternalConstants.kResStreamInvalidId);
    }

    public static UUID toScheduleTaskUuid(String id, IFMEResourceBundle resourceBundle) throws FMEServerException {
        return toUuid(id, resourceBundle, IFMEServerInternalConstants.kResScheduleTaskInvalidId);
    }

    public static UUID toLdapServerUuid(String id, IFMEResourceBundle resourceBundle) throws FMEServerException {
        return toUuid(id, resourceBundle, IFMEServerInternalConstants.kResLdapServerInvalidId);
    }

    public static UUID toProjectUuid(String id, IFMEResourceBundle resourceBundle) throws FMEServerException {
        return toUuid(id, resourceBundle, IFMEServerInternalConstants.kResProjectInvalidID);
    }

    public static UUID toDvApiUuid(String id, IFMEResourceBundle resourceBundle) throws FMEServerException {
        return toUuid(id, resourceBundle, IFMEServerInternalConstants.kResDataVirtualizationInvalidApiId);
    }

    public static UUID toDvTagUuid(String id, IFMEResourceBundle resourceBundle) throws FMEServerException {
        return toUuid(id, resourceBundle, IFMEServerInternalConstants.kResDataVirtualizationInvalidApiTagId);
    }

    public static UUID toDvSchemaUuid(String id, IFMEResourceBundle resourceBundle) throws FMEServerException {
        return toUuid(id, resourceBundle, IFMEServerInternalConstants.kResDataVirtualizationInvalidApiSchemaId);
    }

    public static UUID toDvEndpointUuid(String id, IFMEResourceBundle resourceBundle) throws FMEServerException {
        return toUuid(id, resourceBundle, IFMEServerInternalConstants.kResDataVirtualizationInvalidApiEndpointId);
    }

    /**
     * Parses the hyphenated UUID text. An IllegalArgumentException from UUID.fromString becomes an
     * UNPROCESSABLE_REQUEST FMEServerException whose text is the localized message for messageID;
     * the caught exception is not attached as a cause.
     */
    public static UUID toUuid(String id, IFMEResourceBundle resourceBundle, int messageID) throws FMEServerException {
        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resourceBundle.getMessage(messageID));
        }
    }

    /**
     * Counts whole days from start to end with Joda-Time; the result is negative when end is
     * before start and zero for the same date.
     */
    public static int calculateDaysBetween(LocalDate start, LocalDate end) {
        return Days.daysBetween(start, end).getDays();
    }

    /**
     * Rounds a duration up to whole hours. Example: 3,600,001 ms truncates to 1 hour with a
     * remainder, so 2 is returned, while 7,200,000 ms divides exactly and gives 2. Zero or
     * negative input is returned truncated without rounding up, so -1 ms gives 0.
     */
    public static long millisecondsToHoursCeiling(long milliseconds) {
        long hoursRemaining = TimeUnit.MILLISECONDS.toHours(milliseconds);
        if (milliseconds % 3600000 == 0 || milliseconds <=0)
            return hoursRemaining;

        return hoursRemaining + 1;
    }


    /**
     * Joins tags as name (Priority n) entries separated by a comma with no space, e.g. a (Priority
     * 1),b (Priority 2); an empty list gives an empty string.
     */
    public static String tagsToString(List<JobTagProp> tags) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < tags.size(); ++i) {
            JobTagProp tag = tags.get(i);

            sb.append(tag.getName());
            sb.append(" (Priority ");
            sb.append(tag.getPriority());
            sb.append(")");

            if(i != tags.size() - 1) {
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * Always starts with the raw byte count, and from 1 GiB upward appends a GB figure. The
     * division is integer division and truncates before Math.round sees it: 17179869184 gives
     * 17179869184 (16 GB), and 1.9 GiB shows 1 GB.
     */
    public static String physicalMemoryToString(long bytes) {
        final long kGBInBytes = (1024l * 1024l * 1024l);
        StringBuilder sb = new StringBuilder();
        sb.append(bytes);

        if(bytes >= kGBInBytes) {
            sb.append(" (" + Math.round(bytes / kGBInBytes) + " GB)");
        }

        return sb.toString();
    }
}
