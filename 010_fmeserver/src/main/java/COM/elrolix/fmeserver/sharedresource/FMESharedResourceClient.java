package COM.elrolix.fmeserver.sharedresource;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.utility.LogCallback;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Client-side code for resolving and unresolving shared resource paths
 */
public class FMESharedResourceClient {

    private static final String kPrefix = "$(";
    private static final String kSuffix = ")";

    /**
     * Returns {name, subPath} for paths starting with "$(" and containing ")", and null for null or any other path.
     * For example, "$(R)/in/x.txt" gives {"R", "/in/x.txt"}.
     */
    public static String[] getSharedResourcePartsFromUnresolvedPath(String unresolvedPath) {
        if (unresolvedPath == null) {
            return null;
        } else if (unresolvedPath.startsWith(kPrefix)) {
            int suffixIndex = unresolvedPath.indexOf(kSuffix);
            if (suffixIndex < 0) {
                return null;
            }
            String name = unresolvedPath.substring(kPrefix.length(), suffixIndex);
            // The sub path starts right after the first ")" and keeps any leading separator.
            String subPath = unresolvedPath.substring(unresolvedPath.indexOf(kSuffix) + 1);
            String[] parts = new String[] { name, subPath };
            return parts;
        }
        return null;
    }

    public static boolean isSharedResourcePath(String unresolvedPath) {
        return getSharedResourcePartsFromUnresolvedPath(unresolvedPath) != null;
    }

    /**
     * Trims whitespace, then drops at most one leading and one trailing double quote, each on its
     * own. For example, "\"$(R)/x\"" gives "$(R)/x".
     */
    private static String trimQuotes(String val) {
        final String kDoubleQuotes = "\"";
        String trimStr = val.trim();
        if (trimStr.startsWith(kDoubleQuotes)) {
            trimStr = trimStr.substring(kDoubleQuotes.length());
        }
        if (trimStr.endsWith(kDoubleQuotes)) {
            trimStr = trimStr.substring(0, trimStr.length() - kDoubleQuotes.length());
        }
        return trimStr;
    }

    /**
     * On FMEServerException, logs the given warning with the path and returns the input unchanged.
     * Other exceptions propagate.
     */
    public static String unresolveSharedResourcePathOrDefault(String resolvedPath, LogCallback logger, int warning) {
        try {
            return unresolveSharedResourcePath(resolvedPath);
        } catch (FMEServerException e) {
            logger.warn(warning, resolvedPath);
            return resolvedPath;
        }
    }

    public static List<String> unresolveSharedResourcePathOrDefault(List<String> resolvedPaths, LogCallback logger, int warning) {
        return resolvedPaths.stream()
                .map(resolvedPath -> unresolveSharedResourcePathOrDefault(resolvedPath, logger, warning))
                .collect(Collectors.toList());
    }

    /**
     * Replaces the prefix of the resolved path by a shared resource path. Uses the client to get a list of shared
     * resources and matches their paths against the start of the given resolvedPath.
     *
     * @param resolvedPath resolved file path to be unresolved.
     * @return the unresolved path.
     * @throws FMEServerException if there is any error connecting to server to get shared resource information,
     *                            or if no matching shared resource path is found.
     */
    private static String unresolveSharedResourcePath(String resolvedPath) throws FMEServerException {
        // The first listed resource whose DIR is a component-wise prefix of the path wins. For
        // example, "/data/r/a.txt" with DIR "/data/r" and name R gives "$(R)a.txt", with no
        // separator after the macro.
        Path path = Paths.get(resolvedPath);
        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Resources)) {
            List<IFMESharedResource> sharedResources = session.getSharedResourceManager().getSharedResources(null);
            for (IFMESharedResource sharedResource : sharedResources) {
                Path srDir = Paths.get(sharedResource.getPropertyAccessor().getProperty("KEYWORDS", "DIR"));
                if (path.startsWith(srDir)) {
                    String macro = formatAsMacro(sharedResource.getName());
                    Path subFolder;
                    try {
                        subFolder = srDir.relativize(path);
                    } catch (IllegalArgumentException e) {
                        // A path that cannot be made relative to this resource moves on to the
                        // next resource.
                        continue;
                    }
                    return macro + subFolder;
                }
            }
        }
        // Reached when no resource DIR contains the path; callers using the OrDefault variants get
        // the input back.
        throw new FMEServerException("Could not unresolve shared resource path");
    }

    /**
     * A path that already exists is returned as is, without contacting the server. Quotes are
     * stripped only on the shared-resource branch.
     */
    public static Path resolveSharedResourcePath(String unresolvedPath) throws FMEServerException {
        Path path = null;

        // check if the unresolved path is already a valid path
        try {
            path = Paths.get(unresolvedPath.trim());
        } catch (Exception ignored) {
        } // an exception indicates unresolvedPath is just not a valid path to begin with

        // this is the unresolved type. Resolve it
        if (path == null || !Files.exists(path)) {
            unresolvedPath = trimQuotes(unresolvedPath);
            String[] sharedResourceParts = getSharedResourcePartsFromUnresolvedPath(unresolvedPath);
            if (sharedResourceParts == null) {
                throw new FMEServerException("Path not found: " + unresolvedPath);
            }

            try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Resources)) {
                String sharedResourceName = sharedResourceParts[0];
                IFMESharedResource sr = session.getSharedResourceManager().getSharedResource(sharedResourceName);
                String mpMacro = formatAsMacro(sharedResourceName);

                String srDir = sr.getPropertyAccessor().getProperty("KEYWORDS", "DIR");
                Path baseDir = Paths.get(srDir + File.separator).toAbsolutePath().normalize();
                // The macro is rebuilt from the parsed name, so its length matches the text up to
                // and including ")". The separator added here is why "$(R)a.txt" resolves.
                path = Paths.get(srDir + File.separator + unresolvedPath.substring(mpMacro.length()));
                // After normalizing, the path must stay under the resource directory. For example,
                // "$(R)/../x" is rejected.
                if (!path.toAbsolutePath().normalize().startsWith(baseDir)) {
                    throw new FMEServerException("Path not found: " + unresolvedPath);
                }
            } catch (Exception e) {
                // Every failure in this block is rethrown wrapped in FMEServerException, including
                // the not-under-directory one above.
                throw new FMEServerException(e);
            }
        }

        return path;
    }

    public static Path getSharedResourcePath(String unresolvedPath) throws FMEServerException {
        Path path = resolveSharedResourcePath(unresolvedPath);

        // Also requires the result to exist and be absolute. A resolved relative path is rejected.
        if (path != null && Files.exists(path) && path.isAbsolute()) {
            return path;
        }

        throw new FMEServerException("Path not found:" + path);
    }

    private static String formatAsMacro(String keyword) {
        return kPrefix + keyword + kSuffix;
    }
}
