/*
 * Holds one stream record as a value object whose fields are fixed at construction, except the
 * enabled flag, which setEnabled can change. The two shorter constructors fill their missing
 * values with null and delegate to the full constructor. The transformation request is kept as XML
 * text and only turned into an object when asked for.
 */
package COM.elrolix.fmeserver.api.streams;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;

import java.util.Date;
import java.util.UUID;

public class FMEStream implements IFMEStream{

    private final UUID id_;
    private final String name_;
    private final Date created_;
    private final Date updated_;
    private boolean enabled_;
    private final FMEStreamState state_;
    private final String description_;
    private final UUID lastUpdatedUserID_;
    private final String transformationRequestXml_;
    private final long tagId_;
    private final String tagName_;
    private final UUID ownerID_;
    private final String owner_;

    /**
     * Leaves the owner ID and owner name null.
     */
    public FMEStream(UUID id, String name, Date created, Date updated, boolean enabled, FMEStreamState state, String description, UUID lastUpdatedUserID, String transformationRequestXml, long tagId, String tagName) {
        this(id, name, created, updated, enabled, state, description, lastUpdatedUserID, transformationRequestXml, tagId, tagName, null, null);
    }

    /**
     * For a stream whose last updater is not known; getLastUpdatedUserID() then returns null.
     */
    public FMEStream(UUID id, String name, Date created, Date updated, boolean enabled, FMEStreamState state, String description, String transformationRequestXml, long tagId, String tagName, UUID ownerID, String owner) {
        this(id, name, created, updated, enabled, state, description, null, transformationRequestXml, tagId, tagName, ownerID, owner);
    }

    /**
     * Stores each argument as given, with no checks, so any reference field may be null.
     */
    public FMEStream(UUID id, String name, Date created, Date updated, boolean enabled, FMEStreamState state, String description, UUID lastUpdatedUserID, String transformationRequestXml, long tagId, String tagName, UUID ownerID, String owner) {
        this.id_ = id;
        this.name_ = name;
        this.created_= created;
        this.updated_ = updated;
        this.enabled_ = enabled;
        this.state_ = state;
        this.description_ = description;
        this.lastUpdatedUserID_ = lastUpdatedUserID;
        this.transformationRequestXml_ = transformationRequestXml;
        this.tagId_ = tagId;
        this.tagName_ = tagName;
        this.ownerID_ = ownerID;
        this.owner_ = owner;
    }

    @Override
    public String getQueueName() {
        // The queue name reported for a stream is its tag name.
        return tagName_;
    }

    @Override
    public String getName() {
        return name_;
    }

    @Override
    public Date getCreatedTime() {
        return created_;
    }

    @Override
    public Date getLastUpdatedTime() {
        return updated_;
    }

    @Override
    public UUID getId() {
        return id_;
    }

    @Override
    public boolean getEnabled() {
        return enabled_;
    }

    @Override
    public FMEStreamState getState() {
        return state_;
    }

    @Override
    public String getDescription() {
        return description_;
    }

    @Override
    public UUID getLastUpdatedUserID() {
        return lastUpdatedUserID_;
    }

    /**
     * Returns the stored text without parsing it, so unlike getTransformationRequest it declares
     * no FMEServerException.
     */
    @Override
    public String getTransformationRequestString() { return transformationRequestXml_; }

    @Override
    public IFMETransformationRequest getTransformationRequest() throws FMEServerException {
        // The stored XML is handed to the parser on every call. The constructors never check it,
        // so a problem with the text only surfaces here.
        return FMETransformationRequest.getTransformationRequestFromEngineRequest(transformationRequestXml_);
    }

    @Override
    public UUID getOwnerID() {
        return ownerID_;
    }

    @Override
    public String getOwner() {
        return owner_;
    }

    /**
     * The only mutator, and the reason enabled_ is the only non-final field.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled_ = enabled;
    }
}
