/*
 * Facebook provider that inherits all its behaviour from BaseAccountProvider and supplies only its
 * account type, FACEBOOK, which identifies it to callers.
 */
package com.tormerio.auth.facebook;

import android.content.Context;

import com.tormerio.account.model.AccountType;
import com.tormerio.account.model.FacebookAccountProvider;
import com.tormerio.account.provider.BaseAccountProvider;

public class FacebookProviderImpl extends BaseAccountProvider implements FacebookAccountProvider {

    public FacebookProviderImpl(Context context) {
        super(context);
    }

    @Override
    public AccountType getType() {
        return AccountType.FACEBOOK;
    }

}
