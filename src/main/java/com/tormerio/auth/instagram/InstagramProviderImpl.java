/*
 * Instagram provider that inherits all its behaviour from BaseAccountProvider and supplies only
 * its account type, INSTAGRAM, which identifies it to callers.
 */
package com.tormerio.auth.instagram;

import android.content.Context;

import com.tormerio.account.model.AccountType;
import com.tormerio.account.model.InstagramAccountProvider;
import com.tormerio.account.provider.BaseAccountProvider;

public class InstagramProviderImpl extends BaseAccountProvider implements InstagramAccountProvider {

    public InstagramProviderImpl(Context context) {
        super(context);
    }

    @Override
    public AccountType getType() {
        return AccountType.INSTAGRAM;
    }

}
