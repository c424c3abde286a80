/*
 * Contact type that adds a single markFriend(boolean) call to IContactBase.
 */
package com.belrino.tiger.api;

import com.tormerio.contacts.api.IContactBase;

public interface IDummyContact extends IContactBase {

    public void markFriend(boolean b);
}
