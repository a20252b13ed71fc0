/*
 * Represents a user token and converts it to and from a USERTOKEN XML element with dom4j. Four
 * constructors build a token from values, each filling a different subset of fields, and a fifth
 * parses the attributes that addElement writes, so the writer and the reader must change together.
 * The client address, expiration timeout, enabled flag and user name can change after
 * construction; the other fields cannot. The XML carries no token value, so a token read back from
 * an element has a null value. String getters pass values through FMEServerUtils.prettyUpString
 * rather than returning the raw fields.
 */
package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.utility.ds.FormattedDate;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMEUserToken implements IFMEUserToken, IFMEServerMessageConstants
{
    private UUID id_;
    /**
     * userID_, userName_ and tokenValue_ stay null unless a constructor sets them; only the
     * fourteen-argument constructor fills all three.
     */
    private UUID userID_ = null;
    private String userName_ = null;
   private final String name_;
   private final String description_;
   private final FMETokenType tokenType_;
   private String tokenValue_ = null;
   private String clientID_;
   private long expirationTimeout_;
   private final Date expirationDate_;
   private final Date firstTokenDate_;
   private final Date lastTokenDate_;
   private final boolean restricted_;
   private boolean enabled_;

   /**
    * Leaves the token value, all three dates and the owner fields null.
    */
   public FMEUserToken(UUID id, String name, String description, String clientAddress, long expirationTimeout,
            boolean isRestricted, boolean isEnabled, FMETokenType tokenType)
   {
      this.id_ = id;
      this.tokenValue_ = null;
      this.clientID_ = clientAddress;
      this.expirationTimeout_ = expirationTimeout;
      this.expirationDate_ = null;
      this.firstTokenDate_ = null;
      this.lastTokenDate_ = null;
      this.restricted_ = isRestricted;
      this.enabled_ = isEnabled;
      this.name_ = name;
      this.description_ = description;
      this.tokenType_ = tokenType;
   }

   /**
    * Same as the constructor above, except that it also keeps the given expiration date.
    */
   public FMEUserToken(UUID id, String name, String description, String clientAddress, long expirationTimeout,
            Date expirationDate, boolean isRestricted, boolean isEnabled, FMETokenType tokenType) {
        this.id_ = id;
        this.tokenValue_ = null;
        this.clientID_ = clientAddress;
        this.expirationTimeout_ = expirationTimeout;
        this.expirationDate_ = expirationDate;
        this.firstTokenDate_ = null;
        this.lastTokenDate_ = null;
        this.restricted_ = isRestricted;
        this.enabled_ = isEnabled;
        this.name_ = name;
        this.description_ = description;
        this.tokenType_ = tokenType;
    }

    /**
     * A user token known by its value alone, as the client API creates it; it is enabled and
     * unrestricted, and gets a new random id, which the server stores as sent; it has no name or
     * owner.
     */
    public FMEUserToken(String token, String clientAddress, long expirationTimeout, Date expirationDate,
            Date firstTokenDate, Date lastTokenDate) {
        this(UUID.randomUUID(), token, null, null, clientAddress, expirationTimeout, expirationDate, firstTokenDate,
                lastTokenDate, false, true, null, null, FMETokenType.USER);
    }

    public FMEUserToken(UUID id, String token, String name, String description,
            String clientAddress, long expirationTimeout, Date expirationDate,
            Date firstTokenDate, Date lastTokenDate, boolean isRestricted,
            boolean isEnabled, UUID userID, String userName, FMETokenType tokenType) {
        this.id_ = id;
        this.tokenValue_ = token;
        this.name_ = name;
        this.description_ = description;
        this.clientID_ = clientAddress;
        this.expirationTimeout_ = expirationTimeout;
        this.expirationDate_ = expirationDate;
        this.firstTokenDate_ = firstTokenDate;
        this.lastTokenDate_ = lastTokenDate;
        this.restricted_ = isRestricted;
        this.enabled_ = isEnabled;
        this.userID_ = userID;
        this.userName_ = userName;
        this.tokenType_ = tokenType;
    }

    public FMEUserToken(Element node)
    {
        this.userName_ = node.attributeValue("user");
        // tokenid and userid are optional: a missing attribute yields a null UUID, while a present
        // but malformed value makes UUID.fromString throw IllegalArgumentException.
        this.id_  = Optional.ofNullable(node.attributeValue("tokenid"))
                    .map(UUID::fromString).orElse(null);
        this.userID_ = Optional.ofNullable(node.attributeValue("userid"))
                .map(UUID::fromString).orElse(null);
        this.clientID_ = node.attributeValue("clientaddress");
        // expirationtimeout is required: Long.parseLong throws NumberFormatException when the
        // attribute is missing (null) or not numeric.
        this.expirationTimeout_ = Long.parseLong(node.attributeValue("expirationtimeout"));
        // Dates are read with the same FormattedDate helper that addElement uses to write them.
        this.firstTokenDate_ = FormattedDate.parseDateValue(node.attributeValue("firsttokendate"));
        this.lastTokenDate_ = FormattedDate.parseDateValue(node.attributeValue("lasttokendate"));
        this.expirationDate_ = FormattedDate.parseDateValue(node.attributeValue("expirationdate"));
        // Boolean.parseBoolean returns true only for "true", ignoring case, so a missing
        // is_enabled attribute produces a disabled token.
        this.restricted_ = Boolean.parseBoolean(node.attributeValue("is_restricted"));
        this.enabled_ = Boolean.parseBoolean(node.attributeValue("is_enabled"));
        this.name_ = node.attributeValue("name");
        this.description_ = node.attributeValue("description");
        // The type attribute must exactly match an FMETokenType constant name; a missing value or
        // an unknown name makes Enum.valueOf throw.
        this.tokenType_ = Enum.valueOf(FMETokenType.class, node.attributeValue("type"));
    }


    public static IFMEUserToken getUserTokenFromNode(Element userTokenNode)
    {
        // dom4j's element(name) returns only the first matching child, so any later USERTOKEN
        // siblings are ignored; if there is no match, the result is null.
        return Optional.ofNullable(userTokenNode.element("USERTOKEN")).map(FMEUserToken::new).orElse(null);
    }

    public static List<IFMEUserToken> getUserTokensFromNode(Element userTokensNode)
    {
        // Converts every direct USERTOKEN child in document order; an element with no such
        // children gives an empty list.
        return userTokensNode.elements("USERTOKEN").stream().map(FMEUserToken::new)
                .collect(Collectors.toList());
    }

    static void addElement(IFMEUserToken userToken, Element root)
    {
        // The cast requires the argument to be an FMEUserToken; any other IFMEUserToken
        // implementation throws ClassCastException.
        FMEUserToken downCast = (FMEUserToken)userToken;
        Element elem = root.addElement("USERTOKEN");
        // getID() must not be null here, or toString() throws; a token parsed from an element
        // without tokenid has a null id.
        elem.addAttribute("tokenid", userToken.getID().toString());
        elem.addAttribute("user", downCast.getUserName());
        // userid is written only when an owner is set, which matches the reader treating a missing
        // userid as null.
        if (userToken.getOwnerID() != null)
        {
           elem.addAttribute("userid", userToken.getOwnerID().toString());
        }
        // No token value attribute is written, so the value is lost when a token is written to XML
        // and read back.
        elem.addAttribute("clientaddress", userToken.getClientAddress());
        // Written as decimal text so that the element constructor's Long.parseLong can read it
        // back.
        elem.addAttribute("expirationtimeout", String.valueOf(userToken.getExpirationTimeout()));
        elem.addAttribute("firsttokendate", FormattedDate.formatDate(userToken.getFirstTokenDate()));
        elem.addAttribute("lasttokendate", FormattedDate.formatDate(userToken.getLastTokenDate()));
        elem.addAttribute("expirationdate", FormattedDate.formatDate(userToken.getExpirationDate()));
        elem.addAttribute("is_restricted", String.valueOf(userToken.getIsRestricted()));
        elem.addAttribute("is_enabled", String.valueOf(userToken.getIsEnabled()));
        elem.addAttribute("name", userToken.getName());
        elem.addAttribute("description", userToken.getDescription());
        // The reader uses Enum.valueOf, so this text must equal the constant's name for the token
        // to be decoded.
        elem.addAttribute("type", userToken.getTokenType().toString());
    }

    public String getToken()
    {
        return FMEServerUtils.prettyUpString(this.tokenValue_);
    }

    public UUID getID()
    {
        return this.id_;
    }
    
    public String getClientAddress()
    {
        return FMEServerUtils.prettyUpString(this.clientID_);
    }
    
    public void setClientAddress( String clientID )
    {
        this.clientID_ = clientID;
    }
    
    public long getExpirationTimeout()
    {
        return this.expirationTimeout_;
    }
    
    public void setExpirationTimeout( long expirationTimeout )
    {
        this.expirationTimeout_ = expirationTimeout;
    }
    
    public Date getFirstTokenDate()
    {
        return this.firstTokenDate_;
    }

   public Date getLastTokenDate()
   {
      return this.lastTokenDate_;
   }
   
    public Date getExpirationDate()
    {
        return this.expirationDate_;
    }
    
    public boolean getIsRestricted()
    {
        return this.restricted_;
    }
    
    public boolean getIsEnabled()
    {
        return this.enabled_;
    }
    
    public void setIsEnabled( boolean enabled )
    {
        this.enabled_ = enabled;
    }
    
    public UUID getOwnerID()
    {
        // The owner ID and the owner name come from two separately set fields, so one can be null
        // while the other is not.
        return this.userID_;
    }

    @Override
    public String getOwner()
    {
        // The owner name is the same value that getUserName returns, not a separate field.
        return getUserName();
    }
    
    public String getName()
    {
        return FMEServerUtils.prettyUpString(this.name_);
    }
    
    public String getDescription()
    {
        return FMEServerUtils.prettyUpString(this.description_);
    }
    
    public FMETokenType getTokenType()
    {
        return this.tokenType_;
    }
    
    public String getUserName()
    {
        return FMEServerUtils.prettyUpString(this.userName_);
    }
    
    public void setUserName( String userName )
    {
        this.userName_ = userName;
    }


    @Override
    public void encodeTo(Element root)
    {
        addElement(this, root);
    }
}
