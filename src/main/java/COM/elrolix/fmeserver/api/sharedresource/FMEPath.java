package COM.elrolix.fmeserver.api.sharedresource;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

/**
* Implementation of IFMEPath. 
* <p>
*Following items are described:
*<p>
*  <ul>
*      <li> File/path name
*      <li> Directory path without filename  
*      <li> Complete path to the name of folder/file
*  </ul>
* @see IFMEPath
*/
public class FMEPath implements IFMEPath, IFMEServerMessageConstants
{
    private String name_;
    private String dirPath_;
    private String absPath_;

    /**
     * Constructs an instance of FMEPath given the specified directory path
     * and filename
     */
    public FMEPath(String dirPath, String name)
    {
        dirPath_ = dirPath;
        // A null name becomes empty, so absPath_ then equals the directory path with its trailing
        // slash.
        name_ = (name == null ? "" : name);
  
        // For example, "/data" and "a.txt" give dirPath "/data/" and absPath "/data/a.txt". A
        // dirPath that already ends in "/" is kept as is.
        if (!dirPath_.endsWith("/"))
        {
            dirPath_ = dirPath_ + "/";
        }
        
        absPath_ = dirPath_ + name_;
    }

    /**
     * Constructs an instance of FMEPath from the absolute path only
     * 
     * Leaf is file name
     */
    public FMEPath(String absPath)
    {
        absPath_ = absPath;
        
        int idx = absPath_.lastIndexOf("/");
        if (idx >= 0)
        {
            // The slash stays with the directory: "/data/a.txt" splits into "/data/" and "a.txt".
            // A trailing slash leaves the name empty.
            dirPath_ = absPath.substring(0, idx+1);
            name_ = absPath.substring(idx+1);
        }
    }
    
    /**
     * Constructs an instance of FMEPath from a xml node
     */
    public FMEPath(Node node)
    {
        // Values are read as they are, with no trailing-slash handling. An absent attribute reads
        // as an empty string.
        name_ = node.valueOf("@name");
        dirPath_ = node.valueOf("@dirpath");
        absPath_ = node.valueOf("@abspath");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return FMEServerUtils.prettyUpString(name_);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getDirPath()
    {
        return FMEServerUtils.prettyUpString(dirPath_);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAbsolutePath()
    {
        return FMEServerUtils.prettyUpString(absPath_);
    }

    /**
     * Get FMEPath from xml node
     */ 
    public static IFMEPath getPathFromNode(Node pathNode)
    {
        FMEPath path = null;
        
        Node node = pathNode.selectSingleNode("./PATH");
        
        if (node != null)
        {
            path = new FMEPath(node);
        }

        return path;
    }
    
    /**
     * Add element for the FMEPath to the root node
     */
    /* package */ static Element addElement(IFMEPath path, Element root)
    {
        Element elem = root.addElement("PATH");
        
        // Values come from the prettying getters, not the raw fields.
        elem.addAttribute("name", path.getName());
        elem.addAttribute("dirpath", path.getDirPath());
        elem.addAttribute("abspath", path.getAbsolutePath());
        
        return elem;
    }

    @Override
    public void encodeTo(Element root)
    {
        addElement(this, root);
    }
}
