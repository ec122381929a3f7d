/*
 * Tests the upgrade screen and the rate prompt against the BillingClient in stubs. That client
 * answers every listener at once on the calling thread, and its static hooks decide the listed
 * product, its price and the purchase response code. Each test sets those hooks, opens
 * Upgrade_Box_Screen, clicks a button and checks the toast, the dialog and the saved preferences.
 * The hooks are static, so setUp and tearDown both reset them.
 */
package com.renravel.easymeasure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * This must equal the id the screen queries. Only then does queryProductDetailsAsync return
     * the test price, which the title shows.
     */
    private static final String PRODUCT = "com.renravel.easymeasure.upgrade";

    @Before
    public void setUp() {
        BillingClient.resetTestStore();
    }

    @After
    public void tearDown() {
        BillingClient.resetTestStore();
        // The static camera view could be left set by screens started during a test.
        EasyMeasure.cameraView = null;
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static Activity screen() {
        Activity screen = Robolectric.buildActivity(Upgrade_Box_Screen.class).setup().get();
        Device.idle();
        return screen;
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.topTitle)).getText().toString();
    }

    @Test
    public void unpaidStoreShowsErrorDialogWhoseOkClosesAndStaysLocked() {
        Activity screen = screen();
        // With no product listed, the title carries no price.
        assertEquals("EasyMeasure Upgrade", title(screen));
        Device.click(screen, R.id.upgradeButtonBox);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Ups, an error occurred"));
        assertFalse(screen.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(screen.isFinishing());
        // The error path leaves the restore flag unset.
        assertEquals(0, prefs("easymeasure").getInt("restore", 0));
    }

    @Test
    public void paidOrAlreadyOwnedPurchaseUnlocksAndCloses() {
        BillingClient.setTestProduct(PRODUCT, "$2.99");
        // Code 0 makes launchBillingFlow report one purchase with a random token, and
        // acknowledgePurchase then answers with code 0.
        BillingClient.setTestPurchaseResponse(0);
        Activity screen = screen();
        assertEquals("EasyMeasure Upgrade - $2.99", title(screen));
        Device.click(screen, R.id.upgradeButtonBox);
        assertEquals("EasyMeasure purchased", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs("easymeasure").getInt("restore", 0));
        assertEquals(1, prefs("easymeasure").getInt("showbox", 0));
        assertTrue(prefs("MyPrefs").getBoolean("upgrade", false));
        assertTrue(screen.isFinishing());

        // Already owned (7), reached through Restore, takes the same branch.
        prefs("easymeasure").edit().clear().commit();
        prefs("MyPrefs").edit().clear().commit();
        // Code 7, already owned, comes with no purchase list, yet still unlocks as the assertions
        // show.
        BillingClient.setTestPurchaseResponse(7);
        screen = screen();
        Device.click(screen, R.id.restoreButtonBox);
        assertEquals("EasyMeasure purchased", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs("easymeasure").getInt("restore", 0));
        assertEquals(1, prefs("easymeasure").getInt("showbox", 0));
        assertTrue(prefs("MyPrefs").getBoolean("upgrade", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelledKeepsRestoreFailedClearsItAndCancelCloses() {
        BillingClient.setTestProduct(PRODUCT, "$2.99");
        prefs("easymeasure").edit().putInt("restore", 1).commit();
        Activity screen = screen();
        // The code is read at each click, so changing it after the screen is built still applies
        // to the next purchase.
        BillingClient.setTestPurchaseResponse(1);
        Device.click(screen, R.id.upgradeButtonBox);
        assertEquals("Purchase canceled", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs("easymeasure").getInt("restore", 0));
        assertFalse(screen.isFinishing());

        BillingClient.setTestPurchaseResponse(6);
        Device.click(screen, R.id.upgradeButtonBox);
        assertEquals("Failed to purchase EasyMeasure (Purchase not paid)", ShadowToast.getTextOfLatestToast());
        // The default of 1 makes the 0 read here proof that the failed purchase wrote restore as
        // 0, not just left it absent.
        assertEquals(0, prefs("easymeasure").getInt("restore", 1));
        assertFalse(prefs("MyPrefs").getBoolean("upgrade", false));
        assertFalse(screen.isFinishing());

        Device.click(screen, R.id.cancelButtonBox);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ratePromptShowsOnThirdStartUntilAnswered() {
        Device.boot();
        Device.startMain(false);
        Device.startMain(false);
        // The first two starts show no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Activity third = Device.startMain(false).get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        Intent market = shadowOf(third).getNextStartedActivity();
        assertEquals("market://details?id=com.renravel.easymeasure", market.getDataString());
        Device.startMain(false);
        // The same dialog object is still the latest, so once it has been answered a fourth start
        // opens no new prompt.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}
