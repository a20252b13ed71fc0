package COM.elrolix.utility.ds;

/**
 * A file system path: components separated by '/' or '\'. Its type tells a relative path, an
 * absolute one (rooted or with a drive letter) and a UNC one (\\host\share\...).
 */
public class PathObj extends Pather
{
	public enum Type { relative, absolute, UNC }

	public final Type type;

	private PathObj(Type type, String lead, String[] component)
	{
		super(lead, component);
		this.type = type;
	}

	public static PathObj of(String sPath)
	{
		if (sPath == null)
			return of("", Type.relative);
		if (sPath.startsWith("\\\\") || sPath.startsWith("//"))
			return of(sPath, Type.UNC);
		if (sPath.startsWith("/") || sPath.startsWith("\\") || sPath.matches("^[A-Za-z]:.*"))
			return of(sPath, Type.absolute);
		return of(sPath, Type.relative);
	}

	/** The path of the string, taken as the given type. */
	public static PathObj of(String sPath, Type type)
	{
		final String[] comps = split(sPath == null ? "" : sPath, "/\\");
		return new PathObj(type, lead(type, comps), comps);
	}

	private static String lead(Type type, String[] comps)
	{
		if (type == Type.UNC)
			return "//";
		if (type == Type.absolute && !(comps.length > 0 && comps[0].matches("[A-Za-z]:")))
			return "/";
		return "";
	}

	@Override
	protected Pather make(String sLead, String[] components)
	{
		if (sLead.length() > 0 || (type == Type.absolute && components.length > 0 && components[0].matches("[A-Za-z]:")))
			return new PathObj(type, sLead, components);
		return new PathObj(Type.relative, "", components);
	}

	@Override
	public PathObj plus(String sPath)
	{
		return sPath == null ? this : (PathObj) super.plus(PathObj.of(sPath, Type.relative));
	}

	@Override
	public PathObj from(int i)
	{
		return (PathObj) super.from(i);
	}

	@Override
	public PathObj until(int i)
	{
		return (PathObj) super.until(i);
	}

	@Override
	public PathObj at(int i)
	{
		return (PathObj) super.at(i);
	}

	@Override
	public PathObj parent()
	{
		return (PathObj) super.parent();
	}
}
