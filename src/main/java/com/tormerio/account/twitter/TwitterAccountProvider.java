/*
 * Provider for Twitter accounts that adds only its type to the shared behaviour in
 * BaseAccountProvider.
 */
package com.tormerio.account.twitter;

import android.content.Context;

import com.tormerio.account.model.AccountType;
import com.tormerio.account.provider.BaseAccountProvider;

public class TwitterAccountProvider extends BaseAccountProvider implements com.tormerio.account.model.TwitterAccountProvider {

    public TwitterAccountProvider(Context context) {
        super(context);
    }

    /**
     * This type labels the auth log events sent by notifyAuthResult.
     */
    @Override
    public AccountType getType() {
        return AccountType.TWITTER;
    }
}
