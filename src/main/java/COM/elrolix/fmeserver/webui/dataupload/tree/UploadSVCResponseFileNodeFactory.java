/*
 * Turns upload-service response items into tree nodes, leaving the actual construction to a host
 * factory. A string becomes a folder node with that name. A dom4j element is handled according to
 * its lowercased element name, and the node is named by the last segment of its name text. A
 * folder gives a folder node, a file gives a node of Unknown type, and an archive gives a ZipFile
 * node. For file and archive, a non-blank path child is passed as the engine value to the
 * five-argument createFileNode; otherwise the four-argument form is used. The three creation
 * overrides pass every call to the host unchanged.
 */
package COM.elrolix.fmeserver.webui.dataupload.tree;

import COM.elrolix.utility.ds.Pather;

import org.apache.commons.lang.StringUtils;
import org.dom4j.tree.AbstractElement;

/**
 * Creates nodes from upload service response elements ('file', 'folder' or
 * 'archive') or from folder names, delegating node creation to a host factory.
 */
public class UploadSVCResponseFileNodeFactory extends FileNodeFactory {

    private final FileNodeFactory host_;

    public UploadSVCResponseFileNodeFactory(FileNodeFactory host) {
        host_ = host;
    }

    @Override
    public GenericFileNode createFrom(final Object o, GenericFileNode parent)
            throws CreateException {
        // Bare strings are leaf names, such as the proxy folders TreeBackingList infers from a
        // path.
        if (o instanceof String) {
            final String s = (String) o;
            return createFolderNode(s, parent);
        } else if (o instanceof AbstractElement) {
            final AbstractElement elem = (AbstractElement) o;
            final String sElemName = elem.getName().toLowerCase();
            try {
                if (sElemName.equals("folder")) {
                    // The hierarchy comes from the parent argument, so only the last name segment
                    // is kept; for a name with three segments, only the third names the node.
                    return createFolderNode(Pather.of(elem.elementText("name")).leaf(),
                            parent);
                } else if (sElemName.equals("file")) {
                    if (StringUtils.isNotBlank(elem.elementText("path"))) {
                        return createFileNode(Pather.of(elem.elementText("name")).leaf(),
                                elem.elementText("path"),
                                GenericFileNode.FileType.Unknown,
                                Long.parseLong(elem.elementText("size")),
                                parent);
                    } else {
                        return createFileNode(Pather.of(elem.elementText("name")).leaf(),
                                GenericFileNode.FileType.Unknown,
                                Long.parseLong(elem.elementText("size")),
                                parent);
                    }
                } else if (sElemName.equals("archive")) {
                    if (StringUtils.isNotBlank(elem.elementText("path"))) {
                        return createFileNode(Pather.of(elem.elementText("name")).leaf(),
                                elem.elementText("path"),
                                GenericFileNode.FileType.ZipFile,
                                Long.parseLong(elem.elementText("size")),
                                parent);
                    } else {
                        return createFileNode(Pather.of(elem.elementText("name")).leaf(),
                                GenericFileNode.FileType.ZipFile,
                                Long.parseLong(elem.elementText("size")),
                                parent);
                    }
                } else {
                    throw new CreateException("Unexpected element '" + sElemName + "'");
                }
            } catch (NumberFormatException e) {
                // A size that is missing or not a whole number makes Long.parseLong throw, and
                // that becomes a CreateException quoting the raw size text, which may be null.
                throw new CreateException("Invalid number format for size of file node: "
                        + elem.elementText("size"));
            }
        } else {
            // A null argument fails the first two tests and ends in a NullPointerException at
            // getClass instead of this message.
            throw new IllegalArgumentException("Don't know how to handle type '" + o.getClass()
                    .getName() + "'");
        }
    }

    @Override
    public GenericFileNode createFileNode(String name, GenericFileNode.FileType type,
            long size, GenericFileNode parent) throws CreateException {
        return host_.createFileNode(name, type, size, parent);
    }

    @Override
    public GenericFileNode createFileNode(String name, String engineValue,
            GenericFileNode.FileType type, long size, GenericFileNode parent)
            throws CreateException {
        return host_.createFileNode(name, engineValue, type, size, parent);
    }

    @Override
    public GenericFileNode createFolderNode(String name, GenericFileNode parent)
            throws CreateException {
        return host_.createFolderNode(name, parent);
    }
}
