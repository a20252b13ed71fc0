/*
 * Builds SQS message attributes from name, type and value strings. Each attribute is converted to
 * an SDK MessageAttributeValue as soon as it is added. The raw type/value pair and the converted
 * value are stored under the same name in two maps. "StringType" and "NumberType" values are sent
 * as text, while a "BinaryType" value names a file whose contents are sent. Bad input raises
 * FMESQSException with a message formatted by the logger and an error code.
 */
package COM.elrolix.fmeserver.plugin.sqs;

import COM.elrolix.fmeserver.plugin.IGeneralLoggerConstants;
import COM.elrolix.utility.ILogger;

import com.amazonaws.services.sqs.model.MessageAttributeValue;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class
MessageAttributeWrapper
implements IGeneralLoggerConstants {

  private static final String kStringType = "StringType";
  private static final String kNumberType = "NumberType";
  private static final String kBinaryType = "BinaryType";
  private static final String kAWSStringType = "String";
  private static final String kAWSNumberType = "Number";
  private static final String kAWSBinaryType = "Binary";


  private Map<String, AttributePair> attributes_ = new HashMap<>();
  private Map<String, MessageAttributeValue> sqsAttributes_ = new HashMap<>();
  private ILogger logger_ = null;

  public MessageAttributeWrapper(ILogger logger) {
    logger_ = logger;
  }

  public void
  addAttribute(String name, String type, String value) throws FMESQSException {
    // Conversion runs before either map is written, so a failing attribute leaves both maps
    // unchanged; a repeated name replaces the earlier entry.
    AttributePair ap = new AttributePair(type, value);
    sqsAttributes_.put(name, processAttributeValue(ap));
    attributes_.put(name, ap);
  }

  public Map<String, AttributePair>
  getAttributes() {
    // The wrapper's own map is returned, so changes made through it show in the wrapper.
    return attributes_;
  }

  public Map<String, MessageAttributeValue>
  getSQSAttributes() throws  Exception {
    return sqsAttributes_;
  }


  public MessageAttributeValue
  processAttributeValue(AttributePair ap) throws FMESQSException {

    MessageAttributeValue mav;
    String type = ap.getType();
    String value = ap.getValue();

    switch (type) {
      case kStringType:
        mav = new MessageAttributeValue()
                  .withDataType(kAWSStringType).withStringValue(value);
        break;
      case kNumberType:
        try {
          // parse only to validate that the value is numeric
          Float dummy = Float.valueOf(Float.parseFloat(value));
          // The original text, such as "1e3", is sent unchanged rather than the parsed float.
          mav = new MessageAttributeValue().withDataType(kAWSNumberType)
                      .withStringValue(value);
        }
        catch (NumberFormatException e) {
          throw new FMESQSException(
                                   logger_.getMessage(kInvalidAttributeNum, new Object[]{value})
                                  , "InvalidParameterAttributeNumber");
        }
        break;
      case kBinaryType:
        // Here the value is a file path, not the data itself.
        ByteBuffer b = readFileToByteBuffer(value);
        mav = new MessageAttributeValue().withDataType(kAWSBinaryType).withBinaryValue(b);
        break;
      default:
        throw new FMESQSException(logger_.getMessage(kInvalidAttributeType, new Object[]{type})
                                , "InvalidParameterAttributeType");
    }
    return mav;

  }

  private static ByteBuffer
  readFileToByteBuffer(String value) throws FMESQSException {
    try {
      RandomAccessFile aFile = new RandomAccessFile(value, "r");
      FileChannel inChannel = aFile.getChannel();
      long fileSize = inChannel.size();
      // The whole file is held in one heap buffer sized from the channel's size.
      ByteBuffer buffer = ByteBuffer.allocate((int) fileSize);
      inChannel.read(buffer);
      inChannel.close();
      aFile.close();
      // flip sets the position back to zero and the limit to the bytes read, so the buffer is read
      // from its start.
      buffer.flip();
      return buffer;
    } catch (IOException e) {
      throw new FMESQSException(e.getMessage(), "ErrorCannotReadFile");
    }
  }

  private class AttributePair {
    public AttributePair(String type, String v) {
      type_ = type;
      value_ = v;
    }

    public String getType() {
      return type_;
    }

    public String getValue() {
      return value_;
    }

    String type_;
    String value_;
  }
}
