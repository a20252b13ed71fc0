package COM.elrolix.fmeserver.webui.dataupload.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Allows file instantiation that "pays heed" to Esri GDB folder conventions.
 *
 */
public class GDBFileNodeFactory
	extends DefaultFileNodeFactory
	implements Serializable
{
	private static final long serialVersionUID = 7965999426878324802L;

	/**
	 * The peculiarities of an Esri GDB.
	 *
	 */
	private static class GDBFolderNode
		extends GenericFileNode
		implements IFileNode, IMutableContainerNode
	{
		private static final long serialVersionUID = 644065812870516055L;

		/**
		 * Creates a GDB folder node.
		 * @param name
		 */
		protected GDBFolderNode(String name, GenericFileNode parent) {
			super(name,parent);
		}

		/**
		 * -1 means the size is not computed yet. Once computed after collection, the value is
		 * cached.
		 */
		private long sumSize = -1;
		/**
		 * A list, unlike DefaultFolderNode's map, keeps duplicate names and insertion order.
		 */
		private Collection<GenericFileNode> children_ = null;

		/**
		 * Returns the size as the sum of the the sizes of all contained files.
		 * Since relations between the two are not maintained, all files in a GDB
		 * must be loaded and sized to use this fully.
		 * Until children are collected, the size is -1.
		 */
		@Override
        public long getSize() {
			// Before children are collected, the size stays -1 and nothing is cached. Only
			// children implementing IFileNode add to the sum.
			if ((sumSize==-1) && (children_!=null)) {
				sumSize = 0;

				for (GenericFileNode nd : children_) {
					if (nd instanceof IFileNode)
						sumSize += ((IFileNode)nd).getSize();
				}
			}
			return sumSize;
		}

		@Override
        public FileType getType() {

			return FileType.GeoDatabaseFolder;
		}


		@Override
		public void collect(Collection<?> kids)
			throws CreateException
		{
			// Children can be filled only once. A second collect or setNodes throws
			// CreateException.
			if(children_ == null) {
				children_ = new ArrayList<GenericFileNode>();

				for(Object f : kids) {
					// The children are created without a parent.
					children_.add(getFactory().createFrom(f));
				}
			} else {

				throw new CreateException();
			}
		}

		@Override
		public void collect(Object... kids)
			throws CreateException
		{
			collect(Arrays.asList(kids));
		}

		@Override
		public void setNodes(Collection<GenericFileNode> nodes)
			throws CreateException
		{
			if(children_ == null) {
				children_ = new ArrayList<GenericFileNode>();

				for(GenericFileNode f : nodes) {
					children_.add(f);
				}
			} else {

				throw new CreateException();
			}
		}
	}


	/**
	 * Creates GDB folder nodes for folders named "*.gdb" and for GeoDatabaseFolder entries.
	 *
	 * @see COM.elrolix.fmeserver.webui.dataupload.tree.DefaultFileNodeFactory#createFrom(java.lang.Object, COM.elrolix.fmeserver.webui.dataupload.tree.GenericFileNode)
	 */
	@Override
	public GenericFileNode createFrom(Object f, GenericFileNode parent)
		throws CreateException
	{
		final Ent ent = (Ent)f;

		switch(ent.type) {
		case Folder:

			// A folder whose name ends in .gdb, ignoring case, becomes a GDB folder regardless of
			// its declared type.
			if (ent.name.toLowerCase().endsWith(".gdb")) {

				return new GDBFolderNode(ent.name, parent);
			} else {

				// The .gdb check is already done, so this goes straight to the superclass creator.
				return super.createFolderNode(ent.name, parent);
			}
		case GeoDatabaseFolder:

			// A GeoDatabaseFolder entry becomes a GDB folder whatever its name.
			return new GDBFolderNode(ent.name, parent);
		default:

			// All other types, including ZipFile, follow the default factory's rules.
			return super.createFrom(ent, parent);
		}
	}

	@Override
	public GenericFileNode createFolderNode(String name, GenericFileNode parent)
		throws CreateException
	{

		// This mirrors the .gdb test in createFrom, so folders created directly get the same GDB
		// handling.
		if (name.toLowerCase().endsWith(".gdb")) {
			return new GDBFolderNode(name, parent);
		} else {
			return super.createFolderNode(name, parent);
		}
	}
}
