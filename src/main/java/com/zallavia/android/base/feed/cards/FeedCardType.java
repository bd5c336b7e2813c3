/*
 * Maps each kind of feed card to the FeedCard class that implements it and marks it as remote or
 * local. Constants built with a template name are remote and are indexed by that name in a static
 * lookup table, so a template string received from elsewhere can be turned into a card class.
 * Constants built with only a class are local and never enter the table. The SORT_ORDER constants
 * hold a separate fixed ordering number, 1 through 12, which the card classes copy into their sort
 * index.
 */
package com.zallavia.android.base.feed.cards;

import java.util.HashMap;
import java.util.Map;

public enum FeedCardType {
    /**
     * Both button templates map to the same card class, so the lookup table holds two keys for
     * ButtonsTemplateRemoteFeedCard.
     */
    REMOTE_TEXT_3_BTN(ButtonsTemplateRemoteFeedCard.class, "three_button_template"),
    REMOTE_TEXT_2_BTN(ButtonsTemplateRemoteFeedCard.class, "two_button_template"),
    REMOTE_VIDEO(VideoRemoteFeedCard.class, "video_template"),
    
    LOCAL_MEDFRIEND_ALERT(MedfriendAlertCard.class),
    LOCAL_REFILL(RefillCard.class),
    LOCAL_VITALS_LEVELS(VitalLevelsCard.class),
    LOCAL_VITALS_CHOOSE(VitalsWelcomeCard.class),
    LOCAL_CONNECT_GOOGLE_FIT(ConnectGoogleFitCard.class),
    LOCAL_REMINDER(ReminderCard.class),
    LOCAL_APPOINTMENT_REMINDER(AppointmentReminderFeedCard.class),
    LOCAL_CONTEST_SIGN_UP(ContestCard.class),
    LOCAL_RINGTONES_PROMOTION(RingtonesPromotionCard.class),
    LOCAL_GOOD_RX_PROMOTION(GoodRxPromoFeedCard.class),
    LOCAL_HUMAN_API(WeldeNorCard.class),;

    public static final int SORT_ORDER_MISSED_ITEMS = 10;
    public static final int SORT_ORDER_HUMAN_API = 4;
    public static final int SORT_ORDER_GOOD_RX_PROMOTION = 5;
    public static final int SORT_ORDER_REFILL = 11;
    public static final int SORT_ORDER_VITALS_CHOOSE = 9;
    public static final int SORT_ORDER_CONNECT_GOOGLE_FIT = 8;
    public static final int SORT_ORDER_VITAL_LEVELS = 12;
    public static final int SORT_ORDER_REMINDER = 1;
    public static final int SORT_ORDER_MEDFRIEND_ALERT = 2;
    public static final int SORT_ORDER_APPOINTMENT_REMINDER = 3;
    public static final int SORT_ORDER_CONTEST_SIGNUP = 6;
    public static final int SORT_ORDER_RINGTONES_PROMOTIONS = 7;

    private String remoteTemplateName;
    private boolean isLocal;
    private Class<? extends FeedCard> cardClazz;
    
    /**
     * Filled once by the static block below, which runs after every constant has been constructed,
     * so each remoteTemplateName is already set when it is read.
     */
    private static final Map<String,Class> REMOTE_CARD_TYPES = new HashMap<String, Class>();
    static {
        FeedCardType[] values = FeedCardType.values();
        for (FeedCardType type : values) {
            if (type.remoteTemplateName != null) {
                REMOTE_CARD_TYPES.put(type.remoteTemplateName, type.getCardClass());
            }
        }
    }

    FeedCardType(Class<? extends FeedCard> cardClazz, String remoteTemplateName) {
        this.cardClazz = cardClazz;
        this.isLocal = false;
        this.remoteTemplateName = remoteTemplateName;
    }

    FeedCardType(Class<? extends FeedCard> cardClazz) {
        this.cardClazz = cardClazz;
        this.isLocal = true;
        this.remoteTemplateName = null;
    }
    
    public String getRemoteTemplateName() {
        return remoteTemplateName;
    }
    
    public boolean isLocal() {
        return isLocal;
    }
    
    public Class<? extends FeedCard> getCardClass() {
        return cardClazz;
    }

    /**
     * Returns null for a name with no remote template, including null, since only non-null names
     * were stored.
     */
    public static Class<? extends FeedCard> getCardClassByTemplate(String templateName) {
        return REMOTE_CARD_TYPES.get(templateName);
    }
}
