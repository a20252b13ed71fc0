/*
 * Holds one SAML configuration: the scalar settings fixed at construction, plus an identity
 * provider, certificates, attribute map and metadata bytes that start null and are attached later
 * through setters. Getters return fields exactly as stored, without copies or defaults.
 */
package COM.elrolix.fmeserver.api.management.security;

import java.util.UUID;

public class FMESAMLConfig implements IFMESAMLConfig {
    private final UUID id;
    private final String name;
    private final boolean signRequests;
    private final boolean useMetadataFile;
    private final boolean autoAddNewUsers;
    private final UUID defaultRole;
    private final boolean enabled;

    /**
     * The constructor does not set these four fields, so each stays null until its setter runs,
     * and callers must allow for null.
     */
    private IFMESAMLIdentityProvider idp;
    private IFMESAMLCertificates certificates;
    private IFMESAMLAttributeMap attributeMap;
    private byte[] metadataFile;

    public FMESAMLConfig(UUID id, String name, boolean signRequests, boolean useMetadataFile,
            boolean autoAddNewUsers, UUID defaultRole, boolean enabled) {
        this.id = id;
        this.name = name;
        this.signRequests = signRequests;
        this.useMetadataFile = useMetadataFile;
        this.autoAddNewUsers = autoAddNewUsers;
        this.defaultRole = defaultRole;
        this.enabled = enabled;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean getSignRequests() {
        return signRequests;
    }

    @Override
    public boolean getUseMetadataFile() {
        return useMetadataFile;
    }

    @Override
    public byte[] getMetadataFile() {
        // Returns the stored array itself, not a copy, so changes the caller makes to it also
        // change this object.
        return metadataFile;
    }

    @Override
    public boolean getAutoAddNewUsers() {
        return autoAddNewUsers;
    }

    @Override
    public UUID getDefaultRole() {
        return defaultRole;
    }

    @Override
    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public IFMESAMLIdentityProvider getIdentityProvider() {
        return idp;
    }

    @Override
    public IFMESAMLCertificates getCertificates() {
        return certificates;
    }

    @Override
    public IFMESAMLAttributeMap getAttributeMap() {
        return attributeMap;
    }

    @Override public void setIdentityProvider(IFMESAMLIdentityProvider idp) { this.idp = idp; }

    @Override public void setCertificates(IFMESAMLCertificates certificates) {
        this.certificates = certificates;
    }

    @Override public void setAttributeMap(IFMESAMLAttributeMap attributeMap) {
        this.attributeMap = attributeMap;
    }

    /**
     * Keeps the caller's array reference directly; the useMetadataFile flag is stored separately
     * and can be true while this array is still null.
     */
    @Override public void setMetadataFile(byte[] metadataFile) { this.metadataFile = metadataFile; }
}
