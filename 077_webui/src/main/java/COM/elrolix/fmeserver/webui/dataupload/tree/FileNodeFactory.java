package COM.elrolix.fmeserver.webui.dataupload.tree;

import java.io.Serializable;

/**
 * Base factory for file nodes.
 *
 */
public abstract class FileNodeFactory
	implements Serializable
{
	private static final long serialVersionUID = -6036599659697870112L;
	
	/**
	 * This is a checked exception, so every creation path must declare or handle it.
	 */
	public static class CreateException extends Exception {

		private static final long serialVersionUID = 2156032779220044668L;

		public CreateException(){}
		public CreateException(String sMsg) {
			super(sMsg);
		}
	}
	/**
	 * The base class is well behaved, which allows for
	 * simple specialisation.
	 */
	public FileNodeFactory() {
	}

	/**
	 * Creates a node without a parent.
	 */
	public final GenericFileNode createFrom(Object f)
		throws CreateException
	{
		// Being final, this one-argument form always delegates to the two-argument createFrom with
		// a null parent.
		return createFrom(f, null);
	}

	/**
	 * This call belongs to a family.
	 * It takes some natural input object that represents the
	 * full characterisation of a path component, which may
	 * be either a file or a folder.
	 * It builds and returns the appropriate GenericFileNode.
	 *
	 * Care must be exercised when creating paths to ensure
	 * that all paths are represented in the single personality of
	 * GenericFileNode.
	 */
	abstract public GenericFileNode createFrom(Object f, GenericFileNode parent)
		throws CreateException;

    /**
     * Creator for folder.
     *
     * @param name Name of the folder.
     * @param parent Parent node.
     * @return A constructed file-node object.
     * @throws CreateException
     */
	public abstract GenericFileNode createFolderNode(String name, GenericFileNode parent)
		throws CreateException;

	/**
	 * Creator for file.
	 */
    public abstract GenericFileNode createFileNode(String name, GenericFileNode.FileType type, long size,
        GenericFileNode parent)
        throws CreateException;
}
