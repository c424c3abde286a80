/*
 * Checks ConfigReader key-path lookups in the app's config.json under Robolectric: a path of
 * section names leads to a string, an element of a list of maps, an array item or an int, and
 * absent paths give the default or null.
 */
package com.tormerio.commons.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tormerio.app.activity.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Key-path lookups in the shipped assets/config.json. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class ConfigReaderTest {
    @Test
    public void readsNestedPathsListsAndDefaults() {
        assertEquals("http://127.0.0.1:18765", ConfigReader.getString("libAccount", "ServiceConfig", "AccountUrl"));
        assertEquals(6, ConfigReader.readList("Application", "BindHints", "BindBoard", "BoardContent").get(0).get("ID"));
        assertEquals(58, ConfigReader.getStringArray("Application", "Invitation", "ViaGoogleVoice", "ErrorCode", "SMSLimit").get(0));
        // The leading 40 is the default, returned because NoSuchKey is absent.
        assertEquals(40, ConfigReader.getInt(40, "LibRewards", "Video", "NoSuchKey"));
        // A missing middle section gives null for a list rather than an error.
        assertNull(ConfigReader.getList("Application", "NoSuchKey", "VendorList"));
    }
}
