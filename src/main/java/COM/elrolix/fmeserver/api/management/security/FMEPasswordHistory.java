/*
 * Records one earlier password as hash, salt, creation date and version, and encodeTo writes them
 * as attributes of a new PASSWORDHISTORY child. Only the account id can change after construction:
 * the four-argument constructor leaves it null until setAccountID is called.
 */
package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.FMEServerUtils;

import java.util.Date;
import java.util.UUID;

import org.dom4j.Element;

/**
 * One earlier password of a user account, encoded as a PASSWORDHISTORY element.
 */
public class FMEPasswordHistory implements IFMEPasswordHistory
{
    /**
     * Not final, unlike the other fields, because setAccountID replaces it.
     */
    private UUID accountID_;
    private final String hash_;
    private final String salt_;
    private final Date createdDate_;
    private final int version_;

    public FMEPasswordHistory(UUID accountID, String hash, String salt, Date createdDate, int version)
    {
        accountID_ = accountID;
        hash_ = hash;
        salt_ = salt;
        createdDate_ = createdDate;
        version_ = version;
    }

    /**
     * The account is set later through setAccountID.
     */
    public FMEPasswordHistory(String hash, String salt, Date createdDate, int version)
    {
        this(null, hash, salt, createdDate, version);
    }

    @Override
    public UUID getAccountID()
    {
        return accountID_;
    }

    @Override
    public void setAccountID(UUID accountID)
    {
        accountID_ = accountID;
    }

    @Override
    public String getHash()
    {
        return hash_;
    }

    @Override
    public String getSalt()
    {
        return salt_;
    }

    @Override
    public Date getCreatedDate()
    {
        return createdDate_;
    }

    @Override
    public int getVersion()
    {
        return version_;
    }

    @Override
    public void encodeTo(Element root)
    {
        // The account id is not written, so the element carries only the hash, salt, date and
        // version.
        Element elem = root.addElement("PASSWORDHISTORY");
        // The hash goes in userpassword and the salt in uid, and dom4j leaves out an attribute
        // whose value is null.
        elem.addAttribute("userpassword", hash_);
        elem.addAttribute("uid", salt_);
        elem.addAttribute("userpasswordcreateddate", FMEServerUtils.formatDate(createdDate_));
        elem.addAttribute("version", String.valueOf(version_));
    }
}
