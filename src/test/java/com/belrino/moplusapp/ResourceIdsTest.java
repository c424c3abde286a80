package com.belrino.moplusapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The decompiled code wrote resources by number (R$id.java and R$string.java hold them): the generated R and the packaged table must keep them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceIdsTest {
    @Test
    public void rawNumbersUsedByTheCodeResolveToTheirNames() {
        assertEquals(2131558978, R.id.iv_public_header_status);
        assertEquals(2131099710, R.string.Account);
        assertEquals("iv_public_header_status", RuntimeEnvironment.getApplication().getResources().getResourceEntryName(2131558978));
        assertEquals("Account", RuntimeEnvironment.getApplication().getString(2131099710));
    }
}
