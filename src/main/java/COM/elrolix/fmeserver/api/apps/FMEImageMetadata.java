/*
 * Records an image's width, height and MIME type and moves them to and from an IMAGEMETADATA XML
 * element. createFromInputStream fills them by probing the stream with ImageIO and asking the
 * first matching reader for the size of image 0. getImageMimeType maps that reader's format name
 * to a MIME string.
 */
package COM.elrolix.fmeserver.api.apps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.dom4j.Element;

public class FMEImageMetadata implements IFMEImageMetadata
{
    private final int width_;
    private final int height_;
    private final String type_;

    /**
     * Returns null when no registered reader recognizes the data or when reading throws
     * IOException, so callers must check the result. Only the first image in the stream is
     * measured, and try-with-resources closes the ImageInputStream on every path.
     */
    public static FMEImageMetadata createFromInputStream(InputStream image)
    {
        try (ImageInputStream iis = ImageIO.createImageInputStream(image)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext())
                return null;

            ImageReader reader = readers.next();
            reader.setInput(iis);
            // setInput must come before the size queries, because the reader has no source until
            // then.
            return new FMEImageMetadata(reader.getWidth(0), reader.getHeight(0), getImageMimeType(reader));
        } catch (IOException e) {
            return null;
        }
    }

    public FMEImageMetadata(int width, int height, String type)
    {
        width_ = width;
        height_ = height;
        type_ = type;
    }

    private FMEImageMetadata(Element node)
    {
        // Width and height must be integer text; a missing or non-numeric attribute makes
        // Integer.parseInt throw, with no default.
        width_ = Integer.parseInt(node.attributeValue("width"));
        height_ = Integer.parseInt(node.attributeValue("height"));
        type_ = node.attributeValue("type");
    }

    /**
     * Returns null when the node has no IMAGEMETADATA child.
     */
    public static IFMEImageMetadata getImageMetadataFromNode(Element node)
    {
        return Optional.ofNullable(node.element("IMAGEMETADATA"))
                .map(FMEImageMetadata::new).orElse(null);
    }

    @Override
    public int getWidth()
    {
        return width_;
    }

    @Override
    public int getHeight()
    {
        return height_;
    }

    @Override
    public String getType()
    {
        return type_;
    }

    @Override
    public void encodeTo(Element root)
    {
        Element elem = root.addElement("IMAGEMETADATA");
        elem.addAttribute("width", String.valueOf(getWidth()));
        elem.addAttribute("height", String.valueOf(getHeight()));
        elem.addAttribute("type", getType());
    }

    /**
     * Tests substrings of the upper-cased format name in a fixed order. WBMP is tested before BMP
     * because "WBMP" contains "BMP", so a reader named "wbmp" would otherwise be labelled
     * image/bmp. Unrecognized formats give an empty string, not null.
     */
    private static String getImageMimeType(ImageReader imageReader) throws IOException
    {
        String upperFormatName = imageReader.getFormatName().toUpperCase();
        
        if (upperFormatName.contains("JPG") || upperFormatName.contains("JPEG")) {
            return "image/jpeg";
        } else if (upperFormatName.contains("WBMP")) {
            return "image/vnd.wap.wbmp";
        } else if (upperFormatName.contains("BMP")) {
            return "image/bmp";
        } else if (upperFormatName.contains("GIF")) {
            return "image/gif";
        } else if (upperFormatName.contains("PNG")) {
            return "image/png";
        }
        
        return "";
    }
}
