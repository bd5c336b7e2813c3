/*
 * Hosts a column of collapsible card fragments for entering or editing one medicine's schedule
 * group, which the listener interfaces expose through getGroup. onCreate reads the mode from the
 * launch extras. Edit mode adds every detail card at once. New mode adds the first three cards
 * plus a success card and walks through them with the floating button or the Next item. Cards
 * report back through OnMedBaseListener with an operation code, which collapses the previously
 * open card, moves the button, recolours the header, or swaps the success card for the remaining
 * detail cards. Predefined medicines can reset the group directly or through a confirmation dialog
 * whose answer returns as an Otto event.
 */
package com.zallavia.android.base.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.zxing.client.android.AlarmService;
import com.squareup.otto.Subscribe;
import com.zallavia.android.base.client.fragments.MedAddMedCardFragment;
import com.zallavia.android.base.client.fragments.MedAddMedCardFragment.OnAddMedActivityListener;
import com.zallavia.android.base.client.fragments.MedBaseCardFragment;
import com.zallavia.android.base.client.fragments.MedBaseCardFragment.OnMedBaseFragmentActivityListener;
import com.zallavia.android.base.client.fragments.MedDoctorCardFragment;
import com.zallavia.android.base.client.fragments.MedHowToUseCardFragment;
import com.zallavia.android.base.client.fragments.MedMedFriendCardFragment;
import com.zallavia.android.base.client.fragments.MedPresciptionRefilCardFragment;
import com.zallavia.android.base.client.fragments.MedReminderCardFragment;
import com.zallavia.android.base.client.fragments.MedShapeColorCardFragment;
import com.zallavia.android.base.client.fragments.MedSuccessCardFragment;
import com.zallavia.android.base.client.views.addmed.AddMedCalendarCard.ShowCycleConfigEvent;
import com.zallavia.android.base.client.views.addmed.AddMedCalendarCard.ShowNuvaRingConfigEvent;
import com.zallavia.android.base.client.views.fab.FabButton;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.PreDefinedMedBase;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.helpers.AnimationHelper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.schedule.HumiraSchedule;
import com.zallavia.android.pain.R;

import java.util.Calendar;
import java.util.List;

/**
 * Serves as the callback target for both card interfaces, so every card talks to the others only
 * through this activity.
 */
public class MedsActivity extends DefaultFragmentActivityActionBar implements OnAddMedActivityListener, OnMedBaseFragmentActivityListener
{
   private static final String TAG = "MedsActivity";
   /**
    * Default for the ACTIVITY_MODE extra: true means a new medicine and false means editing, which
    * is why newInstance(!MODE_NEW) passes the edit flag.
    */
   public static final boolean MODE_NEW = true;
   public static final String ACTIVITY_MODE = "mode";
   private static final String GROUP = "group";
   
   /**
    * The schedule being built. autoConfigureGroup replaces it with a new object, after which
    * getGroup returns that object.
    */
   private ScheduleGroup group;
   
   private MedAddMedCardFragment addMedCardFragment;
   private MedReminderCardFragment reminderMedCardFragment;
   private MedShapeColorCardFragment shapeColorCardFragment;
   private MedDoctorCardFragment doctorMedCardFragment;
   private MedHowToUseCardFragment howToUseMedCardFragment;
   private MedPresciptionRefilCardFragment presciptionRefilMedCardFragment;
   private MedMedFriendCardFragment medFriendCardFragment;
   private MedSuccessCardFragment medSuccessCardFragment;

   boolean modeNew;
   Bundle extras;
   private User user;

   /**
    * curTag is the card the step flow last moved to. prevTag is the card that
    * collapsePreviousFragment collapses when another one opens. Neither is saved, so both start
    * null after recreation.
    */
   private String curTag;
   private String prevTag;

   private View containerAddMed;
   private View containerReminder;
   private View containerShapeColor;
   private View containerDoctor;
   private View containerHowToUse;
   private View containerPresciption;
   private View containerMedFriend;
   private View containerSuccess;
   private boolean isEditMedicineMode = false;
   /**
    * Set when the FAB step reaches the success card. The next operation 0 or 3 report consumes it,
    * so the remaining cards are revealed once.
    */
   private boolean isSuccessMsgShowed = false;

   private View containerView;

   private ScrollView scroller1;
   private MenuItem menuActionNext;
   private MenuItem menuActionDone;
   FabButton fab;

   private Toolbar toolbar;
   private ColorDrawable toolbarColor;

   private int mHeightBody;
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.activity_meds);
    
      // setup Toolbar as the activity ActionBar  
      toolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      toolbar.setNavigationIcon(R.drawable.ic_action_cancel_white);
      ColorDrawable background = (ColorDrawable) toolbar.getBackground();

      // setup callbacks
      fab = (FabButton) findViewById(R.id.buttonFab);
      fab.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            Mlog.d(TAG, "FAB button clicked");
            // do the FAB on click operation
            startFabOperation();
         }
      });

      // initialize vars and views
      user = DatabaseManager.getInstance().getDefaultUser();
      if (group == null)
      {
         group = setNewGroupDefaults(user, this);
      }      

      scroller1 = (ScrollView) findViewById(R.id.scroller1);
      extras = getIntent().getExtras();
      // The launching intent must carry an extras bundle, because getBoolean is called on it
      // directly. A bundle without the mode key falls back to MODE_NEW.
      modeNew = extras.getBoolean(ACTIVITY_MODE, MedsActivity.MODE_NEW);

      if (!modeNew)
      {
         // Edit mode has no step-by-step flow, so the FAB is removed from layout.
         fab.setVisibility(View.GONE);
      }
      
      containerAddMed = findViewById(R.id.containerAddMed);
      containerReminder = findViewById(R.id.containerReminder);
      containerShapeColor = findViewById(R.id.containerShapeColor);
      containerPresciption = findViewById(R.id.containerPresciption);
      containerHowToUse = findViewById(R.id.containerHowToUse);
      containerDoctor = findViewById(R.id.containerDoctor);
      containerMedFriend = findViewById(R.id.containerMedFriend);
      containerSuccess  = findViewById(R.id.containerSuccess);

      
      
      
      // Fragments are built and added only on a fresh start. After recreation the fragment manager
      // restores them, and these fields are looked up again by tag.
      if (savedInstanceState == null) 
      {
         // Instantiate all card fragments
         if (modeNew)
         {
            addMedCardFragment = MedAddMedCardFragment.newInstance(MODE_NEW);
         } 
         else
         {
            addMedCardFragment = MedAddMedCardFragment.newInstance(!MODE_NEW);
         }
         
         reminderMedCardFragment = MedReminderCardFragment.newInstance();
         shapeColorCardFragment = MedShapeColorCardFragment.newInstance();
         doctorMedCardFragment = MedDoctorCardFragment.newInstance();
         howToUseMedCardFragment = MedHowToUseCardFragment.newInstance();
         presciptionRefilMedCardFragment = MedPresciptionRefilCardFragment.newInstance();
         medFriendCardFragment = MedMedFriendCardFragment.newInstance();
         medSuccessCardFragment = MedSuccessCardFragment.newInstance();
         
         // Edit mode shows every detail card immediately. The success card is created but not
         // added, so the step flow never reaches it.
         if (!modeNew)
         {
            getFragmentManager().beginTransaction()
                  .add(R.id.containerAddMed, addMedCardFragment, addMedCardFragment.getFragmentTag())
                  .add(R.id.containerReminder, reminderMedCardFragment, reminderMedCardFragment.getFragmentTag())
                  .add(R.id.containerShapeColor, shapeColorCardFragment, shapeColorCardFragment.getFragmentTag())
                  .add(R.id.containerPresciption, presciptionRefilMedCardFragment, presciptionRefilMedCardFragment.getFragmentTag())
                  .add(R.id.containerHowToUse, howToUseMedCardFragment, howToUseMedCardFragment.getFragmentTag())
                  .add(R.id.containerDoctor, doctorMedCardFragment, doctorMedCardFragment.getFragmentTag())
                  .add(R.id.containerMedFriend, medFriendCardFragment, medFriendCardFragment.getFragmentTag())
                  .commit();
         } 
         else
         {
            // New medicine: only the first cards and the success card
            getFragmentManager().beginTransaction()
                  .add(R.id.containerAddMed, addMedCardFragment, addMedCardFragment.getFragmentTag())
                  .add(R.id.containerReminder, reminderMedCardFragment, reminderMedCardFragment.getFragmentTag())
                  .add(R.id.containerShapeColor, shapeColorCardFragment, shapeColorCardFragment.getFragmentTag())
                  .add(R.id.containerSuccess, medSuccessCardFragment, medSuccessCardFragment.getFragmentTag())
                  .commit();
            
            // Marks the add card as open, so the first FAB step collapses it when the reminder
            // card expands.
            prevTag = addMedCardFragment.getFragmentTag();
         }
      } 
      else
      {
         // Restored cards are found by tag; cards not added yet keep fresh instances.
         addMedCardFragment = findCard(MedAddMedCardFragment.newInstance(modeNew));
         reminderMedCardFragment = findCard(MedReminderCardFragment.newInstance());
         shapeColorCardFragment = findCard(MedShapeColorCardFragment.newInstance());
         doctorMedCardFragment = findCard(MedDoctorCardFragment.newInstance());
         howToUseMedCardFragment = findCard(MedHowToUseCardFragment.newInstance());
         presciptionRefilMedCardFragment = findCard(MedPresciptionRefilCardFragment.newInstance());
         medFriendCardFragment = findCard(MedMedFriendCardFragment.newInstance());
         // A fresh success instance is kept here when none is restored, for example in edit mode
         // or after showMoreOptions removed it.
         medSuccessCardFragment = findCard(MedSuccessCardFragment.newInstance());
      }
   }

   /**
    * Returns the fragment the manager restored under the card's tag, or the fresh instance passed
    * in when no fragment has that tag.
    */
   @SuppressWarnings("unchecked")
   private <T extends MedBaseCardFragment> T findCard(T card)
   {
      Fragment found = getFragmentManager().findFragmentByTag(card.getFragmentTag());
      // The unchecked cast assumes each tag belongs to one card class. A fragment of another type
      // under that tag fails with ClassCastException at the caller's assignment.
      return found != null ? (T) found : card;
   }
   
   
   /**
    * If a previous fragment is expanded (state changed), force it to collapse.
    * 
    * @param curTag The tag of the current child fragment.
    */
   private void collapsePreviousFragment(String curTag)
   {
      this.curTag = curTag;
      // Collapses the last opened card only when it differs from the new one. A null or empty
      // prevTag, as after recreation or showMoreOptions, skips the collapse. The lookup expects
      // the prevTag card to still be in the fragment manager.
      if (!TextUtils.isEmpty(prevTag) && !prevTag.equals(curTag))
      {
         ((MedBaseCardFragment) getFragmentManager().findFragmentByTag(prevTag)).collapseView();
      }
      // The new card becomes the one to collapse on the next change, so at most one card is
      // tracked as expanded.
      prevTag = curTag;
   }

   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.menu_meds, menu);
      // New mode starts with Next visible and Done hidden, the reverse of edit mode.
      // showMoreOptions later flips new mode to Done.
      if (modeNew)
      {
         menuActionDone = menu.findItem(R.id.action_done);
         menuActionDone.setVisible(false);
         menuActionNext = menu.findItem(R.id.action_next);
         menuActionNext.setVisible(true);
      }
      else
      {
         menuActionDone = menu.findItem(R.id.action_done);
         menuActionDone.setVisible(true);
         menuActionNext = menu.findItem(R.id.action_next);
         menuActionNext.setVisible(false);
      }
      return true;
   }

   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
      case R.id.action_done:
         // Done saves only in new mode: the result of WizardActivity.saveScheduleMedicine goes to
         // AlarmService with action set_med_and_group, and then the activity closes. In edit mode
         // the item is consumed without any action.
         if (modeNew)
         {
            Intent intent = new Intent(this, AlarmService.class);
            intent.putExtra("handledScheduledGroup", WizardActivity.saveScheduleMedicine(group));
            intent.setAction("set_med_and_group");
            startService(intent);
            finish();
         }
         break;
      case R.id.action_next:
         // Next follows the same step chain as the FAB.
         startFabOperation();
         break;
      case android.R.id.home:
         // The toolbar's cancel icon behaves like the back key and discards the unsaved group.
         super.onBackPressed();
         break;

      default:
         return super.onOptionsItemSelected(item);
      }
      return true;
   }

   
   /**
    * Animates the FAB's y property from its current value to the target, so repeated calls glide
    * between card positions.
    */
   public void setFabPosition(float position)
   {
      ObjectAnimator fabTop = getMovementYAnimation(position);
      fabTop.start();
   }

   private ObjectAnimator getMovementYAnimation(float positionY)
   {
      return ObjectAnimator.ofFloat(fab, "y", positionY);
   }

   private float getContainerPositionY(View container)
   {
      // Aligns the FAB's centre with a container's bottom edge. The add container subtracts half
      // the FAB height. Other containers are offset by the add container's bottom less half the
      // FAB height. Example: FAB height 56, add bottom 400. The add card gives 400 - 28 = 372. A
      // reminder bottom of 300 gives 300 + 372 = 672. An odd height such as 57 halves to 28 by
      // integer division.
      float fabDelta = ((container == containerAddMed ? -(fab.getHeight() / 2) : (containerAddMed.getBottom() - fab.getHeight() / 2)));
      return container.getBottom() + fabDelta;
   }
   
   /**
    * Advances the new-medicine flow one step: add card, then reminder, then shape and colour, then
    * success. Tags are compared with ==, so a step matches only when curTag holds the same String
    * object that getFragmentTag returns. A null curTag counts as the add card.
    */
   final void startFabOperation()
   {
      // handle operation according current state
      if (this.curTag == null || this.curTag == addMedCardFragment.getFragmentTag())
      {
         // the current fragment is being showed is the add medicine one, so
         // show the alarm one
         curTag = reminderMedCardFragment.getFragmentTag();
         // Collapses the card left open before expanding the next one, keeping a single card
         // expanded.
         collapsePreviousFragment(curTag);
         reminderMedCardFragment.switchCollapseExpandViewMode(null);
      }
      else if (curTag == reminderMedCardFragment.getFragmentTag())
      {
         // the current fragment is being showed is the reminder one, so show
         // the shape one
         curTag = shapeColorCardFragment.getFragmentTag();
         collapsePreviousFragment(curTag);
         shapeColorCardFragment.switchCollapseExpandViewMode(null);
      }
      else if (curTag == shapeColorCardFragment.getFragmentTag())
      {
         // the current fragment is being showed is the shape one, so show
         // the success one
         curTag = medSuccessCardFragment.getFragmentTag();
         collapsePreviousFragment(curTag);
         medSuccessCardFragment.switchCollapseExpandViewMode(null);
         
         // The success card is now showing. The next card report replaces it with the remaining
         // detail cards.
         isSuccessMsgShowed = true;
      }
      else
      {
         // Invalid option
         Mlog.d(TAG, "startFabOperation has not found an operation to perform");
      }
   }


   // HANDLE CROSS FRAGMENT COMMUNICATION
   @Override
   public void OnMedBaseListener(String tag, int operation)
   {
      // Cards report by code. 0 makes the reporting card current. 1 moves the FAB. 2 recolours the
      // header. 3 only reveals the remaining cards. Any other code is ignored.
      switch (operation)
      {
      case 0:
         // When the success card is up, the remaining cards are revealed before the reporting card
         // becomes current and the previous one collapses.
         if (isSuccessMsgShowed)
         {
            this.showMoreOptions();
            isSuccessMsgShowed = false;
         }
         this.collapsePreviousFragment(tag);
         break;
      case 1:
         // The FAB follows the reporting card only in new mode, since edit mode hides it.
         if (modeNew)
         {
            this.updateFabPosition(tag);
         }
         break;
      case 2:
         // Both the add card's header and the toolbar take the medicine's current header colour.
         addMedCardFragment.changeHeaderColor();
         changeHeaderColor((group.getMedicine()).getColorValueForHeader(this));
         break;
      case 3:
         if (isSuccessMsgShowed)
         {
            this.showMoreOptions();
            isSuccessMsgShowed = false;
         }
         break;
      }
   }

   /**
    * Ends the step flow by swapping the success card for the four detail cards that new mode had
    * not added yet. This runs only in new mode, since isSuccessMsgShowed is set only by
    * startFabOperation.
    */
   private void showMoreOptions()
   {
      getFragmentManager().beginTransaction()
            .remove(medSuccessCardFragment)
            .add(R.id.containerPresciption, presciptionRefilMedCardFragment, presciptionRefilMedCardFragment.getFragmentTag())
            .add(R.id.containerHowToUse, howToUseMedCardFragment, howToUseMedCardFragment.getFragmentTag())
            .add(R.id.containerDoctor, doctorMedCardFragment, doctorMedCardFragment.getFragmentTag())
            .add(R.id.containerMedFriend, medFriendCardFragment, medFriendCardFragment.getFragmentTag())
            .commit();
      
      // Cleared because the previously tracked card may be the removed success card, which
      // collapsePreviousFragment could no longer find.
      prevTag = null;
      // Requires onCreateOptionsMenu to have run, because both menu fields are assigned there.
      menuActionDone.setVisible(true);
      menuActionNext.setVisible(false);
   } 
   

   private void updateFabPosition(String tag)
   {
      Mlog.d(TAG, "TAG=" + tag);
      
      // Reaching the success card fades the FAB out. Any other card moves the FAB to its
      // container's bottom edge.
      if (tag == medSuccessCardFragment.getFragmentTag()) {
         this.hideFab();
      } else {
         View container = getFragmentContainer(tag);
         if (container != null)
         {
            setFabPosition(getContainerPositionY(container));
         }
         else
         {
            // Reached when the tag matches no card through reference comparison in
            // getFragmentContainer.
            Mlog.e(TAG, "Unable to retrieve fragment tag on OPERATION EXPAND");
         }
      }
   }
   
   private void hideFab() {
      // Fades the FAB from opaque to transparent. The listener then removes it from layout.
      ObjectAnimator ani = ObjectAnimator.ofFloat(fab, "alpha", 1f, 0f);
      ani.addListener(new Animator.AnimatorListener()
      {
         @Override
         public void onAnimationStart(Animator animation)
         {
         }
         @Override
         public void onAnimationRepeat(Animator animation)
         {
         }
         @Override
         public void onAnimationEnd(Animator animation)
         {
            // Set to GONE only after the fade, so the button animates out instead of vanishing,
            // and it no longer takes clicks.
            fab.setVisibility(View.GONE);
         }
         @Override
         public void onAnimationCancel(Animator animation)
         {
         }
      });
      ani.start();
   }
   
   
   protected void changeHeaderColor(final int colorFromSchedule)
   {
      // The animation runs from the toolbar's current colour to the new one, and the action bar
      // background is set to that colour once the animation ends.
      ValueAnimator va = AnimationHelper.getColorAnimation(toolbar, ((ColorDrawable) toolbar.getBackground()).getColor(), colorFromSchedule);
      va.addListener(new Animator.AnimatorListener()
      {
         @Override 
         public void onAnimationStart(Animator animation){}
         @Override 
         public void onAnimationEnd(Animator animation)
         {
            // Keeps the action bar's own background at the final colour once the animated toolbar
            // colour settles.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(colorFromSchedule));
         }
         @Override 
         public void onAnimationCancel(Animator animation){}
         @Override 
         public void onAnimationRepeat(Animator animation){}
      });
      
      va.start();

   }
   
   @Override
   public ScheduleGroup getGroup()
   {
      return group;
   }


   /**
    * Maps a card tag to the container view it was added to, using reference comparison. It returns
    * null for an unknown tag.
    */
   private View getFragmentContainer(String tag)
   {
      View container = null;
      if (tag == addMedCardFragment.getFragmentTag())
      {
         container = containerAddMed;
      }
      else if (tag == reminderMedCardFragment.getFragmentTag())
      {
         container = containerReminder;
      }
      else if (tag == doctorMedCardFragment.getFragmentTag())
      {
         container = containerDoctor;
      }
      else if (tag == howToUseMedCardFragment.getFragmentTag())
      {
         container = containerHowToUse;
      }
      else if (tag == presciptionRefilMedCardFragment.getFragmentTag())
      {
         container = containerPresciption;
      }
      else if (tag == shapeColorCardFragment.getFragmentTag())
      {
         container = containerShapeColor;
      }
      else if (tag == medFriendCardFragment.getFragmentTag())
      {
         container = containerMedFriend;
      }
      else if (tag == medSuccessCardFragment.getFragmentTag())
      {
         container = containerSuccess;
      }

      return container;
   }


   public ScheduleGroup setNewGroupDefaults(User user, Context context)
   {
      // Builds a continuous, scheduled group for the given user with a fresh medicine and no
      // doctor. Both onCreate and autoConfigureGroup start from it.
      ScheduleGroup scheduleGroup = new ScheduleGroup();
               
      Calendar date = Calendar.getInstance();
      // The start date is now, with its hours adjusted by GeneralHelper.setStartDateHours for this
      // context.
      GeneralHelper.setStartDateHours(date, context);
      
      scheduleGroup.setStartDate(date.getTime());              
      scheduleGroup.setDays(127);
      scheduleGroup.setEveryXDays(1);
       
      scheduleGroup.setContinues(true);
      scheduleGroup.setScheduled(true);
      scheduleGroup.setDaysToTake(30);
      scheduleGroup.setType(4);
      scheduleGroup.setDose(-1);
      scheduleGroup.setFoodInstructions(Medicine.NM_FOOD);
      // Instructions and consumption hours start as empty strings rather than null.
      scheduleGroup.setFreeInstructions("");
      scheduleGroup.setConsumptionHoursString("");

      Medicine medicine = new Medicine();
      // Each new group gets its own Medicine with a default tablet shape and a colour key.
      medicine.setShape("tablet");
      medicine.setColor("orange3");
      scheduleGroup.setMedicine(medicine);
      scheduleGroup.setDoctor(null);
      scheduleGroup.setUser(user);
      
      // sync to the active med friends by default
      List<User> medFriends = DatabaseManager.getInstance().getDefaultSyncToUsers();
      // Collects the server ids of default sync users that are both a med-friend relation and
      // active. Example: qualifying ids 12 and 40 build "12,40,", which is trimmed to "12,40".
      String medFriendsIdsCsv = "";
      if (medFriends != null && medFriends.size() > 0)
      {
         for (User medFriend : medFriends)
         {
            if (medFriend.isMedFriendRelation() && medFriend.isActive())
            {
               medFriendsIdsCsv += medFriend.getServerId() + ",";
            }
         }

         if (medFriendsIdsCsv.length() > 0)
         {
            // Trimmed only when something was appended, so an empty string is never cut.
            medFriendsIdsCsv = medFriendsIdsCsv.substring(0, medFriendsIdsCsv.length() - 1); // remove the last comma
         }
      }
      
      // An empty string is stored when the list is null or empty or when no user qualifies.
      scheduleGroup.setSyncAccounts(medFriendsIdsCsv);
      
      return scheduleGroup;
   }
   
   /**
    * Otto calls this when the dialog's positive button posts a SetAutoConfigureEvent, provided
    * this activity is registered on that bus.
    */
   @Subscribe
   public void onShowCycleConfigEvent(AutoConfigureDialog.SetAutoConfigureEvent event) {
      PreDefinedMedBase preScheduleMed = event.medicine;
      
      autoConfigureGroup(preScheduleMed);
   }

   @Override
   public void showPredefinedScheduleDialog(PreDefinedMedBase predefinedMed)
   {
      try
      {
         // Silent predefined medicines are configured at once. The others first ask through
         // AutoConfigureDialog, whose answer returns through the subscriber above.
         if (!predefinedMed.isSilentAutoConfigure()) {
            DialogFragment newFragment = AutoConfigureDialog.newInstance(predefinedMed);
            newFragment.show(this.getFragmentManager(), "showPredefinedScheduleDialog");
         } else {
            autoConfigureGroup(predefinedMed);
         }
      }
      catch (Exception ex)
      {
         // Any exception while showing the dialog or configuring is logged and not rethrown.
         Mlog.e(TAG, "showPredefinedScheduleDialog", ex);
      }
   }

   @Override
   public boolean isEditMedicineMode()
   {
      // Returns true in both new and edit mode.
      return true;
   }

   public void autoConfigureGroup(PreDefinedMedBase preScheduleMed)
   {
      // A null predefined medicine leaves the current group untouched.
      if (preScheduleMed != null)
      {
         // Starts from fresh defaults, so anything entered in the current group is discarded
         // before the predefined values are applied.
         group = setNewGroupDefaults(user, this);
         group = preScheduleMed.setGroupDefaults(group);
         // Receives this activity along with the new group, so the predefined medicine can call
         // back into it.
         preScheduleMed.handleConfiguration(this, group);
      }
   }
   
   public void launchHumiraWizard() {
      Intent intent = new Intent(this, HumiraEditMed.class);
      // The two flags are distinct bits, so adding them equals OR-ing them.
      // FLAG_ACTIVITY_FORWARD_RESULT passes any pending result request on to the new activity.
      intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT + Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Applies the schedule defaults to the current group before it is serialised into the
      // intent.
      HumiraSchedule.setGroupDefaults(group, user, this);
      intent.putExtra("group", group);
      intent.putExtra("isNewMedicine", true);
      startActivity(intent);    
      // Closes this activity, so the new activity replaces it on the back stack.
      finish();
   }
   
   
   public void launchBirthControlConfig() {
      // show on event
      BusProvider.getInstance().post(new ShowCycleConfigEvent());
      Toast.makeText(this, "Birth Control config", Toast.LENGTH_SHORT).show();
   }
   
   public void launchNuvaRingConfig() {
      // show on event
      BusProvider.getInstance().post(new ShowNuvaRingConfigEvent());
      Toast.makeText(this, "Nuva Ring config", Toast.LENGTH_SHORT).show();
   }

   /**
    * Asks whether to apply a predefined medicine's configuration. The medicine comes from
    * newInstance and survives recreation through the saved state.
    */
   public static class AutoConfigureDialog extends DialogFragment 
   {
      
      public static final String PREDEFINED_MED_KEY = "predefined_med";
      PreDefinedMedBase medicine;

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState)
      {
         super.onCreateDialog(savedInstanceState);

         // After recreation the field is empty, because newInstance set it directly. It is read
         // back from the key written in onSaveInstanceState.
         if (savedInstanceState != null && savedInstanceState.getSerializable(PREDEFINED_MED_KEY) != null) {
            medicine = (PreDefinedMedBase) savedInstanceState.getSerializable(PREDEFINED_MED_KEY);
         }
         
         // Use the Builder class for convenient dialog construction
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setMessage(getAutoconfigureMessage(medicine))
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
                                             {
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                   // Posts the choice as an event instead of calling
                                                   // the activity directly, and the activity's
                                                   // subscriber then runs autoConfigureGroup.
                                                   launchAutoConfigure(medicine);
                                                }
                                             })
                .setNegativeButton(android.R.string.no, null);
         // Create the AlertDialog object and return it
         return builder.create();
      }
      
      /**
       * Uses the medicine's own message when its resource id is positive, and otherwise the
       * generic message. A null medicine fails at the field read.
       */
      private String getAutoconfigureMessage(PreDefinedMedBase med) {

         String defaultText = getString(R.string.message_predefine_med);   
         // use the medicine's own message when it has one
         if (med.autoConfigureTextResId > 0) {
            defaultText = getString(med.autoConfigureTextResId);
         }
         return defaultText;
      }
      
      public void launchAutoConfigure(PreDefinedMedBase preScheduleMed)
      {
         BusProvider.getInstance().post(new SetAutoConfigureEvent(preScheduleMed));
      }

      /**
       * The medicine goes into a plain field instead of arguments, so onSaveInstanceState is what
       * keeps it across recreation.
       */
      public static AutoConfigureDialog newInstance(PreDefinedMedBase predefinedMed) {
         AutoConfigureDialog ret = new AutoConfigureDialog();
         ret.medicine = predefinedMed;
         return ret;
      }

      @Override
      public void onSaveInstanceState(Bundle outState)
      {
         super.onSaveInstanceState(outState);
         // Requires the medicine to be Serializable, because it is stored under
         // PREDEFINED_MED_KEY.
         outState.putSerializable(PREDEFINED_MED_KEY, medicine);
      }   

      /**
       * Carries the chosen predefined medicine. The activity's subscriber reads the
       * package-private field directly.
       */
      public static class SetAutoConfigureEvent {
         
         PreDefinedMedBase medicine;
         
         public SetAutoConfigureEvent(PreDefinedMedBase medicine) {
            super();
            this.medicine = medicine;
         }
      }
   }
}
