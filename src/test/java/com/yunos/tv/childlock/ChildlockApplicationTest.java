/*
 * Checks under Robolectric that the manifest's application is ChildlockApplication and that,
 * during onCreate, it registers itself and hands its context to McConfig. It then initialises the
 * pay SDK and expects it to report a uuid and authorize support. Finally it checks that destroy
 * drops the McCoreSDKBase singleton, so a later getInstance returns a different object.
 */
package com.yunos.tv.childlock;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.de.aligame.core.mc.McCoreSDKBase;
import com.de.aligame.core.mc.global.McConfig;
import com.de.aligame.core.tv.utils.ClientInfo;
import com.yunos.tv.payment.api.AliTvPaySdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChildlockApplicationTest {

    @Test
    public void manifestApplicationSetsUpThePaySdk() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ChildlockApplication);
        assertSame(app, ChildlockApplication.getApplication());
        // TVOSPayApplication.init, run from onCreate, hands the context to the user SDK
        assertSame(app, McConfig.getGlobalContext());

        // init must run before the uuid and authorize checks below.
        AliTvPaySdk.init(app, "appkey", "appsecret");
        assertNotNull(ClientInfo.getUuid());
        assertTrue(AliTvPaySdk.isSupportAuthorize(app));
        // The instance is captured before destroy so that the assertion after it can compare
        // identities.
        McCoreSDKBase sdk = McCoreSDKBase.getInstance();
        AliTvPaySdk.destroy();
        assertNotSame(sdk, McCoreSDKBase.getInstance());
    }
}
