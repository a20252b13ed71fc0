/*
 * Puts a non-empty path in folder form with no leading slashes and one trailing slash, so
 * "//a/b//" becomes "a/b/"; an empty path comes back unchanged.
 */
package COM.elrolix.fmeserver.plugin.s3;

public class S3Util {

    public static final String kS3PathSeparator = "/";

    public static String formatPath(String path) {
        if (!path.matches("")) {
            return path.replaceFirst("^"+kS3PathSeparator+"+","").replaceFirst(kS3PathSeparator+"+$","") + kS3PathSeparator;
        }
        return path;
    }
}
