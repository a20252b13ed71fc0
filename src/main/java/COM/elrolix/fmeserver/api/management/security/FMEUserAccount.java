/*
 * Holds one server user account (id, name, password, contact details, enable flags, password state
 * and assigned role names) and converts it to and from a dom4j USERACCOUNT element. addElement
 * writes the attributes and the ASSIGNEDROLES child that the private Element constructor reads
 * back. The static get methods decode one or all accounts under a parent node. setPassword sets
 * passwordModified_, which addElement writes out as userpasswordmodified.
 */
package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.utility.ds.FormattedDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

/** Contains attributes related to server user accounts. */
public class FMEUserAccount implements IFMEUserAccount, IFMEServerMessageConstants {

    private final UUID id_;
    private String userName_;
    private String userPassword_;
    private String fullName_;
    /**
     * These defaults hold only for accounts built by the public constructors; the Element
     * constructor overwrites email, every flag and the role list from attributes.
     */
    private String email_ = "";
    private boolean enabled_ = true;
    private boolean sharingEnabled_ = true;
    private final FMEUserAccountType type_;
    private String userPasswordHash_;
    private String uid_;
    /**
     * Starts at -1 and changes only through setVersion; neither addElement nor the Element
     * constructor touches it, nor userPasswordHash_ and uid_.
     */
    private int version_ = -1;
    private boolean passwordModified_ = false;
    private Date passwordModifiedDate_;
    private boolean passwordExpired_ = false;
    /**
     * Empty for new accounts, but the Element constructor sets null when there is no ASSIGNEDROLES
     * child. addElement keeps the difference: null writes no ASSIGNEDROLES, and an empty list
     * writes an empty one.
     */
    private List<String> assignedUserRoles_ = new ArrayList<>();
    private boolean passwordChangeNeeded_ = false;

    /**
     * Gives the account a fresh random UUID.
     */
    public FMEUserAccount(final String userName, final String userPassword, final FMEUserAccountType type) {
        this(UUID.randomUUID(), userName, userPassword, type);
    }

    public FMEUserAccount(final UUID id, final String userName, final String userPassword, final FMEUserAccountType type) {
        id_ = id;
        userName_ = userName;
        userPassword_ = userPassword;
        type_ = type;
    }

    /**
     * Parses attribute by attribute. Boolean.parseBoolean yields false for a missing attribute, so
     * an element without is_enabled decodes as disabled even though new accounts start enabled. A
     * malformed id or an unknown type name throws IllegalArgumentException.
     */
    private FMEUserAccount(final Element node) {
        id_ = UUID.fromString(node.attributeValue("id"));
        userName_ = node.attributeValue("username");
        userPassword_ = node.attributeValue("userpassword");
        fullName_ = node.attributeValue("fullname");
        email_ = node.attributeValue("email");
        enabled_ = Boolean.parseBoolean(node.attributeValue("is_enabled"));
        sharingEnabled_ = Boolean.parseBoolean(node.attributeValue("is_sharingenabled"));
        passwordModified_ = Boolean.parseBoolean(node.attributeValue("userpasswordmodified"));
        passwordModifiedDate_ = FormattedDate.parseDateValue(node.attributeValue("userpasswordmodifieddate"));
        passwordExpired_ = Boolean.parseBoolean(node.attributeValue("is_passwordexpired"));
        passwordChangeNeeded_ = Boolean.parseBoolean(node.attributeValue("is_passwordchangeneeded"));
        type_ = FMEUserAccountType.valueOf(node.attributeValue("type"));
        // Each ROLE child contributes its name attribute, in document order.
        assignedUserRoles_ = Optional.ofNullable(node.element("ASSIGNEDROLES"))
                                     .map(rolesNode -> rolesNode.elements("ROLE").stream()
                                                                                 .map(roleNode -> roleNode.attributeValue("name"))
                                                                                 .collect(Collectors.toList()))
                                     .orElse(null);

    }

    @Override
    public UUID getId() {
        return id_;
    }

    @Override
    public String getFullName() {
        return FMEServerUtils.prettyUpString(fullName_);
    }

    @Override
    public String getUserName() {
        return FMEServerUtils.prettyUpString(userName_);
    }

    public String getUserPassword() {
        return FMEServerUtils.prettyUpString(userPassword_);
    }

    /** @exclude */
    public String getUserPasswordHash() {
        return FMEServerUtils.prettyUpString(userPasswordHash_);
    }

    /** @exclude */
    public String getUid() {
        return FMEServerUtils.prettyUpString(uid_);
    }

    /** @exclude */
    public int getVersion() {
        return version_;
    }

    /** @exclude */
    public boolean getPasswordModified() {
        return passwordModified_;
    }

    @Override
    public void setFullName(final String fullName) {
        fullName_ = fullName;
    }

    /**
     * Also marks the password as modified; a password given to a constructor leaves the flag
     * false.
     */
    @Override
    public void setPassword(final String password) {
        userPassword_ = password;
        passwordModified_ = true;
    }

    /** @exclude */
    public void setPasswordHash(final String passwordHash) {
        userPasswordHash_ = passwordHash;
    }

    /** @exclude */
    public void setUid(final String uid) {
        uid_ = uid;
    }

    /** @exclude */
    public void setVersion(final int version) {
        version_ = version;
    }

    @Override
    public void setUserName(final String userName) {
        userName_ = userName;
    }

    /**
     * Returns the stored list itself, so a caller's changes alter this account, and after decoding
     * it may be null.
     */
    @Override
    public List<String> getAssignedUserRoles() {
        return assignedUserRoles_;
    }

    @Override
    public void setAssignedUserRoles(final List<String> roleNames) {
        assignedUserRoles_ = roleNames;
    }

    @Override
    public String getEmail() {
        return FMEServerUtils.prettyUpString(email_);
    }

    @Override
    public void setEmail(final String email) {
        email_ = email;
    }

    @Override
    public void setIsEnabled(final boolean enabled) {
        enabled_ = enabled;
    }

    @Override
    public boolean getIsEnabled() {
        return enabled_;
    }

    @Override
    public void setIsSharingEnabled(final boolean sharingEnabled) {
        sharingEnabled_ = sharingEnabled;
    }

    @Override
    public boolean getIsSharingEnabled() {
        return sharingEnabled_;
    }

    /** @exclude */
    @Override
    public FMEUserAccountType getType() {
        return type_;
    }

    /**
     * True only for the System type; type_ is final, so the answer is fixed at construction.
     */
    @Override
    public boolean isSystemAccount() {
        return type_ == FMEUserAccountType.System;
    }

    @Override
    public Date getPasswordModifiedDate() {
        return passwordModifiedDate_;
    }

    @Override
    public void setPasswordModifiedDate(final Date date) {
        passwordModifiedDate_ = date;
    }

    @Override
    public boolean getIsPasswordExpired() {
        return passwordExpired_;
    }

    public void setIsPasswordExpired(final boolean passwordExpired) {
        passwordExpired_ = passwordExpired;
    }

    @Override
    public boolean getIsPasswordChangeNeeded() {
        return passwordChangeNeeded_;
    }

    @Override
    public void setIsPasswordChangeNeeded(final boolean passwordChangeNeeded) {
        passwordChangeNeeded_ = passwordChangeNeeded;
    }

    /** @exclude */
    public static IFMEUserAccount getUserAccountFromNode(final Element userAccountNode) {
        // Returns null when userAccountNode has no USERACCOUNT child; with several, only the first
        // is decoded.
        return Optional.ofNullable(userAccountNode.element("USERACCOUNT")).map(FMEUserAccount::new).orElse(null);
    }

    /** @exclude */
    public static List<IFMEUserAccount> getUserAccountsFromNode(final Element userAccountsNode) {
        // Decodes every USERACCOUNT child in order; none gives an empty list.
        return userAccountsNode.elements("USERACCOUNT").stream().map(FMEUserAccount::new).collect(Collectors.toList());
    }

    /** @exclude */
    static void addElement(final IFMEUserAccount account, final Element root) {
        final Element elem = root.addElement("USERACCOUNT");
        final FMEUserAccount downCast = (FMEUserAccount) account;
        elem.addAttribute("id", account.getId().toString());
        elem.addAttribute("username", account.getUserName());
        elem.addAttribute("userpassword", downCast.getUserPassword());
        elem.addAttribute("userpasswordmodified", String.valueOf(downCast.getPasswordModified()));
        elem.addAttribute("fullname", account.getFullName());
        elem.addAttribute("email", account.getEmail());
        elem.addAttribute("is_enabled", Boolean.toString(account.getIsEnabled()));
        elem.addAttribute("is_sharingenabled", Boolean.toString(account.getIsSharingEnabled()));
        elem.addAttribute("type", account.getType().toString());
        elem.addAttribute("userpasswordmodifieddate", FormattedDate.formatDate(account.getPasswordModifiedDate()));
        elem.addAttribute("is_passwordexpired", Boolean.toString(account.getIsPasswordExpired()));
        elem.addAttribute("is_passwordchangeneeded", Boolean.toString(account.getIsPasswordChangeNeeded()));
        final List<String> assignedRoles = account.getAssignedUserRoles();
        if (assignedRoles != null) {
            final Element assignedRolesElem = elem.addElement("ASSIGNEDROLES");
            for (final String assignedRole : assignedRoles) {
                final Element assignedRoleElem = assignedRolesElem.addElement("ROLE");
                assignedRoleElem.addAttribute("name", assignedRole);
            }
        }
    }

    /**
     * Delegates to addElement, appending a new USERACCOUNT element under root.
     */
    @Override
    public void encodeTo(final Element root) {
        addElement(this, root);
    }

}
