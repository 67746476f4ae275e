/*
 * Checks LiveCameraActivity's settings dialog and its upgrade dialog. The settings test opens the
 * dialog and picks one choice on each of its three pages through choose. It checks the title and
 * the stored setting, then opens a new page to see the chosen filter applied. The billing tests
 * seed BillingClient's test state with SKUs or purchases before the activity starts, then check
 * the prices shown, the SKUs launched and the premium flag. After each test, the billing state is
 * reset.
 */
package com.mirilor.instantscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.mirilor.instantscanner.core.BitmapUtils;
import com.mirilor.instantscanner.core.InstantScannerApplication;
import com.mirilor.instantscanner.core.Prefs;
import com.mirilor.instantscanner.core.Settings;
import com.mirilor.instantscanner.sdk.filter.FilterManager.FilterType;
import com.mirilor.instantscanner.view.camera.LiveCameraActivity;
import com.mirilor.instantscanner.view.settings.FileTypeFragment;
import com.mirilor.instantscanner.view.settings.FilterFragment;
import com.mirilor.instantscanner.view.settings.QualityFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsUpgradeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void resetBilling() {
        // BillingClient's test state is reset after each test so that SKUs and purchases added by
        // one test do not reach the next.
        BillingClient.resetTestState();
    }

    private static LiveCameraActivity camera() {
        LiveCameraActivity camera = Robolectric.buildActivity(LiveCameraActivity.class).setup().get();
        // Idling runs the work the activity posted during setup, such as its billing queries,
        // before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    /** Turns to a settings page and picks a choice on it. */
    private static void choose(DialogFragment settings, int page, Class<?> pageClass, int choice) {
        ((ViewPager) settings.getView().findViewById(R.id.viewPager)).setCurrentItem(page);
        // Idling lets the ViewPager create and attach the fragment for the new page.
        shadowOf(Looper.getMainLooper()).idle();
        // The ViewPager may keep neighbouring pages alive, so the fragment is picked by class.
        // choice is a child index in that page's RadioGroup.
        for (Fragment shown : settings.getChildFragmentManager().getFragments()) {
            if (pageClass.isInstance(shown)) {
                ((RadioGroup) shown.getView().findViewById(R.id.radioGroup)).getChildAt(choice).performClick();
            }
        }
    }

    @Test
    public void eachSettingsPageStoresAChoiceThatTakesEffect() throws Exception {
        LiveCameraActivity camera = camera();
        // This button opens the settings dialog, which is found under the tag "setting_dialog".
        camera.findViewById(R.id.lnBackButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) camera.getSupportFragmentManager().findFragmentByTag("setting_dialog");
        View settings = dialog.getView();
        TextView title = settings.findViewById(R.id.title);
        assertEquals("Quality", title.getText().toString());

        // Index 3 on the Quality page gives the _270 resolution preset.
        choose(dialog, 0, QualityFragment.class, 3);
        assertEquals(BitmapUtils.ResolutionPreset._270, InstantScannerApplication.getAutoResolution());
        // Index 4 on the Filter page gives black and white, which is checked at the end.
        choose(dialog, 1, FilterFragment.class, 4);
        assertEquals("Filter", title.getText().toString());
        // Index 1 on the File type page turns doc format off.
        choose(dialog, 2, FileTypeFragment.class, 1);
        assertEquals("File type", title.getText().toString());
        assertFalse(Settings.isDocFormat());

        settings.findViewById(R.id.closeIcon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closed means the dialog is either gone or no longer showing.
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());

        // a new page opens with the chosen filter, black and white
        Screens.preview(folder.getRoot());
        assertEquals(FilterType.BW, InstantScannerApplication.getCurrentPage().getFilter());
    }

    @Test
    public void theUpgradeDialogShowsThePlansAndAChoiceReachesBilling() {
        // Only the annual SKU gets a price here, $20.00.
        BillingClient.addTestSku(new SkuDetails("subscribe_annually", "$20.00"));
        LiveCameraActivity camera = camera();
        View upgrade = camera.findViewById(R.id.upgradeButton);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        upgrade.performClick();
        Dialog plans = ShadowDialog.getLatestDialog();
        assertEquals("$20.00", ((TextView) plans.findViewById(R.id.annualPrice)).getText().toString());
        // No SKUs were added for the monthly and six-month plans, yet the dialog still shows $1.99
        // and $9.99.
        assertEquals("$1.99", ((TextView) plans.findViewById(R.id.monthlyPrice)).getText().toString());
        assertEquals("$9.99", ((TextView) plans.findViewById(R.id.sixMonthsPrice)).getText().toString());
        // Picking a plan closes the dialog and launches billing for that plan's SKU.
        plans.findViewById(R.id.annualPlan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(plans.isShowing());
        assertEquals(Arrays.asList("subscribe_annually"), BillingClient.getLaunchedSkus());
        // the flow ends unpaid
        assertFalse(Prefs.getBoolean(camera, "KEY_PREFERENCE_IS_PREMIUM", false));
        // The upgrade button stays visible because no purchase completed.
        assertEquals(View.VISIBLE, upgrade.getVisibility());
    }

    @Test
    public void aPurchaseHidesTheUpgradeButton() {
        // A purchase already on record at startup makes the activity store the premium flag and
        // hide the button.
        BillingClient.addTestPurchase(new Purchase("subscribe_monthly"));
        LiveCameraActivity camera = camera();
        assertEquals(View.GONE, camera.findViewById(R.id.upgradeButton).getVisibility());
        assertTrue(Prefs.getBoolean(camera, "KEY_PREFERENCE_IS_PREMIUM", false));
    }
}
