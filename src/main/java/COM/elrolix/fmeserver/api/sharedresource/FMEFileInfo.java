package COM.elrolix.fmeserver.api.sharedresource;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.utility.SafeDateTimeFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.dom4j.Element;
import org.dom4j.Node;

/**
* Implementation of IFMEFileInfo. 
* 
* The following properties are defined:
*<p>
*  <ul>
*      <li> Path to the file
*      <li> Size of the file
*      <li> File type
*      <li> Date of the file
*  </ul>
*/
public class FMEFileInfo implements IFMEFileInfo, IFMEServerMessageConstants
{
    private IFMEPath path_;
    private FMEFileType fileType_;
    private long size_;
    private java.util.Date date_;

    /**
     * Constructs an instance of FMEFileInfo given the path, file type, size and date
     */
    public FMEFileInfo(FMEPath path,
                       FMEFileType fileType,
                       long size,
                       java.util.Date date)
    {
        path_ = path;
        fileType_ = fileType;
        size_ = size;
        date_ = date;
    }
    
    /**
     * Constructs an instance of FMEFileInfo from the specified node
     */
    public FMEFileInfo(Node node)
    {
        path_ = FMEPath.getPathFromNode(node);
        // Attribute names read here must match those written in addElement, so a FILEINFO element
        // written there can be read back here.
        fileType_ = FMEFileType.valueOf(node.valueOf("@filetype"));
        // A missing or non-numeric size attribute makes Long.valueOf throw NumberFormatException.
        size_ = Long.valueOf(node.valueOf("@size"));
        // An empty date attribute gives a null date; see toDate.
        date_ = toDate(node.valueOf("@date"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IFMEPath getPath()
    {
        return path_;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public FMEFileType getFileType()
    {
        return fileType_;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSize()
    {
        return size_;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public java.util.Date getDate()
    {
        return date_;
    }    
    
    /**
     * Get FMEFileInfo from a XML node 
     */
    public static IFMEFileInfo getFileInfoFromNode(Node fileInfoNode)
    {
        FMEFileInfo fileInfo = null;
        
        // Only a direct FILEINFO child is looked at; without one the result is null.
        Node node = fileInfoNode.selectSingleNode("./FILEINFO");
        
        if (node != null)
        {
            fileInfo = new FMEFileInfo(node);
        }

        return fileInfo;
    }
    
    /**
     * Get list of FMEFileInfo from a XML node
     */
    public static List<IFMEFileInfo> getFileInfosFromNode(Node fileInfoNodes)
    {
        List<IFMEFileInfo> fileInfos = new ArrayList<IFMEFileInfo>();
        
        // Only direct FILEINFO children are read; if there are none, an empty list is returned,
        // never null.
        List<Node> nodes = fileInfoNodes.selectNodes("./FILEINFO");
        for (Node node : nodes)
        {
            FMEFileInfo fileInfo = new FMEFileInfo(node);
            fileInfos.add(fileInfo);
        }
        
        return fileInfos;
    }
    
    /**
     * Add element for the FMEFileInfo to the root node
     */
    /* package */ static Element addElement(IFMEFileInfo fileInfo, Element root)
    {
        Element elem = root.addElement("FILEINFO");
        
        FMEPath.addElement(fileInfo.getPath(), elem);
        
        elem.addAttribute("filetype", String.valueOf(fileInfo.getFileType()));
        elem.addAttribute("size", String.valueOf(fileInfo.getSize()));
        // A null date is written as an empty string, which toDate reads back as null.
        elem.addAttribute("date", fromDate(fileInfo.getDate()));
        
        return elem;        
    }
    
    /**
     * Utility method to convert a string to a date
     */
    public static Date toDate(String dateVal)
    {
        Date date = null;
        
        if (dateVal != null && !dateVal.equalsIgnoreCase(""))
        {
            // The pattern and time zone must stay the same as in fromDate. The text carries no
            // zone, so it is read in the reader's JVM default zone.
            SafeDateTimeFormatter dateTimeFormatter = new SafeDateTimeFormatter("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH, TimeZone.getDefault());
            Date safeDateVal = dateTimeFormatter.getDate(dateVal);            
            if(safeDateVal == null)
                return null;
            else
                date = new Date(safeDateVal.getTime());
        }
        
        return date;
    }
    
    /**
     * Utility method to convert a Date to a string
     */
    public static String fromDate(java.util.Date toFormat)
    {
        String date = "";
        if(toFormat == null)
            return date;
              
        SafeDateTimeFormatter dateTimeFormatter = new SafeDateTimeFormatter("yyyy-MM-dd HH:mm:ss",
                Locale.ENGLISH, TimeZone.getDefault());
        date = dateTimeFormatter.getDateTime(toFormat);
        
        return date;
    }
    
    @Override
    public void encodeTo(Element root)
    {
        addElement(this, root);
    }
}
