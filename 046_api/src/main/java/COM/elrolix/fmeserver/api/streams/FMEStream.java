/*
 * Holds one stream's settings as fixed values set once in the constructor and returned unchanged
 * by the getters. The only getter that does work is getTransformationRequest, which parses the
 * stored request text whenever it is called.
 */
package COM.elrolix.fmeserver.api.streams;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;

import java.util.Date;
import java.util.UUID;

/**
 * This class implements IFMEStream.
 * 
 */
public class FMEStream implements IFMEStream {
    private final UUID id_;
    private final String name_;
    private final Date created_;
    private final Date updated_;
    private final boolean enabled_;
    private final FMEStreamState state_;
    private final String description_;
    /**
     * Raw request text, returned as-is by getTransformationRequestString and parsed on demand by
     * getTransformationRequest.
     */
    private final String transformationRequestXml_;
    private final long tagId_;
    private final String tagName_;
    private final UUID ownerID_;
    private final String owner_;

    /**
     * Builds a stream with no owner, so getOwnerID and getOwner both return null for objects made
     * this way.
     */
    public FMEStream(UUID id, String name, Date created, Date updated,
                     boolean enabled, FMEStreamState state, String description,
                     String transformationRequestXml, long tagId, String tagName) {
        this(id, name, created, updated, enabled, state, description,
                transformationRequestXml, tagId, tagName, null, null);
    }

    public FMEStream(UUID id, String name, Date created, Date updated,
                     boolean enabled, FMEStreamState state, String description,
                     String transformationRequestXml, long tagId, String tagName,
                     UUID ownerID, String owner) {
        id_ = id;
        name_ = name;
        created_ = created;
        updated_ = updated;
        enabled_ = enabled;
        state_ = state;
        description_ = description;
        transformationRequestXml_ = transformationRequestXml;
        tagId_ = tagId;
        tagName_ = tagName;
        ownerID_ = ownerID;
        owner_ = owner;
    }

    /**
     * The queue name is the stored tag name, so a stream built with tagName "q1" reports "q1"
     * here.
     */
    @Override
    public String getQueueName() {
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
    public String getTransformationRequestString() {
        return transformationRequestXml_;
    }

    /**
     * Nothing is cached, so the stored text is parsed again on every call, and any
     * FMEServerException from parsing reaches the caller each time.
     */
    @Override
    public IFMETransformationRequest getTransformationRequest() throws FMEServerException {
        return FMETransformationRequest.getTransformationRequestFromEngineRequest(transformationRequestXml_);
    }

    /**
     * Null when the stream was built with the ten-argument constructor.
     */
    @Override
    public UUID getOwnerID() {
        return ownerID_;
    }

    @Override
    public String getOwner() {
        return owner_;
    }
}
