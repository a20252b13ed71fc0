/*
 * Parses an upload service's XML reply into a DOM document, rejects replies that report an error,
 * and answers questions about the listed files. createInstance checks the HTTP status and content
 * type before the constructor reads the stream. The constructor runs assertCheck at once, so any
 * instance that exists holds a reply with a status element whose text is not failure. queryPaths
 * and createFileBeans both read that same document: the first maps chosen paths to their
 * server-side path text, and the second builds a node tree from the files element.
 */
package COM.elrolix.fmeserver.webui.dataupload;

import COM.elrolix.fmeserver.webui.dataupload.tree.DefaultFileNodeFactory;
import COM.elrolix.fmeserver.webui.dataupload.tree.FileNodeFactory;
import COM.elrolix.fmeserver.webui.dataupload.tree.GenericFileNode;
import COM.elrolix.fmeserver.webui.dataupload.tree.NodeFaultException;
import COM.elrolix.fmeserver.webui.dataupload.tree.RootNode;
import COM.elrolix.fmeserver.webui.dataupload.tree.TreeBackingList;
import COM.elrolix.fmeserver.webui.dataupload.tree.UploadSVCResponseFileNodeFactory;
import COM.elrolix.utility.ds.PathObj;
import COM.elrolix.web.client.HTTPResponseFacade;
import COM.elrolix.web.client.HTTPStatusException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.dom.DOMDocument;
import org.dom4j.dom.DOMDocumentFactory;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.AbstractElement;
import org.xml.sax.InputSource;

public class FileUploadResponse implements Serializable
{
    private DOMDocument doc = null;

    public static class InvalidContentEx extends DocumentException{}

    public enum ResponseType { XML, JSON };

    public FileUploadResponse(InputStream inp) throws DocumentException
    {
        SAXReader r = new SAXReader();
        // Makes read() return a DOMDocument, which the cast below relies on.
        r.setDocumentFactory(new DOMDocumentFactory());
        // external entities resolve to empty content
        r.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        doc = (DOMDocument) r.read(inp);
        // Validation runs before the constructor returns, so a reply that reports an error never
        // yields an instance.
        assertCheck();
    }

    public static FileUploadResponse createInstance(HTTPResponseFacade httpResp)
    throws DocumentException, HTTPStatusException, IOException
    {
        // The HTTP status is checked before the content type, so an error status fails here
        // whatever the body holds.
        httpResp.assertOK();
        String sContentType = httpResp.getContentType();
        if (sContentType == null || responseType(sContentType) != ResponseType.XML)
            throw new InvalidContentEx();
        return new FileUploadResponse(httpResp.openStream());
    }

    public static class ExpectedStatusInfoEx extends DocumentException{}

    private void assertCheck() throws DocumentException
    {
        Node node;

        // check for "Exception" node in response
        node = doc.selectSingleNode("//Exception");
        if (node != null)
        {
            String sMsg = node.getStringValue();
            if (sMsg != null)
                throw new DocumentException(sMsg);
            else
                throw new DocumentException();
        }

        // check for valid status info
        node = doc.selectSingleNode("//statusInfo/status");
        if (node == null)
            throw new ExpectedStatusInfoEx();

        String sStatus = node.getStringValue();
        if (sStatus == null)
            throw new ExpectedStatusInfoEx();
        // Only the word failure, in any letter case, counts as an error; any other status text
        // passes.
        if (sStatus.equalsIgnoreCase("failure"))
        {
            node = doc.selectSingleNode("//statusInfo/message");
            if (node == null)
                throw new DocumentException();

            String sMsg = node.getStringValue();
            if (sMsg != null)
                throw new DocumentException(sMsg);
            else throw new DocumentException();
        }
    }

    /**
     * For each file, folder or archive element under files, the key is the base path plus the
     * element's name. When filter holds that key, the element's own path text is stored: folders
     * go into folders, while files and archives go into files. Entries missing from filter are
     * skipped, and a repeated key overwrites the earlier value.
     */
    public void queryPaths(Set<PathObj> filter,
                           Map<PathObj, String> files,
                           Map<PathObj,String> folders)
    {
        PathObj pBasePath = PathObj.of(doc.selectSingleNode("//files/path").getStringValue(),
                PathObj.Type.relative);
        Iterator<?> it = doc.selectNodes("//files/file | //files/folder | //files/archive").iterator();
        while (it.hasNext())
        {
            AbstractElement elem = (AbstractElement) it.next();
            PathObj path = pBasePath.plus(elem.elementText("name"));
            if (filter.contains(path))
            {
                String sPath = elem.elementText("path");
                if (elem.getName().equalsIgnoreCase("folder"))
                    folders.put(path, sPath);
                else
                    files.put(path,sPath);
            }
        }
    }

    /**
     * Builds a fresh tree on each call. The factory wraps the default one, the root owns it, and
     * TreeBackingList fills the root from the files element; only the root's direct children are
     * returned.
     */
    public Collection<GenericFileNode> createFileBeans()
    throws NodeFaultException, FileNodeFactory.CreateException
    {
        UploadSVCResponseFileNodeFactory factory = new UploadSVCResponseFileNodeFactory(new DefaultFileNodeFactory());
        RootNode root = new RootNode(factory);
        TreeBackingList tbl = new TreeBackingList((AbstractElement) doc.selectSingleNode("//files"));
        tbl.processInto(root, factory);
        return root.getChildren();
    }

    /**
     * Looks only at the subtype of the part before the first semicolon. For example, 'text/xml;
     * charset=UTF-8' gives xml and so XML, and 'application/atom+xml' ends in +xml so it is XML
     * too. 'text/plain' and 'application/json' give JSON, while 'text/html' or a value with no
     * slash gives null.
     */
    public static ResponseType responseType(String sContentType)
    {
        String[] vsParts;
        vsParts = sContentType.split("\\s*;\\s*");
        if (vsParts == null || vsParts.length < 1)
            return null;

        vsParts = vsParts[0].split("/");
        if (vsParts == null || vsParts.length != 2)
            return null;
        String sMinor = vsParts[1].toLowerCase();

        if (sMinor.equals("xml") || sMinor.endsWith("+xml"))
            return ResponseType.XML;

        if (sMinor.equals("plain") || sMinor.equals("json"))
            return ResponseType.JSON;

        return null;
    }
}
