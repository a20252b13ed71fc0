/*
 * Factory variant that builds a folders-only view of the tree. Its folder and archive nodes still
 * store every child, but getChild and getChildren hide the ones that are not containers. Zip
 * archives become filtering archive nodes that keep their type and size. Other file types still
 * come out as plain DefaultFileNode. The inherited createFrom sends folder entries to the
 * overridden createFolderNode, so every folder this factory builds does the filtering.
 */
package COM.elrolix.fmeserver.webui.dataupload.tree;

import COM.elrolix.fmeserver.webui.dataupload.tree.GenericFileNode.FileType;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Creates nodes that expose only container children (paths-only info).
 *
 */
public class FolderFileNodeFactory
	extends DefaultFileNodeFactory
	implements Serializable
{

	private static final long serialVersionUID = -5506513836085043780L;

	/**
	 * Folder node that only exposes container children.
	 *
	 */
	private static class FolderFolderNode
		extends DefaultFolderNode
	{
		private static final long serialVersionUID = 4036922747546709190L;

		public FolderFolderNode(String name, GenericFileNode parent) {
			super(name, parent);
		}

		@Override
        public GenericFileNode getChild(String name) {
			final GenericFileNode kid = super.getChild(name);

			// A child that exists but is not a container is reported as absent, the same null that
			// an unknown name returns.
			if (kid == null || ! kid.isContainer())
				return null;

			return kid;
		}

        @Override
        public Collection<GenericFileNode> getChildren()
            throws NodeFaultException
		{
			// Copying into a new list means the removals below leave the stored children
			// untouched, and callers get a snapshot instead of the base's live view.
			LinkedList<GenericFileNode> list = new LinkedList<GenericFileNode>();
			list.addAll(super.getChildren());

			// Removing through the iterator is what allows the list to be filtered while it is
			// being walked.
			for (Iterator<GenericFileNode> it = list.iterator(); it.hasNext();) {
				if (!it.next().isContainer())
					it.remove();
			}

			return list;
		}
	}

	/**
	 * Archive node that keeps its type and size.
	 */
	private static class FolderArchiveNode
		extends FolderFolderNode
	{
		private static final long serialVersionUID = -2033369345272529898L;
		private final FileType type;
		private final long size;

		public FolderArchiveNode(String name, FileType type, long size, GenericFileNode parent) {
			super(name,parent);

			this.type = type;
			this.size = size;
		}

		public long getSize() {

			return size;
		}

		public FileType getType() {

			return type;
		}
	}

	/**
	 * Creator for file.
	 */
	@Override
	public GenericFileNode createFileNode(String name, FileType type, long size, GenericFileNode parent)
		throws CreateException
	{
		// Only ZipFile gets the filtering archive node. Every other type goes to the base method,
		// which returns a DefaultFileNode for any type except ZipFile.
		if (type == FileType.ZipFile) {
			return new FolderArchiveNode(name, type, size, parent);
		} else {
			return super.createFileNode(name, type, size, parent);
		}
	}

	/**
	 * Creator for folder.
	 */
	@Override
	public GenericFileNode createFolderNode(String name, GenericFileNode parent)
		throws CreateException
	{

		return new FolderFolderNode(name, parent);
	}
}
