package COM.elrolix.fmeserver.webui.dataupload.tree;

import java.io.Serializable;

/**
 * Creates default file, folder and archive nodes.
 *
 */
public class DefaultFileNodeFactory
	extends FileNodeFactory
	implements Serializable
{
	private static final long serialVersionUID = 5507971578483467315L;
	
	/**
	 * Symbolic definition of "bean" passed to <tt>createFrom</tt>.
	 *
	 */
	public static class Ent {
		public final FileType type;
		public final String name;
		public final long size;

		public Ent(String name, FileType type, long size) {
			this.name = name;
			this.size = size;
			this.type = type;
		}
	}

	/**
	 * Creates and returns a node out of the object passed.
	 */
	@Override
	public GenericFileNode createFrom(Object f, GenericFileNode parent)
		throws CreateException
	{
		// f must be an Ent. Any other type throws ClassCastException rather than CreateException.
		final Ent ent = (Ent)f;

		// A null type throws NullPointerException from the switch.
		switch(ent.type) {
		case Folder:

			return createFolderNode(ent.name, parent);
		default:

			// Every non-folder type goes through createFileNode, so a subclass override of
			// createFileNode also applies here.
			return createFileNode(ent.name, ent.type, ent.size, parent);
		}
	}

	/**
	 * Creator for file.
	 */
	@Override
	public GenericFileNode createFileNode(String name, FileType type, long size, GenericFileNode parent)
		throws CreateException
	{
		// Only ZipFile yields an archive node, which can hold children.
		if (type == FileType.ZipFile) {
			return new DefaultArchiveNode(name, type, size,parent);
		} else {
			return new DefaultFileNode(name, type, size, parent);
		}
	}

	/**
	 * Creator for folder.
	 */
	@Override
	public GenericFileNode createFolderNode(String name, GenericFileNode parent)
		throws CreateException
	{

		return new DefaultFolderNode(name, parent);
	}
}
