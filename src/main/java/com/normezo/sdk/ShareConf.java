/*
 * Holds one share rule read from JSON and turns it into the text that gets shared. load fills the
 * target app type, the preferred package list, the share template and the image fields. ShareTask
 * reads these through the getters to pick an installed package and an image. buildShareText packs
 * user, key, version and rule id into a token and gets a link for it. Targets that can't share
 * images always build the link locally; the rest try two remote fetchers in random order and fall
 * back to the local link.
 */
package com.normezo.sdk;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShareConf extends EventRule
{
   private static final Random random = new Random();
   
   private NormeZoGeneralCons.NormeZoAppType appType;
   /**
    * Stays null unless "B" holds a non-empty array; hasPackageNames treats null and empty the
    * same.
    */
   private List<String> packageNames;
   private String shareText;
   private long imageId;
   private long[] imageIds;
   private String imageUrl;
   
   @Override
   protected void load(final NormeZoAdvancedListener.NormeZoEventTypes eventType, final JSONObject json)
   {
      super.load(eventType, json);
      
      appType = eventType.getAppType();
      // Without an app type the rule is switched off and none of the keys below are read, so the
      // fields keep their earlier values.
      if(appType == null)
         setActive(false);
      else
      {
         if(!json.isNull("B"))
         {
            final JSONArray a = json.optJSONArray("B");
            if(a != null && a.length() > 0)
            {
               packageNames = new ArrayList<String>(a.length());

               for(int i = 0; i < a.length(); i++)
                  packageNames.add(i, a.optString(i));
            }
         }
         
         String shareText = json.optString("C");
         // An empty or missing "C" falls back to the default template, and the app name is passed
         // with all spaces removed, so "My App" becomes "MyApp".
         shareText = ConfigValueParser.fillTemplate(TextUtils.isEmpty(shareText) ? "Check out #[app_name] for #Android [url]" : shareText, NormeZo.getConf().getAppName().replace(" ", ""));
         this.shareText = shareText;
         
         if(json.has("F") && !json.isNull("F"))
            imageId = json.optLong("F");
         else
            imageId = 0;
         
         if(json.has("G") && !json.isNull("G"))
         {
            final JSONArray array = json.optJSONArray("G");
            if(array != null && array.length() > 0)
            {
               imageIds = new long[array.length()];
               for(int i = 0; i < array.length(); i++)
                  imageIds[i] = array.optLong(i, 0);
            }
         }
         
         imageUrl = json.optString("H", null);
      }
   }

   NormeZoGeneralCons.NormeZoAppType getAppType()
   {
      return appType;
   }
   
   List<String> getPackageNames()
   {
      return packageNames;
   }
   
   long getImageId()
   {
      return imageId;
   }
   
   long[] getImageIds()
   {
      return imageIds;
   }
   
   boolean hasPackageNames()
   {
      return ((packageNames != null) && !packageNames.isEmpty());
   }
   
   private boolean supportsImageShare()
   {
      // Only VK counts as unable to share images, and that also makes buildShareText skip the
      // remote link fetch.
      switch(appType)
      {
         case VK:
            return false;
         default:
            return true;
      }
   }
   
   String buildShareText()
   {
      String result = null;
      
      try
      {
         final StringBuilder info = new StringBuilder();
         // Five fields joined by ';': hashed user id, API key, app version, rule id, and a
         // signature built from session id and user id.
         info.append(SdkCore.getInstance().getHashedUserId()).append(';').append(SdkCore.getInstance().getApiKey()).append(';');
         info.append(ConfigValueParser.getAppVersion()).append(';').append(getId()).append(';');
         info.append(ConfigValueParser.buildSignature(SdkCore.getInstance().getSessionId(), SdkCore.getInstance().getHashedUserId()));

         final String token = ConfigValueParser.encodeToken(info.toString());
         if(token != null)
         {
            String shortUrl = null;

            if(!supportsImageShare())
               shortUrl = buildShareUrl(token);
            else
            {
               RulesDownloader client = null;
               try
               {
                  client = new RulesDownloader();
                  final String remoteUrl = String.format("https://r.share-link.example/?token=%s&a=%s&b=%s&", URLEncoder.encode(token, "UTF-8"), SdkCore.getInstance().getApiKey(), getType().getId());

                  final UrlFetcher[] fetchers = {new ShortUrlFetcher(remoteUrl),
                                                 new LongUrlFetcher(remoteUrl)};
                  
                  // try the fetchers in random order
                  for (int i = fetchers.length - 1; i > 0; i--)
                  {
                     // Fisher-Yates shuffle: with two fetchers the loop runs once with i = 1, and
                     // j is 0 (swap) or 1 (keep), so each order comes up half the time.
                     final int j = random.nextInt(i + 1);
                     final UrlFetcher t = fetchers[j];
                     fetchers[j] = fetchers[i];
                     fetchers[i] = t;
                  }

                  // The first fetcher that returns a non-empty link wins, and the other one is not
                  // called.
                  for(UrlFetcher ur : fetchers)
                  {
                     shortUrl = ur.fetch(client);
                     if(!TextUtils.isEmpty(shortUrl))
                        break;
                  }
               }
               catch(final Throwable t)
               {
                  // A fetch failure is logged and leaves the link empty, so the local fallback
                  // below is used.
                  ErrorLogger.logError(appType.name(), t);
                  shortUrl = null;
               }
               finally
               {
                  if(client != null)
                     client.close();
               }
            }

            if(TextUtils.isEmpty(shortUrl))
               shortUrl = buildShareUrl(token);

            final StringBuilder sb;
            if(TextUtils.isEmpty(shareText))
               sb = new StringBuilder(shortUrl);
            else
            {
               sb = new StringBuilder(shareText);

               // Only the first "[url]" is replaced, so "Get it [url]" becomes "Get it " followed
               // by the link; a template with no marker gets a space and the link appended.
               final int index = sb.indexOf("[url]");
               if(index != -1)
                  sb.replace(index, index + "[url]".length(), shortUrl);
               else
                  sb.append(' ').append(shortUrl);
            }

            result = sb.toString();
         }
      }
      catch(final Throwable t)
      {
         // Any failure, the token encoding included, makes the whole result null, which ShareTask
         // reports as ERROR_MSG_NULL.
         result = null;
         ErrorLogger.logError(appType.name(), t);
      }
      
      return result;
   }
   
   /**
    * Builds the link locally from the URL-encoded token, the API key and the event type id, with
    * no network call.
    */
   private String buildShareUrl(final String token) throws UnsupportedEncodingException
   {
      return String.format("https://r.share-link.example/?token=%s&a=%s&b=%s&", URLEncoder.encode(token, "UTF-8"), SdkCore.getInstance().getApiKey(), getType().getId());
   }

   String getImageUrl()
   {
      return imageUrl;
   }
}
