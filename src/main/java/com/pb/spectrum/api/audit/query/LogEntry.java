/*
 * Holds one audit entry as plain mutable properties with no checks, and AuditLog extends it so
 * imported records carry the same property names. Every setter stores the reference it is given,
 * so null is accepted for each property, and a Date, tag set or map passed in stays shared with
 * the caller.
 */
package com.pb.spectrum.api.audit.query;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * An audit entry as returned by an audit query.
 */
public class LogEntry {
    private String id;
    private String logLevel;
    /**
     * The getter returns this same Date object, so changing it through the getter changes the
     * entry too.
     */
    private Date timestamp;
    private String username;
    private String module;
    private String event;
    private String objectId;
    private String objectType;
    private String details;
    private String serverId;
    /**
     * May be null; the tests treat a null set as equal to an empty one, and after a CSV round trip
     * an entry written with null tags is expected back with an empty set.
     */
    private Set<String> tags;
    /**
     * Free-form key/value pairs, possibly null; the map reference is stored and returned as is, so
     * edits made on either side show on both.
     */
    private Map<String, String> additional;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public Map<String, String> getAdditional() {
        return additional;
    }

    public void setAdditional(Map<String, String> additional) {
        this.additional = additional;
    }
}
