/*
 * Holds one user role (id, name, type, internal flag and the names of its assigned user accounts)
 * and converts it to and from a dom4j USERROLE element. addElement writes the id, name, type and
 * the ASSIGNEDUSERACCOUNTS child that the private Element constructor reads back. The static get
 * methods decode one or all roles under a parent node.
 */
package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMEUserRole implements IFMEUserRole, IFMEServerMessageConstants {

    private final UUID id_;
    private String name_;
    private List<String> assignedUserAccounts_ = new ArrayList<>();
    private FMEUserRoleType type_;
    /**
     * Set only by the four-argument constructor and neither encoded nor decoded, so a role read
     * from an element reports false.
     */
    private boolean isInternal_;

    /**
     * Gives a fresh random UUID and marks the role as not internal.
     */
    public FMEUserRole(final String name, final FMEUserRoleType type) {
        this(UUID.randomUUID(), name, type, false);
    }

    public FMEUserRole(final UUID id, final String name, final FMEUserRoleType type, final boolean isInternal) {
        this.id_ = id;
        this.name_ = name;
        this.type_ = type;
        this.isInternal_ = isInternal;
    }

    /**
     * Leaves the account list null when ASSIGNEDUSERACCOUNTS is absent, unlike the empty list new
     * roles start with. addElement writes no element for null and an empty one for an empty list,
     * so the difference survives a round trip. A malformed id or an unknown type name throws
     * IllegalArgumentException.
     */
    private FMEUserRole(final Element node) {
        id_ = UUID.fromString(node.attributeValue("id"));
        name_ = node.attributeValue("name");
        assignedUserAccounts_ = Optional.ofNullable(node.element("ASSIGNEDUSERACCOUNTS"))
                                        .map(userAccountsNode -> userAccountsNode.elements("USERACCOUNT").stream()
                                                                                                         .map(userAccountNode -> userAccountNode.attributeValue("name"))
                                                                                                         .collect(Collectors.toList()))
                                        .orElse(null);
        type_ = FMEUserRoleType.valueOf(node.attributeValue("type"));
    }

    @Override
    public UUID getId() {
        return id_;
    }

    @Override
    public String getName() {
        return FMEServerUtils.prettyUpString(name_);
    }

    @Override
    public void setName(final String name) {
        name_ = name;
    }

    @Override
    public List<String> getAssignedUserAccounts() {
        return assignedUserAccounts_;
    }

    @Override
    public void setAssignedUserAccounts(final List<String> userNames) {
        assignedUserAccounts_ = userNames;
    }

    /** @exclude */
    @Override
    public FMEUserRoleType getType() {
        return type_;
    }

    /** @exclude */
    public boolean isInternal() {
        return isInternal_;
    }

    /** @exclude */
    public static IFMEUserRole getUserRoleFromNode(final Element userRoleNode) {
        // Null when there is no USERROLE child; only the first one is decoded.
        return Optional.ofNullable(userRoleNode.element("USERROLE")).map(FMEUserRole::new).orElse(null);
    }

    /** @exclude */
    public static List<IFMEUserRole> getUserRolesFromNode(final Element userRolesNode) {
        // Decodes every USERROLE child in document order; none gives an empty list.
        return userRolesNode.elements("USERROLE").stream().map(FMEUserRole::new).collect(Collectors.toList());
    }

    /** @exclude */
    static Element addElement(final IFMEUserRole role, final Element root) {
        final Element elem = root.addElement("USERROLE");
        elem.addAttribute("id", role.getId().toString());
        elem.addAttribute("name", role.getName());
        elem.addAttribute("type", role.getType().toString());
        final List<String> assignedUserAccounts = role.getAssignedUserAccounts();
        if (assignedUserAccounts != null) {
            final Element assignedUserAccountsElem = elem.addElement("ASSIGNEDUSERACCOUNTS");
            for (final String assignedUserAccount : assignedUserAccounts) {
                final Element assignedUserAccountElem = assignedUserAccountsElem.addElement("USERACCOUNT");
                assignedUserAccountElem.addAttribute("name", assignedUserAccount);
            }
        }
        return elem;
    }

    @Override
    public void encodeTo(final Element root) {
        addElement(this, root);
    }
}
