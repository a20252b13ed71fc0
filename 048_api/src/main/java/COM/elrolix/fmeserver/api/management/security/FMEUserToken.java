package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.Date;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Implements the data structure for holding information about FME user token
 * instances.
 *
 */
public class FMEUserToken implements IFMEUserToken
    , IFMEServerMessageConstants
{
    /**
     * Set only through setUserName. Neither constructor assigns it, and addElement does not encode
     * it.
     */
    private String userName_;
    private String tokenID_;
    private String clientID_;
    /**
     * This value is in seconds. The expiration date is stored separately and is not computed from
     * it here.
     */
    private long expirationTimeout_;
    private java.util.Date expirationDate_ = null;
    private java.util.Date firstTokenDate_ = null;
    private java.util.Date lastTokenDate_ = null;

    /**
     * Constructor from supplied parameters.
     *
     * @param token The user token.
     * @param clientAddress The address of the client the user has logged on from.
     * @param expirationTimeout The timeout, in seconds, for the user token expiration.
     */
    public FMEUserToken(String token, String clientAddress, long expirationTimeout, Date expirationDate, Date firstTokenDate, Date lastTokenDate)
    {
        tokenID_ = token;
        clientID_ = clientAddress;
        expirationTimeout_ = expirationTimeout;
        // Dates are kept by reference, so later changes to the passed Date objects show through
        // the getters.
        expirationDate_ = expirationDate;
        firstTokenDate_ = firstTokenDate;
        lastTokenDate_ = lastTokenDate;
    }

    /**
     * Constructor from an XML node.
     *
     * @param node Contains the user token data
     */
    public FMEUserToken(Node node)
    {
        tokenID_ = node.valueOf("@token");
        clientID_ = node.valueOf("@clientaddress");
        // Long.valueOf throws NumberFormatException when the attribute is missing, empty or not a
        // whole number. The result is unboxed to long.
        expirationTimeout_ = Long.valueOf(node.valueOf("@expirationtimeout"));
        // Each date must be in the form FMEServerUtils.formatDate produces, because addElement
        // writes dates with it and this constructor reads them back.
        firstTokenDate_ = FMEServerUtils.parseDateValue(node.valueOf("@firsttokendate"));
        lastTokenDate_ = FMEServerUtils.parseDateValue(node.valueOf("@lasttokendate"));
        expirationDate_ = FMEServerUtils.parseDateValue(node.valueOf("@expirationdate"));
    }

    public static IFMEUserToken getUserTokenFromNode(Node userTokenNode)
    {
        FMEUserToken userToken = null;
        // Only the first USERTOKEN child is read; returns null when there is none.
        Node node = userTokenNode.selectSingleNode("./USERTOKEN");
        if (node != null)
            userToken = new FMEUserToken(node);

        return userToken;
    }

    /**
     * Takes the XML representation of {@link FMEUserToken} object and
     * creates the proper tokens and attributes.
     *
     * @param userToken user token instance to generate XML tokens for.
     * @param root {@link Element} object as the enclosing element.
     * @return {@link Element} XML enclosing body
     */
    static Element addElement(IFMEUserToken userToken, Element root)
    {
        Element elem = root.addElement("USERTOKEN");

        elem.addAttribute("token", userToken.getToken());
        elem.addAttribute("clientaddress", userToken.getClientAddress());
        // String.valueOf gives the plain decimal form that Long.valueOf parses back, for example
        // 3600 becomes "3600".
        elem.addAttribute("expirationtimeout", String.valueOf(userToken.getExpirationTimeout()));
        elem.addAttribute("firsttokendate", FMEServerUtils.formatDate(userToken.getFirstTokenDate()));
        elem.addAttribute("lasttokendate", FMEServerUtils.formatDate(userToken.getLastTokenDate()));
        elem.addAttribute("expirationdate", FMEServerUtils.formatDate(userToken.getExpirationDate()));

        return elem;
   }

    /**
     * Return the user token name.
     *
     * @return The user token name.
     */
    @Override
	public String getToken()
    {
       return FMEServerUtils.prettyUpString(tokenID_);
    }

    /**
     * Set the user token name.
     *
     * @param tokenID The user token name to be used.
     */
    @Override
	public void setToken(String tokenID)
    {
        tokenID_ = tokenID;
    }

    /**
     * Return the address of the client the user has logged on from.
     *
     * @return The address of the client the user has logged on from.
     */
    @Override
	public String getClientAddress()
    {
        return FMEServerUtils.prettyUpString(clientID_);
    }

    /**
     * Set the client address this user token is for.
     *
     * @param clientID The address of the client the user has logged in from.
     */
    @Override
	public void setClientAddress(String clientID)
    {
        clientID_ = clientID;
    }

    /**
     * Return the expiration time out of this user token, in seconds.
     *
     * @return The expiration time out of this user token, in seconds.
     */
    @Override
	public long getExpirationTimeout()
    {
        return expirationTimeout_;
    }

    /**
     * Set the expiration time out of this user token.
     *
     * @param expirationTimeout The expiration time out of this user token, in seconds.
     */
    @Override
	public void setExpirationTimeout(long expirationTimeout)
    {
        expirationTimeout_ = expirationTimeout;
    }

    /**
     * Return the date of when this user token was first created.
     *
     * @return The date of when this user token was first created.
     */
    @Override
	public Date getFirstTokenDate()
    {
        return firstTokenDate_;
    }

    /**
     * Return the date of when this user token was last used.
     *
     * @return The date of when this user token was last used.
     */
    @Override
	public Date getLastTokenDate()
    {
        return lastTokenDate_;
    }

    /**
     * Return the date of when this user token will expire.
     *
     * @return The date of when this user token will expire.
     */
    @Override
	public Date getExpirationDate()
    {
        return expirationDate_;
    }

    public String getUserName()
    {
        return FMEServerUtils.prettyUpString(userName_);
    }

    public void setUserName(String userName)
    {
        userName_ = userName;
    }

    /**
     * Calls addElement function to generate tokens.
     *
     * @param root {@link Element} object as the enclosing element.
     */
    @Override
    public void encodeTo(Element root)
    {
        addElement(this, root);
    }
}
