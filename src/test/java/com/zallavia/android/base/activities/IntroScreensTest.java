/*
 * Drives the intro, what's-new, tour, onboarding and instructions screens under Robolectric. The
 * intro switch is a static field on IntroductionActivity: the field initializer below saves it,
 * and the After method puts it back, so a test that replaces it does not affect later tests. Tests
 * check page counts through the pager adapter, the visibility of toolbar items and buttons, the
 * class of the next started activity and whether a screen is finishing. The onboarding test moves
 * the main looper's clock forward with idleFor, so steps the screen has delayed get to run.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.apptimize.ApptimizeVar;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.pain.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The intro screens show their pages, and their buttons go where they say. */
@RunWith(RobolectricTestRunner.class)
public class IntroScreensTest {

    /**
     * JUnit makes a new test instance for each test, so this captures the switch before any test
     * body swaps it.
     */
    private final ApptimizeVar<Boolean> introSwitch = IntroductionActivity.showIntroduction;

    @After
    public void restoreIntroSwitch() {
        IntroductionActivity.showIntroduction = introSwitch;
    }

    @Test
    public void introductionShowsFiveCardsAndSkipOrDoneLeadsToSignUp() {
        // Replaces the switch with a boolean variable whose default is true, so the five cards are
        // shown.
        IntroductionActivity.showIntroduction = ApptimizeVar.createBoolean("Show Intoduction", true);
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertFalse(intro.isFinishing());

        // Item 4 is the last of the five cards; on it, done must be visible and skip hidden.
        pager.setCurrentItem(4);
        Toolbar bar = (Toolbar) intro.findViewById(R.id.toolbar);
        assertTrue(bar.getMenu().findItem(R.id.done).isVisible());
        assertFalse(bar.getMenu().findItem(R.id.skip).isVisible());

        shadowOf(intro).clickMenuItem(R.id.done);
        // Done must start QuickStart and finish the intro.
        assertEquals(QuickStart.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void introductionSwitchedOffGoesStraightToSignUp() {
        // The test relies on the switch's default value, which is expected to skip the cards,
        // start QuickStart and finish at once.
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        assertEquals(QuickStart.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void whatsNewShowsThreePagesAndGotItOnTheLastCloses() {
        // The flag is set so the screen has something to show. Opening the screen is then expected
        // to clear it to false.
        Config.saveBooleanPref("PREF_KEY_SHOW_WHATSNEW", true, RuntimeEnvironment.getApplication());
        WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
        ViewPager pager = (ViewPager) whatsNew.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertFalse(Config.loadBooleanPref("PREF_KEY_SHOW_WHATSNEW", whatsNew));

        View gotIt = whatsNew.findViewById(R.id.whatsnew_button_got_it);
        // Got-it stays hidden on page 1 and must appear on page 2, the last of three.
        pager.setCurrentItem(1);
        assertEquals(View.GONE, gotIt.getVisibility());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, gotIt.getVisibility());
        gotIt.performClick();
        assertTrue(whatsNew.isFinishing());
    }

    @Test
    public void tourNamesTheSavedMedicineAndDoneCloses() {
        ScheduleGroup group = new ScheduleGroup();
        group.setScheduled(false);
        group.setMedicine(new Medicine());
        group.getMedicine().setName("Aspirin");
        // The group travels to the tour as the group extra, and the first card's text must include
        // its medicine's name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TourWithCardsActivity.class).putExtra("group", group);
        TourWithCardsActivity tour = Robolectric.buildActivity(TourWithCardsActivity.class, intent).setup().get();

        TextView firstCard = (TextView) tour.findViewById(R.id.tour_card_1_text);
        assertTrue(firstCard.getText().toString().contains("Aspirin"));
        ((ViewPager) tour.findViewById(R.id.pager)).setCurrentItem(1);
        // Done is clicked after the pager has been moved to page 1.
        tour.findViewById(R.id.done).performClick();
        assertTrue(tour.isFinishing());
    }

    @Test
    public void onBoardingHintsGotItTwiceCloses() throws Exception {
        User me = new User();
        me.setDefaultUser(true);
        // The default user must exist as ME before the onboarding screen starts, since the screen
        // is built against the stored data.
        me.setRelationType(User.RELATION_TYPE.ME);
        me.setActive(true);
        DatabaseManager.getInstance().addUserOrUpdateById(me);
        ScheduleGroup group = new ScheduleGroup();
        group.setScheduled(false);
        group.setMedicine(new Medicine());
        group.getMedicine().setName("Aspirin");
        group.getMedicine().setColor("blue2");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnBoradingV2Activity.class).putExtra("group", group);
        OnBoradingV2Activity onBoarding = Robolectric.buildActivity(OnBoradingV2Activity.class, intent).setup().get();
        // idleFor moves the paused main-looper clock forward three seconds, so messages the screen
        // posted with a delay run. The same is done after each got-it click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals("Aspirin", ((TextView) onBoarding.findViewById(R.id.take_dialog_pillname)).getText().toString());
        View hint1 = onBoarding.findViewById(R.id.hint1);
        View hint2 = onBoarding.findViewById(R.id.hint2);
        assertEquals(View.VISIBLE, hint1.getVisibility());

        // The first got-it must bring up hint2 with the dose dialog layout, and the second must
        // close the screen.
        onBoarding.findViewById(R.id.buttonGotIt1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, hint2.getVisibility());
        assertEquals(View.VISIBLE, onBoarding.findViewById(R.id.new_take_dialog_layout).getVisibility());

        onBoarding.findViewById(R.id.buttonGotIt2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(onBoarding.isFinishing());
    }

    @Test
    public void instructionsAddButtonOpensTheWizard() {
        InstructionsActivity instructions = Robolectric.buildActivity(InstructionsActivity.class).setup().get();
        // The wizard intent must carry the boolean extra instructions set to true and the
        // INITIATOR string instructions.
        instructions.findViewById(R.id.superfab_main_button).performClick();

        Intent wizard = shadowOf(instructions).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertTrue(wizard.getBooleanExtra("instructions", false));
        assertEquals("instructions", wizard.getStringExtra("INITIATOR"));
    }
}
