package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkBridgeTest {
    @Test
    public void initFinishesWithZero() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkBase sdk = SdkMgr.init(activity);
        final int[] code = {-1};
        sdk.ntInit(c -> code[0] = c);
        assertEquals(0, code[0]);
        assertEquals("bridge", sdk.getChannel());
    }
}
