/*
 * Hands out one account provider per account type from a lazily created, process-wide singleton.
 * getInstance builds the factory once and captures the application context from AppContext.
 * createProvider looks the type up in a cache before building a provider with that context, so
 * repeated calls for the same type return the same object and share its state.
 */
package com.tormerio.account.provider;

import android.content.Context;

import com.tormerio.account.model.AccountProvider;
import com.tormerio.account.model.AccountType;
import com.tormerio.auth.facebook.FacebookProviderImpl;
import com.tormerio.auth.google.GoogleProviderImpl;
import com.tormerio.auth.instagram.InstagramProviderImpl;
import com.tormerio.auth.phone.PhoneProviderImpl;
import com.tormerio.account.twitter.TwitterAccountProvider;
import com.tormerio.app.activity.AppContext;

import java.util.HashMap;
import java.util.Map;

public class AccountProviderFactory extends com.tormerio.account.model.AccountProviderFactory {

    /**
     * Created on the first getInstance call; the method is synchronized so concurrent first calls
     * cannot build two factories.
     */
    private static AccountProviderFactory instance;

    private Map providers;

    private Context context;

    private AccountProviderFactory() {
        context = AppContext.getContext();
        providers = new HashMap();
    }
    
    public static synchronized AccountProviderFactory getInstance() {
        if (instance == null) {
            instance = new AccountProviderFactory();
        }
        
        return instance;
    }
    
    @Override
    public AccountProvider createProvider(AccountType type) {
        // A cache hit returns the earlier instance. A type that reached the default branch was
        // cached as null, so it misses here on every call, runs the switch again and still yields
        // null.
        AccountProvider provider = (AccountProvider) providers.get(type);
        if (provider != null) {
            return provider;
        }
        
        switch (type) {
        case PHONE:
           provider = new PhoneProviderImpl(context);
            break;
        case FACEBOOK:
            provider = new FacebookProviderImpl(context);
            break;
        case TWITTER:
            provider = new TwitterAccountProvider(context);
            break;
        case GOOGLE:
            provider = new GoogleProviderImpl(context);
            break;
        case INSTAGRAM:
            provider = new InstagramProviderImpl(context);
            break;
        default:
            provider = null;
            break;
        }
        
        // Stores the new provider, or null for an unmatched type, keyed by the enum value.
        providers.put(type, provider);
        return provider;
    }
    
}
