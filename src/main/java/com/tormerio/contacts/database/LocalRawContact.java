/*
 * Holds one raw contact's id, version and parent contact id. Equality and hash use only rawId, so
 * objects for the same raw contact match in sets and maps even when their versions differ.
 */
package com.tormerio.contacts.database;

public class LocalRawContact {
    public Long rawId;
    public int rawVersion;
    public long localContactId;

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof LocalRawContact))
            return false;
        Long otherId = ((LocalRawContact) object).rawId;
        return rawId == null ? otherId == null : rawId.equals(otherId);
    }

    @Override
    public int hashCode() {
        return rawId.hashCode();
    }
}
