/*
 * Stand-in: the obfuscated copy of Smack's ProviderManager; hands on to the real one (Smack 3.2.1).
 */
package org.b.a.c;

import org.jivesoftware.smack.provider.ProviderManager;

public class d {
    private static final d instance = new d();

    /** getInstance */
    public static d a() {
        return instance;
    }

    /** addIQProvider */
    public void a(String elementName, String namespace, Object provider) {
        ProviderManager.getInstance().addIQProvider(elementName, namespace, provider);
    }

    /** addExtensionProvider */
    public void b(String elementName, String namespace, Object provider) {
        ProviderManager.getInstance().addExtensionProvider(elementName, namespace, provider);
    }
}
