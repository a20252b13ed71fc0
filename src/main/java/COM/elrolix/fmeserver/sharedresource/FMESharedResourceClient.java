package COM.elrolix.fmeserver.sharedresource;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.utility.LogCallback;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Static helpers that convert between macro paths of the form "$(NAME)sub/path" and directories on
 * disk, using each shared resource's KEYWORDS/DIR property.
 */
public class FMESharedResourceClient
{   
    public static final String kPrefix = "$(";
    public static final String kSuffix = ")";
    
    /**
     * @return String[0] - shared resource name, String[1] - subPath. null if this is not a shared resource path 
     */
    public static String[] getSharedResourcePartsFromUnresolvedPath(String unresolvedPath) {
        if(unresolvedPath == null) {
            return null;
        }
        
        if(unresolvedPath.startsWith(kPrefix)) {
            if(unresolvedPath.indexOf(kSuffix) < 0) {
                return null;
            }
            // The name runs from after "$(" up to the first ")"; for "$(DATA)in/a.txt" the name is
            // "DATA" and the subPath is "in/a.txt".
            String name = unresolvedPath.substring(kPrefix.length(), unresolvedPath.indexOf(kSuffix));
            // Everything after the first ")" is kept untouched, so subPath may start with a
            // separator or be empty.
            String subPath = unresolvedPath.substring(unresolvedPath.indexOf(kSuffix) + 1);
            return new String[] { name, subPath };
        }
        
        return null;
    }
    
    public static boolean isSharedResourcePath(String unresolvedPath) {
        return getSharedResourcePartsFromUnresolvedPath(unresolvedPath) != null;
    } 
    
    /**
     * @return name of the shared resource or null if there is no shared resource name defined in the path 
     */
    public static String getSharedResourceNameFromUnresolvedPath(String unresolvedPath) {
    	String [] sharedResourceParts = getSharedResourcePartsFromUnresolvedPath(unresolvedPath);
    	if(sharedResourceParts == null) {
            return null;
        }
    	return sharedResourceParts[0];
    }
    
    private static String trimQuotes(String val) {
        final String kDoubleQuotes = "\"";
        // Whitespace is trimmed before quotes are handled; at most one leading and one trailing
        // quote are removed, each independently of the other.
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
     * Try to unresolve the path and if fail, log the warning and return the original path
     */
    public static String unresolveSharedResourcePathOrDefault(String resolvedPath, LogCallback logger, int warning) {
        try {
            return unresolveSharedResourcePath(resolvedPath);
        } catch (FMEServerException e) {
            logger.warn(warning, new Object[] { resolvedPath });
            return resolvedPath;
        }
    }
    
    /**
     * Try to unresolve the path and if fail, log the warning and return the original path
     */
    public static List<String> unresolveSharedResourcePathOrDefault(List<String> resolvedPaths, LogCallback logger, int warning) {
        // Each path is handled on its own, so one failure leaves the others converted; order and
        // size are preserved.
        return resolvedPaths.stream()
                .map(resolvedPath -> unresolveSharedResourcePathOrDefault(resolvedPath, logger, warning))
                .collect(Collectors.toList());
    }
    
    private static String unresolveSharedResourcePath(String resolvedPath) throws FMEServerException {
        Path path = Paths.get(resolvedPath);
        
        // The session is closed before the exception at the end is thrown.
        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Resources)) {
            List<IFMESharedResource> sharedResources = session.getSharedResourceManager().getSharedResources(null);
            for (IFMESharedResource sharedResource : sharedResources) {
                Path srDir = Paths.get(sharedResource.getPropertyAccessor().getProperty("KEYWORDS", "DIR"));
                // Path.startsWith compares whole name elements, so "/data/res2" is not under
                // "/data/res". When directories nest, the first match in list order wins. Example:
                // DIR "/data/res", name "R" and path "/data/res/in/a.txt" give "$(R)in/a.txt",
                // with no separator after the macro.
                if (path.startsWith(srDir)) {
                    String macro = formatAsMacro(sharedResource.getName());
                    Path subFolder;
                    try {
                        subFolder = srDir.relativize(path);
                    } catch (IllegalArgumentException e) {
                        // The paths cannot be relativized against each other; try the next shared resource
                        continue;
                    }
                    return macro + subFolder;
                }
            }
        } 
        
        throw new FMEServerException("Could not unresolve shared resource path"); 
    }
    
    /**
     * Resolves a path that may start with a shared resource macro to a file system path.
     */
    public static Path resolveSharedResourcePath(String unresolvedPath) throws FMEServerException {
        // A literal path that exists is returned as is, even when it starts with "$("; a string
        // Paths rejects falls through to macro resolution.
        Path path = null;
        try {
            path = Paths.get(unresolvedPath.trim());
        } catch(Exception e) {
            // assume that path contains a shared resource macro
        }
        if(path == null || !Files.exists(path)) {
            unresolvedPath = trimQuotes(unresolvedPath);
            String[] sharedResourceParts = getSharedResourcePartsFromUnresolvedPath(unresolvedPath);
            if(sharedResourceParts == null) {
                throw new FMEServerException("Path not found: " + unresolvedPath);
            }
            // try to resolve path as shared resource
            try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Resources)) {
            	String sharedResourceName = sharedResourceParts[0];
                IFMESharedResource sr = session.getSharedResourceManager().getSharedResource(sharedResourceName);
                String mpMacro = formatAsMacro(sharedResourceName);
                String srDir = sr.getPropertyAccessor().getProperty("KEYWORDS", "DIR");
                // Strips "$(NAME)" by length, which matches the name taken up to the first ")",
                // then joins the rest to DIR with a separator; a relative DIR is taken from the
                // process's working directory.
                path = Paths.get(srDir + File.separator + unresolvedPath.substring(mpMacro.length())).toAbsolutePath();
                // Both sides are made absolute and normalized, so "$(R)../other", which climbs out
                // of DIR, is rejected.
                Path srBase = Paths.get(srDir).toAbsolutePath().normalize();
                if (!path.toAbsolutePath().normalize().startsWith(srBase)) {
                    throw new FMEServerException("Path not found: " + unresolvedPath);
                }
            } catch (Exception e) {
                // Every failure here, including the containment rejection above, reaches the
                // caller wrapped in a new FMEServerException.
                throw new FMEServerException(e);
            }
        }
        // A path resolved through a macro is not checked for existence; getSharedResourcePath adds
        // that check.
        return path;
    }
    
    /**
     * Resolves the path without requiring it to exist, for a file about to be written; a path
     * without a macro is taken as it is, less its quotes, and refused only when Paths cannot parse it.
     */
    public static Path buildSharedResourcePath(String unresolvedPath) throws FMEServerException {
        String trimmedPath = trimQuotes(unresolvedPath);
        if (isSharedResourcePath(trimmedPath)) {
            return resolveSharedResourcePath(unresolvedPath);
        }
        try {
            return Paths.get(trimmedPath);
        } catch (InvalidPathException e) {
            throw new FMEServerException("Path not found: " + trimmedPath);
        }
    }

    public static Path getSharedResourcePath(String unresolvedPath) throws FMEServerException {
        Path path = resolveSharedResourcePath(unresolvedPath);
        // Also rejects a literal path that exists but is relative.
        if (path == null || !Files.exists(path) || !path.isAbsolute()) {
            throw new FMEServerException("Path not found:" + path);
        }
        return path;
    }

	private static String formatAsMacro(String keyword) {
		return kPrefix + keyword + kSuffix;
	}
   
}
