/*
 * run checks registration, finds the flagged activity and an optional fragment, prefetches page
 * images, then dispatches by event type. Feedback and share events go through launchAppByPackage
 * or launchShareIntent, which pick the first installed package, record a StoredEvent and build a
 * Bundle. All three handled event types end in startNormeZoActivity. Share events may also build
 * the share text over the network and cache an image file through prepareShareImage. The SdkCore
 * singleton holds the shared state: registration, the activity and fragment references,
 * configuration and the aborted flag.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

/**
 * Carries out one event rule on a worker thread: it finds the current activity, picks an installed
 * target package, records the event, then opens the NormeZo screen or hands the event to the
 * activity. After each slow step, isRunning and the interrupt flag are checked again, and a failed
 * check sets aborted instead of going on.
 */
final class ShareTask implements Runnable
{
   /**
    * The rule to run. The share and feedback paths cast it to ShareConf or FeedbackRule, and only
    * log a bare Throwable when the type does not match.
    */
   private EventRule target;

   ShareTask(final EventRule target)
   {
      super();
      this.target = target;
   }

   @Override
   public void run()
   {
      try
      {
         // Thread.interrupted() clears the interrupt flag as it reads it, so one interrupt is seen
         // by one check only; later checks see it only if the thread is interrupted again.
         if(SdkCore.getInstance().isRegistered() && !Thread.interrupted())
         {
            final Activity activity = findActivity();

            Object fragmentOrActivity = activity;

            // When a fragment reference is held, its referent replaces the activity as the class
            // recorded with the event; a null referent leaves classInfo null below.
            if(activity != null)
            {
               final WeakKeyHolder<NormeZoFragment> ref = SdkCore.getInstance().getFragmentTarget();
               if(ref != null)
                  fragmentOrActivity = ref.getReferent();
            }
            else
               SdkCore.getInstance().setAborted(true);
         
            // When no activity was found, aborted is already set, and this branch does nothing
            // because of the null check that follows.
            if(SdkCore.getInstance().isRegistered() && !Thread.interrupted())
            {
               if(activity != null)
               {
                  if(SdkCore.getInstance().isRegistered() && !Thread.interrupted())
                  {
                     if(ErrorLogger.isEnabled())
                     {
                        final StringBuilder sb = new StringBuilder(activity.getClass().getName());
                        sb.append('-').append(target.getType());
                        ErrorLogger.log(sb.toString());
                     }
                     
                     ClassInfo classInfo = null;
                     if(fragmentOrActivity != null)
                        classInfo = new ClassInfo(fragmentOrActivity.getClass());
                     
                     final NormeZoAdvancedListener.NormeZoEventTypes messageType = target.getType();
                     final NormeZoPageConf conf = SdkCore.getInstance().getConfiguration().getUiConfByEventType(messageType);
                     // Starts the downloads for the event's page images so they can finish during
                     // the sleep below.
                     conf.prefetchNetworkDrawables();
                     
                     //give a chance to fetch all the missing icons and images 
                     Thread.sleep(2000);
                     
                     if(SdkCore.getInstance().isRegistered() && !Thread.interrupted())
                     {
                        // Event types not listed here fall through, and nothing is recorded or
                        // shown.
                        switch(messageType)
                        {
                           case FEEDBACK_EVENT:
                              launchAppByPackage(messageType, classInfo);
                              break;
                           case SHARE_APP_TO_TWITTER_EVENT:
                           case SHARE_APP_TO_FACEBOOK_EVENT:
                           case SHARE_APP_TO_WHATSAPP_EVENT:
                           case SHARE_APP_TO_WECHAT_EVENT:
                           case SHARE_APP_TO_KAKAO_EVENT:
                           case SHARE_APP_TO_VK_EVENT:
                           case SHARE_APP_TO_KIK_EVENT:
                           case SHARE_APP_TO_LINE_EVENT:
                           case SHARE_APP_TO_VIBER_EVENT:
                           case SHARE_APP_TO_SMS_EVENT:
                           case SHARE_APP_TO_GOOGLE_HANGOUTS:
                              launchShareIntent(messageType, classInfo);
                              break;
                           case REQUEST_FOR_RATE_EVENT:
                              // The rate request has no package or image, so it is recorded with
                              // null, 0 and null, and the screen opens with no extra data.
                              StoredEvent.recordEvent(messageType, SdkCore.getInstance().getSessionId(),
                                                      target.getId(), classInfo,
                                                      SdkCore.getInstance().getConfiguration().getUiConfByEventType(messageType).getConfId(),
                                                      SdkCore.getInstance().getConfiguration().getUiConfByEventType(messageType).isCustomizedByUser(),
                                                      null, 0, null);
                              startNormeZoActivity(messageType, null);
                              break;
                        }
                     }
                     else
                        SdkCore.getInstance().setAborted(true);
                  }
                  else
                     SdkCore.getInstance().setAborted(true);
               }
            }
            else
               SdkCore.getInstance().setAborted(true);
         }
         else
            SdkCore.getInstance().setAborted(true);
      }
      catch(final Throwable t)
      {
         // An interrupt is logged as a plain message rather than as an error, and the interrupt
         // flag is not set again here.
         if(t instanceof InterruptedException)
         {
            final StringBuilder sb = new StringBuilder(getClass().getName());
            sb.append('-').append(InterruptedException.class);
            ErrorLogger.log(sb.toString());
         }
         else
            ErrorLogger.logError(target.getType().name(), t); 
      }
   }
   
   /**
    * Returns the held activity only when its referent is still there and the holder's flag is set.
    * Otherwise it returns null, which every caller treats as an abort.
    */
   private Activity findActivity()
   {
      Activity activity = null;
      
      final WeakKeyHolder<Activity> ref = SdkCore.getInstance().getActivityTarget();
      if(ref != null)
      {
         final Activity a = ref.getReferent();
         if(a != null && ref.getFlag())
            activity = a;
      }

      return activity;
   }

   private void launchAppByPackage(final NormeZoAdvancedListener.NormeZoEventTypes eventType, final ClassInfo classInfo)
   {
      if(!(target instanceof FeedbackRule))
         ErrorLogger.logError(new Throwable());
      else
      {
         final FeedbackRule feedbackConf = (FeedbackRule)target;
         
         String packageName = null;
         
         // Package choice: the first configured package that is installed wins, in list order; if
         // none is, the app type's default package is used when installed. For example, with
         // values [a, b] and only b installed, b is picked.
         if(feedbackConf.hasValues())
         {
            for (String p : feedbackConf.getValues()) 
            {
               if(ConfigValueParser.isPackageInstalled(SdkCore.getInstance().getContextRef().get(), p))
               {
                  packageName = p;
                  break;
               }
            }
         }

         if(TextUtils.isEmpty(packageName) && ConfigValueParser.isPackageInstalled(SdkCore.getInstance().getContextRef().get(), feedbackConf.getAppType().getDefaultPackage()))
            packageName = feedbackConf.getAppType().getDefaultPackage();
         
         // The event is recorded in both branches, and only the package argument differs: it is
         // null when nothing is installed.
         if(SdkCore.getInstance().isRegistered() && !Thread.interrupted())
         {
            if(TextUtils.isEmpty(packageName))
            {
               StoredEvent.recordEvent(eventType, SdkCore.getInstance().getSessionId(),
                                       feedbackConf.getId(), classInfo,
                                       SdkCore.getInstance().getConfiguration().getUiConfByEventType(eventType).getConfId(),
                                       SdkCore.getInstance().getConfiguration().getUiConfByEventType(eventType).isCustomizedByUser(),
                                       null, 0, null);

               // A missing package is reported to the listener as INTERNAL_ERROR with
               // ERROR_APP_PACKAGE_DOESNT_EXIST, and no screen is opened.
               SdkCore.getInstance().reportEventResult(eventType, NormeZoAdvancedListener.NormeZoEventResult.INTERNAL_ERROR, NormeZoAdvancedListener.NormeZoEventSubResult.ERROR_APP_PACKAGE_DOESNT_EXIST);
            }
            else
            {
               StoredEvent.recordEvent(eventType, SdkCore.getInstance().getSessionId(),
                                       feedbackConf.getId(), classInfo,
                                       SdkCore.getInstance().getConfiguration().getUiConfByEventType(eventType).getConfId(),
                                       SdkCore.getInstance().getConfiguration().getUiConfByEventType(eventType).isCustomizedByUser(),
                                       packageName, 0, null);

               if(SdkCore.getInstance().isRegistered() && !Thread.interrupted())
               {
                  // 3 is only the initial capacity; the feedback bundle holds just the package
                  // name.
                  final Bundle data = new Bundle(3);
                  data.putString("TR_INTENT_APP_PACKAGE_NAME_PARAM", packageName);
                  startNormeZoActivity(eventType, data);
               }
               else
                  SdkCore.getInstance().setAborted(true);
            }
         }
         else
            SdkCore.getInstance().setAborted(true);
      }
   }

   private void launchShareIntent(final NormeZoAdvancedListener.NormeZoEventTypes eventType, final ClassInfo classInfo)
   {
      if(!(target instanceof ShareConf))
         ErrorLogger.logError(new Throwable());
      else
      {
         final ShareConf shareConf = (ShareConf)target;
         
         String packageName = null;
         
         // Same package choice as launchAppByPackage, using the share rule's package names and app
         // type.
         if(shareConf.hasPackageNames())
         {
            for (String p : shareConf.getPackageNames()) 
            {
               if(ConfigValueParser.isPackageInstalled(SdkCore.getInstance().getContextRef().get(), p))
               {
                  packageName = p;
                  break;
               }
            }
         }
         
         if(TextUtils.isEmpty(packageName) && ConfigValueParser.isPackageInstalled(SdkCore.getInstance().getContextRef().get(), shareConf.getAppType().getDefaultPackage()))
            packageName = shareConf.getAppType().getDefaultPackage();

         if(SdkCore.getInstance().isRegistered() && !Thread.interrupted())
         {
            if(TextUtils.isEmpty(packageName))
            {
               // Even without a package, the event is recorded with the rule's image ids before
               // the error is reported.
               StoredEvent.recordEvent(eventType, SdkCore.getInstance().getSessionId(),
                                       shareConf.getId(), classInfo,
                                       SdkCore.getInstance().getConfiguration().getUiConfByEventType(eventType).getConfId(),
                                       SdkCore.getInstance().getConfiguration().getUiConfByEventType(eventType).isCustomizedByUser(),
                                       null, shareConf.getImageId(), shareConf.getImageIds());

               SdkCore.getInstance().reportEventResult(eventType, NormeZoAdvancedListener.NormeZoEventResult.INTERNAL_ERROR, NormeZoAdvancedListener.NormeZoEventSubResult.ERROR_APP_PACKAGE_DOESNT_EXIST);
            }
            else if(SdkCore.getInstance().isRegistered() && !Thread.interrupted())
            {
               // May make network calls and may return null; a null text is not checked until
               // after the event is recorded below.
               final String msg = shareConf.buildShareText();
               
               if(SdkCore.getInstance().isRegistered() && !Thread.interrupted())
               {
                  String imageFile = null;
                  // An image is prepared only for a non-zero image id and a package in
                  // AppConstants.knownAppPackages. Otherwise imageFile stays null and only text is
                  // shared.
                  if(shareConf.getImageId() != 0 && AppConstants.knownAppPackages.contains(packageName))
                     imageFile = prepareShareImage(shareConf);
                  
                  if(SdkCore.getInstance().isRegistered() && !Thread.interrupted())
                  {
                     StoredEvent.recordEvent(eventType, SdkCore.getInstance().getSessionId(),
                                             shareConf.getId(), classInfo,
                                             SdkCore.getInstance().getConfiguration().getUiConfByEventType(eventType).getConfId(),
                                             SdkCore.getInstance().getConfiguration().getUiConfByEventType(eventType).isCustomizedByUser(),
                                             packageName, shareConf.getImageId(), shareConf.getImageIds());

                     // Empty text ends the share with ERROR_MSG_NULL, after the event has already
                     // been stored.
                     if(TextUtils.isEmpty(msg))
                        SdkCore.getInstance().reportEventResult(eventType, NormeZoAdvancedListener.NormeZoEventResult.INTERNAL_ERROR, NormeZoAdvancedListener.NormeZoEventSubResult.ERROR_MSG_NULL);
                     else
                     {
                        final Bundle data = new Bundle(3);
                        data.putString("TR_INTENT_APP_PACKAGE_NAME_PARAM", packageName);
                        // The receiving screen gets the target package, the numeric app type id,
                        // the text and, when one was prepared, the image path.
                        data.putInt("TR_INTENT_APP_TYPE_PARAM", shareConf.getAppType().getId());
                        data.putString("TR_INTENT_TEXT_TO_SHARE_PARAM", msg);
                        if(imageFile != null)
                           data.putString("TR_INTENT_IMG_TO_SHARE_PARAM", imageFile);
                        
                        startNormeZoActivity(eventType, data);
                     }
                  }
                  else
                     SdkCore.getInstance().setAborted(true);
               }
               else
                  SdkCore.getInstance().setAborted(true);
            }
            else
               SdkCore.getInstance().setAborted(true);
         }
         else
            SdkCore.getInstance().setAborted(true);
      }
   }
   
   /**
    * Returns the cache path for the rule's image in the share directory, e.g. app_share_img_42.png
    * for image id 42. It returns null when storage is not ready, the image URL is empty or there
    * is no share directory.
    */
   private String prepareShareImage(final ShareConf shareConf)
   {
      String result = null;
      try
      {
         if(ConfigValueParser.isStorageReady() && !TextUtils.isEmpty(shareConf.getImageUrl()))
         {
            final File dir = StorageUtils.getShareDirectory();
            if(dir != null)
            {
               final File file = new File(dir, String.format("app_share_img_%d.png", shareConf.getImageId()));
               result = file.getAbsolutePath();
               
               // fileExists really means a download is needed: it is true when the file is
               // missing, or was stale and got deleted. A fresh file, or a stale one that could
               // not be deleted, is returned as it is.
               boolean fileExists = false;
               
               if(file.exists())
               {
                  // the cached image is downloaded again once it is older than a week
                  if(ConfigValueParser.currentTimeMillis() - 604800000L > file.lastModified())
                  {
                     if(file.delete())
                        fileExists = true;
                  }                        
               }
               else
                  fileExists = true;
               
               if(fileExists)
               {
                  // The temp file is named after the same image id, so each image has its own temp
                  // path beside its final path.
                  final File tempFile = new File(dir, String.format("tmp_app_share_img_%d.png", shareConf.getImageId()));
                  
                  SdkCore.getInstance().getConnectionHolder().downloadImage(shareConf.getImageUrl(), result, tempFile.getAbsolutePath(), 0, 0);
                  
                  //give a chance to fetch icons or images 
                  Thread.sleep(2000);
               }
            }                  
         }
      }
      catch(final Throwable t)
      {
         // Any failure is logged, an interrupt is kept on the thread, and the path already set is
         // still returned, so it can name a file that does not exist.
         if(t instanceof InterruptedException)
            Thread.currentThread().interrupt();
         ErrorLogger.logError(t);
      }      
      
      return result;
   }

   /**
    * The activity is looked up again rather than passed in, so one that was released or unflagged
    * during the earlier sleeps aborts the launch.
    */
   private void startNormeZoActivity(final NormeZoAdvancedListener.NormeZoEventTypes eventType, final Bundle data)
   {
      try
      {
         final Activity activity = findActivity();
         if(activity == null)
            SdkCore.getInstance().setAborted(true);
         else
         {
            if(SdkCore.getInstance().isRegistered() && !Thread.interrupted())
            {
               // An activity that implements the listener handles the event itself:
               // INTERNAL_MANUAL_HANDLING is reported first, then onNormeZoEvent gets the event
               // and the bundle, which can be null.
               if(activity instanceof NormeZoAdvancedListener)
               {
                  SdkCore.getInstance().reportEventResult(eventType, NormeZoAdvancedListener.NormeZoEventResult.INTERNAL_MANUAL_HANDLING);
                  final NormeZoAdvancedListener listener = (NormeZoAdvancedListener)activity;
                  listener.onNormeZoEvent(eventType, data);
               }
               else
               {
                  final Intent intent = SdkCore.getInstance().createEventIntent(eventType, data);

                  // Verify that the intent will resolve to an activity
                  final List<ResolveInfo> list = SdkCore.getInstance().getContextRef().get().getPackageManager().queryIntentActivities(intent, 0);

                  // When no activity resolves the intent, the screen cannot open, so the error is
                  // logged and reported as ERROR_ACTIVITY_NOT_FOUND.
                  if(list == null || list.isEmpty())
                  {
                     ErrorLogger.logError("com.normezo.view.base.NormeZoActivity not defined for " + SdkCore.instance);

                     SdkCore.getInstance().reportEventResult(eventType, NormeZoAdvancedListener.NormeZoEventResult.INTERNAL_ERROR, NormeZoAdvancedListener.NormeZoEventSubResult.ERROR_ACTIVITY_NOT_FOUND);
                  }
                  else
                  {
                     // Last check before the screen starts; an abort here leaves the event
                     // recorded but shows nothing.
                     if(SdkCore.getInstance().isRegistered() && !Thread.interrupted())
                        activity.startActivity(intent);
                     else
                        SdkCore.getInstance().setAborted(true);
                  }
               }
            }
            else
               SdkCore.getInstance().setAborted(true);
         }
      }
      catch(final Throwable t)
      {
         // Any exception, including one from startActivity or from the listener callback, is
         // reported as ERROR_OPENNING_ACTIVITY.
         ErrorLogger.logError(eventType.name(), t);
         
         SdkCore.getInstance().reportEventResult(eventType, NormeZoAdvancedListener.NormeZoEventResult.INTERNAL_ERROR, NormeZoAdvancedListener.NormeZoEventSubResult.ERROR_OPENNING_ACTIVITY);
      }
   }
}
