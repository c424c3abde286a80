/*
 * Value key for a contact photo lookup, equal and hashed on id, type, uri and name together, so it
 * can index a map or cache. defaultResId takes no part in identity and only picks the placeholder
 * that applyTo shows. getKey reduces the key to one lookup value, preferring the uri, then the
 * name, then the boxed id.
 */
package com.tormerio.contacts;

import android.net.Uri;
import android.widget.ImageView;

final class ContactPhotoKey {
    private int defaultResId;
    long id;
    private String name;
    private int type;
    private Uri uri;

    ContactPhotoKey() {
    }

    /**
     * Null-safe equality: two nulls match, and one null never matches a value.
     */
    private boolean objectsEqual(Object object01, Object object02) {
        return object01 == null && object02 == null ? true : object01 != null && object02 != null ? object01.equals(object02) : false;
    }

    public void applyTo(ImageView imageView) {
        // A resource id of 0, the field default, means no placeholder, so the view is cleared.
        if (this.defaultResId > 0) {
            imageView.setImageResource(this.defaultResId);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    public boolean hasUri() {
        return this.uri != null;
    }

    public boolean hasName() {
        return this.name != null;
    }

    public Uri getUri() {
        return this.uri;
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (this != obj) {
            if (obj == null) {
                result = false;
            } else if (getClass() != obj.getClass()) {
                result = false;
            } else {
                ContactPhotoKey other = (ContactPhotoKey) obj;
                if (this.id != other.id) {
                    result = false;
                } else if (this.type != other.type) {
                    result = false;
                } else if (!objectsEqual(this.uri, other.uri)) {
                    result = false;
                } else if (!objectsEqual(this.name, other.name)) {
                    result = false;
                }
            }
        }
        return result;
    }

    public int getType() {
        return this.type;
    }

    public Object getKey() {
        // Example: uri null and name "Ann" give "Ann"; both null give the id as a Long.
        return this.uri != null ? this.uri : this.name != null ? this.name : this.id;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals. Example: id 5, type 0, no uri or name: (5 + 31) *
        // 31 = 1116, then * 31 = 34596, then * 31 = 1072476.
        return ((((((int) (this.id ^ (this.id >>> 32))) + 31) * 31 + this.type) * 31 + (this.uri == null ? 0 : this.uri.hashCode())) * 31) + (this.name != null ? this.name.hashCode() : 0);
    }
}
