/*
 * Checks PageWrapper page values combined with bitwise OR. getPageName names every part of a
 * combined value, widest range first. isInPage's third argument decides whether extra, narrower
 * bits still count as a match.
 */
package com.yunos.tv.payment.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageWrapperTest {

    /**
     * PageWrapper is a shared singleton, so both tests read the same instance.
     */
    private final PageWrapper mPages = PageWrapper.getInstance();

    @Test
    public void composedPageNamesEveryPartFromTheWidestRange() {
        assertEquals("THIRDPART_PAYFAIL_CLIENT_ERROR",
                mPages.getPageName(PageWrapper.THIRDPART | PageWrapper.PAYFAIL_CLIENT_ERROR));
        assertEquals("TAOBAO_PAYSUCCESS", mPages.getPageName(PageWrapper.TAOBAO | PageWrapper.PAYSUCCESS));
    }

    @Test
    public void isInPageIgnoresWiderRangesAndNotStrictRejectsNarrowerOnes() {
        // The wider THIRDPART bit does not stop a match on PAYFAIL. A different page of the same
        // range, PAYSUCCESS, does not match even with the flag true.
        int page = PageWrapper.THIRDPART | PageWrapper.PAYFAIL;
        assertTrue(mPages.isInPage(page, PageWrapper.PAYFAIL, false));
        assertFalse(mPages.isInPage(page, PageWrapper.PAYSUCCESS, true));

        // AUTHFAIL is the extra bit here. With true the value still counts as PAYFAIL; with false
        // it is rejected.
        int withAuthFail = PageWrapper.PAYFAIL | PageWrapper.AUTHFAIL;
        assertTrue(mPages.isInPage(withAuthFail, PageWrapper.PAYFAIL, true));
        assertFalse(mPages.isInPage(withAuthFail, PageWrapper.PAYFAIL, false));
    }
}
