/*
 * Runs a rule engine over queued app events on a single scheduled thread. Step rules, grouped by
 * the event type they belong to, and cross-type rules, which name the types a fired type flushes,
 * are parsed on the executor thread. After that, a 10-second fixed-rate tick takes one queued item
 * and tries it against the rules of each type in shuffled order. When a rule's last condition
 * matches while a flagged activity is held, linked types are flushed with reports, pendingResult
 * blocks the queue and ticks, and a ShareTask is scheduled on a second executor until
 * onEventResult sees a finished result. Activity and fragment changes become queue items; reset
 * tears everything down and start2 rebuilds it from cached config.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.os.Process;
import android.util.SparseArray;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves both as the periodic tick task handed to scheduleAtFixedRate and as the comparator that
 * sorts a rule's steps by priority.
 */
final class EventDispatcher implements Runnable, Comparator<RuleStep> {

    /**
     * Unbounded queue of pending items; enqueue adds to it only under several conditions, and each
     * tick polls at most one item, so items are consumed one per 10 seconds.
     */
    LinkedBlockingQueue<EventItem<?>> eventQueue;
    /**
     * Set when a rule fires and cleared by loadConfig or by a finished result in onEventResult;
     * while it is true, enqueue drops items and run skips its tick.
     */
    volatile boolean pendingResult;
    /**
     * True only after loadConfig finishes on the executor thread without throwing, even if no
     * steps were loaded; reset and any failure set it back to false.
     */
    volatile boolean ready;

    /**
     * Runs the ShareTask of a fired rule after its time-to-activate delay; it is created in
     * loadConfig, and reset shuts it down with shutdownNow, which drops a share still waiting.
     */
    ScheduledExecutorService delayedExecutor;
    /**
     * Single thread that serializes config loading, the periodic ticks and the tasks from
     * clearQueue and onEventResult, so none of those run concurrently with each other; it is null
     * after reset until start2 recreates it.
     */
    ScheduledExecutorService executor;

    /**
     * Handle of the fixed-rate tick, kept so cancelPending can cancel it with interruption; it is
     * set only when loadConfig found steps and no tick was already scheduled.
     */
    private Future<Runnable> scheduledTask;

    /**
     * Key attached to every report, and compared with a stored event's device id for action key 1
     * in expireRules.
     */
    String appKey;
    private WeakKeyHolder<Activity>        activityRef;
    private WeakKeyHolder<NormeZoFragment> fragmentRef;
    /**
     * Guards writes of activityRef and the match check in dispatchNext; the getters read without
     * it.
     */
    private Object activityLock;
    private Object fragmentLock;

    /**
     * Rules grouped by the event type they belong to, in parse order. Each rule's condition list
     * is consumed from its head as items match, so the list also records the rule's progress. A
     * type is removed when it is flushed, fires or gets a result.
     */
    ConcurrentMap<NormeZoEventTypes, List<EventRule>> stepsByType;
    /** map on event types with rules applying */
    private Map<NormeZoEventTypes, SparseArray<Set<NormeZoEventTypes>>> rulesByType;

    /**
     * Loading starts asynchronously: the constructor returns while loadConfig is still queued, and
     * ready stays false until that task completes. A throw here leaves ready false and is only
     * logged.
     */
    EventDispatcher(JSONArray steps, WeakKeyHolder<Activity> activityRef, WeakKeyHolder<NormeZoFragment> fragmentRef, JSONArray rules, String appKey) {
        try {
            ErrorLogger.trace();
            ready = false;
            activityLock = new Object();
            fragmentLock = new Object();
            eventQueue = new LinkedBlockingQueue<EventItem<?>>();
            this.appKey = appKey;
            // With ready still false, enqueue ignores the item, so the activity and fragment
            // passed here are only recorded, not queued.
            updateActivity(activityRef);
            if (fragmentRef != null) {
                setFragment(fragmentRef);
            }
            // Must exist before loadConfig runs, because loadConfig submits its work to this
            // executor.
            executor = Executors.newSingleThreadScheduledExecutor();
            loadConfig(steps, rules);
        } catch (Throwable t) {
            ready = false;
            ErrorLogger.logError(t);
        }
    }

    /**
     * Parsing runs on the executor thread so that it is ordered before any tick scheduled on that
     * same thread.
     */
    private void loadConfig(final JSONArray steps, final JSONArray rules) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clears a result left pending from an earlier load so the new rules can be
                    // dispatched.
                    pendingResult = false;
                    EventReport.initialize(appKey);
                    parseSteps(steps);
                    parseRules(rules);
                    // Must run after both parses, because it reads rulesByType and removes types
                    // from stepsByType.
                    expireRules();
                    delayedExecutor = Executors.newSingleThreadScheduledExecutor();
                    // The tick is scheduled only when steps exist; with an empty or failed step
                    // config, ready still becomes true but nothing is ever dispatched. The first
                    // tick runs at once, then every 10,000 ms.
                    if (hasSteps() && getScheduledTask() == null) {
                        setScheduledTask((Future) executor.scheduleAtFixedRate(EventDispatcher.this, 0L, 10000L, TimeUnit.MILLISECONDS));
                    }
                    ready = true;
                } catch (Throwable t) {
                    ready = false;
                    ErrorLogger.logError(t);
                }
            }
        });
    }

    void setActivity(WeakKeyHolder<Activity> activityRef) {
        updateActivity(activityRef);
    }

    void setFragment(WeakKeyHolder<NormeZoFragment> fragmentRef) {
        ErrorLogger.trace();
        // Only a new or different reference replaces the current one and produces a type-1 item;
        // passing null clears the reference without queueing anything.
        if (getFragmentRef() == null || !getFragmentRef().equals(fragmentRef)) {
            setFragmentRef(fragmentRef);
            if (fragmentRef != null) {
                enqueue(new CachedValueSource(fragmentRef, (byte) 1));
            }
        }
    }

    /**
     * Applies the same replace-if-different rule as setFragment; the constructor and setActivity
     * both use it.
     */
    private void updateActivity(WeakKeyHolder<Activity> activityRef) {
        ErrorLogger.trace();
        if (getActivityRef() == null || !getActivityRef().equals(activityRef)) {
            setActivityRef(activityRef);
            if (activityRef != null) {
                enqueue(new CachedValueSource(activityRef, (byte) 1));
            }
        }
    }

    /**
     * Nothing happens when no activity is held. Otherwise the held reference is cleared only if it
     * equals the argument, but a type-2 item carrying the timestamp is queued for any non-null
     * argument, even a different activity.
     */
    void removeActivity(WeakKeyHolder<Activity> activityRef, long timestamp) {
        ErrorLogger.trace();
        if (getActivityRef() != null) {
            if (getActivityRef().equals(activityRef)) {
                setActivityRef(null);
            }
            if (activityRef != null) {
                enqueue(new CachedValueSource(activityRef, (byte) 2, timestamp));
            }
        }
    }

    /**
     * Applies the same rules as removeActivity to the fragment reference.
     */
    void removeFragment(WeakKeyHolder<NormeZoFragment> fragmentRef, long timestamp) {
        ErrorLogger.trace();
        if (getFragmentRef() != null) {
            if (getFragmentRef().equals(fragmentRef)) {
                setFragmentRef(null);
            }
            if (fragmentRef != null) {
                enqueue(new CachedValueSource(fragmentRef, (byte) 2, timestamp));
            }
        }
    }

    /* Stops processing and drops the queue, the activity and fragment references and all loaded rules */
    synchronized void reset() {
        ErrorLogger.trace();
        // Cancelling the tick and shutting the executor down first stops new ticks and interrupts
        // a running one before the state below is cleared. It also leaves executor null, so
        // clearQueue and onEventResult do nothing until start2 recreates it.
        cancelPending();
        if (eventQueue != null) {
            eventQueue.clear();
        }
        if (delayedExecutor != null) {
            delayedExecutor.shutdownNow();
            delayedExecutor = null;
        }
        setActivityRef(null);
        setFragmentRef(null);
        // Sends a report for each rule still loaded before the step map is emptied.
        clearSteps();
        if (rulesByType != null) {
            rulesByType.clear();
        }
        ready = false;
    }

    private void cancelPending() {
        if (getScheduledTask() != null) {
            getScheduledTask().cancel(true);
            setScheduledTask(null);
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private void submitIfRunning(Runnable task) {
        // Reads the field once, so a concurrent reset that nulls it cannot cause a null
        // dereference between the check and the submit.
        ScheduledExecutorService exec = executor;
        if (exec != null) {
            try {
                exec.submit(task);
            } catch (RejectedExecutionException e) {
                // The executor was shut down by reset; the task is dropped with the rest of the state.
            }
        }
    }

    void clearQueue() {
        // Clearing runs as a task on the executor, so it happens after tasks already submitted and
        // never during a tick.
        if (ready) {
            if (executor != null) {
                submitIfRunning(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (eventQueue != null) {
                                eventQueue.clear();
                            }
                        } catch (Exception e) {
                            ErrorLogger.logError(e);
                        }
                    }
                });
            }
        }
    }

    void onEventResult(final NormeZoEventTypes type, final NormeZoEventResult result) {
        // Drops the remaining rules of the reported type. Only a finished result releases
        // pendingResult, so any other result keeps ticks and enqueueing blocked.
        if (ready && executor != null) {
            submitIfRunning(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (stepsByType != null) {
                            stepsByType.remove(type);
                        }
                        if (result.isEventFinishedEventResult()) {
                            pendingResult = false;
                        }
                    } catch (Throwable t) {
                        ErrorLogger.logError(t);
                    }
                }
            });
        }
    }

    /**
     * Reloads from RulesCache on a background-priority thread. Both stored entries must match the
     * locale given; otherwise the dispatcher stays reset, with ready false and no executor.
     * The argument is used only for validation, while loadConfig and the reports use the appKey
     * field.
     */
    void start2(final String appKey) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Lowers the priority of this new thread so that the reset and the cache
                        // reads run in the background.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        // Reset comes first, so even when a cache entry is missing or does not
                        // match, the old rules, queue and executors are gone.
                        reset();
                        // Byte 1 selects the stored step config and byte 3 the stored rule config;
                        // both must load and match before anything is rebuilt.
                        RulesCache steps = RulesCache.load((byte) 1);
                        RulesCache rules = RulesCache.load((byte) 3);
                        if (steps != null && steps.matches(appKey)) {
                            if (rules != null && rules.matches(appKey)) {
                                // A fresh executor is needed because reset shut the previous one
                                // down and nulled it.
                                executor = Executors.newSingleThreadScheduledExecutor();
                                loadConfig(new JSONArray(steps.getData()), new JSONArray(rules.getData()));
                            }
                        }
                    } catch (Throwable t) {
                        ready = false;
                        ErrorLogger.logError(t);
                    }
                }
            }).start();
        } catch (Throwable t) {
            ErrorLogger.logError(t);
        }
    }

    /**
     * Builds rulesByType from rule objects whose C field is the source event type, A the action
     * key and B the destination type ids. For example, {C: x, A: 3, B: [y, z]} stores the set {Y,
     * Z} under key 3 for type X, and a later rule with the same C and A replaces it. A null
     * argument starts a new map instead of clearing the old one.
     */
    private void parseRules(JSONArray response) {
        try {
            if (response != null && rulesByType != null) {
                rulesByType.clear();
            } else {
                rulesByType = new HashMap<NormeZoEventTypes, SparseArray<Set<NormeZoEventTypes>>>();
            }

            if (response != null && response.length() > 0) {
                Set<NormeZoEventTypes> ruleTypes = null;
                NormeZoEventTypes et = null;

                for (int i = 0; i < response.length(); ++i) {
                    try {
                        JSONObject rule = response.getJSONObject(i);
                        // optInt yields 0 for a missing or non-numeric field, and that value then
                        // faces the same isValidType check as any other id.
                        int type = rule.optInt("C");
                        if (NormeZoEventTypes.isValidType(type)) {
                            int dst = 1;
                            et = NormeZoEventTypes.getById(type);

                            // From here on, type holds the action key, which becomes the
                            // SparseArray key below.
                            type = rule.optInt("A");

                            switch (type) {
                            // Key -1 falls through to the break and keeps dst at -1, keys 1 to 7
                            // keep dst at 1, and any other key sets dst to 0 so the rule is logged
                            // and skipped. dst only decides acceptance; the stored key is the
                            // action value itself.
                            case -1:
                                dst = -1;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                break;
                            default:
                                dst = 0;
                                break;
                            }

                            if (dst != 0) {
                                JSONArray dstItems = rule.optJSONArray("B");
                                if (dstItems != null && dstItems.length() != 0) {
                                    ruleTypes = new HashSet<NormeZoEventTypes>(dstItems.length());
                                    for (int j = 0; j < dstItems.length(); j++) {
                                        // Invalid destination ids are logged and skipped while the
                                        // valid ones are kept, so a rule whose ids are all invalid
                                        // adds nothing.
                                        int dstId = dstItems.optInt(j);
                                        if (NormeZoEventTypes.isValidType(dstId)) {
                                            ruleTypes.add(NormeZoEventTypes.getById(dstId));
                                        } else {
                                            ErrorLogger.logWarning(rule.toString(), new Throwable());
                                        }
                                    }

                                    // Only a non-empty set creates the source type's SparseArray,
                                    // so every stored entry holds at least one key with a
                                    // non-empty set.
                                    if (!ruleTypes.isEmpty()) {
                                        if (!rulesByType.containsKey(et)) {
                                            rulesByType.put(et, new SparseArray<Set<NormeZoEventTypes>>());
                                        }
                                        rulesByType.get(et).put(type, ruleTypes);
                                    }
                                } else {
                                    // An empty or missing B list is logged with the action key
                                    // rather than with the whole rule.
                                    ErrorLogger.logWarning (String.valueOf(type) + '-' + "[0]", new Throwable());
                                }
                            } else {
                                ErrorLogger.logWarning(rule.toString(), new Throwable());
                            }
                        } else {
                            ErrorLogger.logWarning(rule.toString(), new Throwable());
                        }
                    } catch (Throwable t) {
                        // A malformed entry is logged and skipped without stopping the others.
                        ErrorLogger.logError(t);
                    }
                }
            }

            Set<NormeZoEventTypes> dstTypes = null;
            // Every event type without a configured rule gets key 1 mapped to the set of all
            // types, so after a normal parse each type has an entry. In applyRules such a default
            // makes a fired type flush every other type, and in expireRules it ties the flush to
            // the stored event's device id.
            for (NormeZoEventTypes et : NormeZoEventTypes.values()) {
                if (!rulesByType.containsKey(et)) {
                    SparseArray<Set<NormeZoEventTypes>> rules = new SparseArray<Set<NormeZoEventTypes>>();
                    dstTypes = new HashSet<NormeZoEventTypes>();
                    for (NormeZoEventTypes dstET : NormeZoEventTypes.values()) {
                        dstTypes.add(dstET);
                    }
                    rules.put(1, dstTypes);
                    rulesByType.put(et, rules);
                }
            }
            return;
        } catch (Throwable t) {
            ErrorLogger.logError(t);
        }
    }

    /**
     * A null or empty array leaves stepsByType as it was, even null. Otherwise the map is rebuilt,
     * keeping a rule only when Factory yields an active rule, it has a non-empty steps array,
     * every step parses into a known valid type and evaluate accepts it. Any throw, such as a
     * missing stepType, ends the parse but keeps the rules added so far.
     */
    private void parseSteps(JSONArray array) {
        if (array != null) {
            if (array.length() != 0) {
                try {
                    boolean valid;

                    if (stepsByType == null) {
                        stepsByType = new ConcurrentHashMap<NormeZoEventTypes, List<EventRule>>(0, 0.75f, 2);
                    } else {
                        stepsByType.clear();
                    }

                    EventRule rule;
                    List<RuleStep> ruleSteps;
                    List<RuleCondition> criteria;
                    RuleStep ruleStep;
                    List<EventRule> dstList;

                    // Both lists are created once and passed to evaluate for every rule, so
                    // anything evaluate stores in them carries over from one rule to the next.
                    List<RuleCondition> conditions = new ArrayList<RuleCondition>();
                    List<RuleCondition> originalConditions = new ArrayList<RuleCondition>();

                    int ruleCount = array.length();
                    for (int i = 0; i < ruleCount; ++i) {
                        valid = false;
                        JSONObject jsonObject = array.getJSONObject(i);
                        rule = Factory.create(jsonObject);
                        if (rule != null && rule.isActive()) {
                            // A rule with no steps array, or an empty one, keeps valid false and
                            // is dropped without a warning.
                            if (!jsonObject.isNull("steps")) {
                                JSONArray stepsArray = jsonObject.getJSONArray("steps");
                                if (stepsArray != null && stepsArray.length() > 0) {
                                    int stepsCount = stepsArray.length();
                                    ruleSteps = new ArrayList<RuleStep>(stepsCount);
                                    criteria = new ArrayList<RuleCondition>();
                                    valid = true;
                                    for (int k = 0; k < stepsCount; ++k) {
                                        short type;
                                        int level;
                                        long id;

                                        boolean innerValid = true;
                                        JSONObject stepJsonObject = stepsArray.getJSONObject(k);
                                        Map<RuleParamType, RuleParam<?>> params = null;

                                        if (!stepJsonObject.isNull("params")) {
                                            JSONArray paramsArray = stepJsonObject.getJSONArray("params");
                                            if (paramsArray != null && paramsArray.length() > 0) {
                                                int paramCount = paramsArray.length();
                                                params = new HashMap<RuleParamType, RuleParam<?>>(paramCount);
                                                for (int l = 0; l < paramCount; ++l) {
                                                    JSONObject paramObject = paramsArray.getJSONObject(l);
                                                    RuleParam param = new RuleParam(paramObject);
                                                    // One invalid param stops reading this step's params
                                                    // and marks the step as failed.
                                                    if (param.isValid()) {
                                                        params.put(param.getType(), param);
                                                    } else {
                                                        innerValid = false;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        if (!innerValid) {
                                            /* the rule is rejected; the loop stops at the next step with valid params */
                                            valid = false;
                                            ErrorLogger.logWarning(rule.getId() + "-" + stepJsonObject.toString(), new Throwable());
                                        } else {
                                            // getInt throws for a missing field, and that throw
                                            // aborts the whole parse through the outer catch.
                                            type = (short) stepJsonObject.getInt("stepType");
                                            level = stepJsonObject.getInt("stepLevel");
                                            id = stepJsonObject.getLong("id");

                                            ruleStep = null;
                                            // Maps the numeric step type to its class. Types 15
                                            // and 16 share DayTimeFrameCondition, and unlisted
                                            // numbers such as 7, 8 or 10 leave ruleStep null,
                                            // which rejects the rule.
                                            switch (type) {
                                            case 1:
                                                ruleStep = new PackageListRule(id, type, level, params);
                                                break;

                                            case 2:
                                                ruleStep = new SessionCountRule(id, type, level, params);
                                                break;

                                            case 3:
                                                ruleStep = new EventResultRule(id, type, level, params, rule.getType());
                                                break;

                                            case 4:
                                                ruleStep = new EventResultTimeCondition(id, type, level, params, rule.getType());
                                                break;

                                            case 5:
                                                ruleStep = new LastSessionRule(id, type, level, params);
                                                break;

                                            case 6:
                                                ruleStep = new TimeSinceSessionRule(id, type, level, params);
                                                break;

                                            case 9:
                                                ruleStep = new LastSessionTimeRule(id, type, level, params);
                                                break;

                                            case 13:
                                                ruleStep = new EventCountRule(id, type, level, params);
                                                break;

                                            case 14:
                                                ruleStep = new EventOccurrenceRule(id, type, level, params);
                                                break;

                                            case 15:
                                            case 16:
                                                ruleStep = new DayTimeFrameCondition(id, type, level, params);
                                                break;

                                            case 18:
                                                ruleStep = new FloatMappingRule(id, type, level, params);
                                                break;

                                            case 19:
                                                ruleStep = new CustomEventRule(id, type, level, params);
                                                break;

                                            case 20:
                                                ruleStep = new EventTypeCountCondition(id, type, level, params, rule.getType());
                                                break;

                                            case 21:
                                                ruleStep = new CountCondition(id, type, level, params, rule.getId());
                                                break;

                                            case 22:
                                                ruleStep = new ObjectCountRule(id, type, level, params);
                                                break;

                                            default:
                                                break;
                                            }

                                            if (ruleStep == null || !ruleStep.isValid()) {
                                                valid = false;
                                            }

                                            if (!valid) {
                                                ErrorLogger.logWarning(rule.getId() + "-" + stepJsonObject.toString());
                                                break;
                                            }

                                            // Steps that are RuleCondition instances are kept as
                                            // criteria; all others become the ordered conditions
                                            // that dispatchNext consumes from the front.
                                            if (ruleStep instanceof RuleCondition) {
                                                criteria.add((RuleCondition) ruleStep);
                                            } else {
                                                ruleSteps.add(ruleStep);
                                            }
                                        }
                                    }

                                    if (valid) {
                                        // Sorting with this comparator puts the lowest priority
                                        // first, so dispatchNext tests steps in ascending
                                        // priority.
                                        Collections.sort(ruleSteps, this);
                                        rule.setConditions(ruleSteps);
                                        Collections.sort(criteria, this);
                                        rule.setCriteria(criteria);
                                        // evaluate has the final say, even when every step parsed.
                                        valid = rule.evaluate(conditions, originalConditions);
                                    }
                                }
                            }

                            // Valid rules are appended under their own event type, so several
                            // rules can wait on the same type.
                            if (valid) {
                                dstList = stepsByType.get(rule.getType());
                                if (dstList == null) {
                                    dstList = new ArrayList<EventRule>();
                                    stepsByType.put(rule.getType(), dstList);
                                }
                                dstList.add(rule);
                            }
                        } else {
                            // Rules that Factory cannot build, or that are inactive, are logged
                            // and skipped.
                            ErrorLogger.logWarning((jsonObject == null) ? "" : jsonObject.toString(), new Throwable());
                        }
                    }
                    return;
                } catch (Throwable t) {
                    ErrorLogger.logError(t);
                }
            }
        }
    }

    @Override
    public int compare(RuleStep first, RuleStep second) {
        return compareSteps(first, second);
    }

    /**
     * Orders by ascending priority with nulls first: a null first argument gives -1 unless both
     * are null (0), and a null second argument gives 1. For example, priorities 3 and 5 give -1, 5
     * and 3 give 1, and equal priorities give 0, so the stable Collections.sort keeps their parse
     * order.
     */
    public int compareSteps(RuleStep first, RuleStep second) {
        int result = -1;
        if (first != null || second == null) {
            if (first != null && second == null) {
                result = 1;
            } else if (first == null && second == null) {
                result = 0;
            } else if (first.getPriority() >= second.getPriority()) {
                result = first.getPriority() > second.getPriority() ? 1 : 0;
            }
        }
        return result;
    }

    /**
     * Used as the gate for scheduling, ticking and enqueueing; a null or empty map stops all
     * three.
     */
    final boolean hasSteps() {
        return (stepsByType != null) && !stepsByType.isEmpty();
    }

    /**
     * Reports each remaining rule through buildRequests before emptying the map, so no loaded rule
     * is dropped unreported; the map object itself is kept for reuse.
     */
    private void clearSteps() {
        if (stepsByType != null) {
            ErrorLogger.trace();
            List<EventReport> report = buildRequests();
            if (report != null && !report.isEmpty()) {
                for (EventReport r : report) {
                    r.send();
                }
            }
            stepsByType.clear();
        }
    }

    /**
     * Builds one report with reason byte 2 for each loaded rule, stamped with the timestamp of the
     * rule's first remaining condition when it has one. A failing rule is logged and skipped; a
     * failure while walking the map discards the whole list and returns null, as having no steps
     * also does.
     */
    synchronized List<EventReport> buildRequests() {
        List<EventReport> list = null;

        try {
            if (hasSteps()) {
                list = new ArrayList<EventReport>();
                for (NormeZoEventTypes et : stepsByType.keySet()) {
                    for (EventRule rule : stepsByType.get(et)) {
                        try {
                            if (rule.hasConditions()) {
                                list.add(new EventReport(appKey, rule.getId(), (byte) 2, rule.getConditions().get(0).getTimestamp()));
                            } else {
                                list.add(new EventReport(appKey, rule.getId(), (byte) 2));
                            }
                        } catch (Throwable t) {
                            ErrorLogger.logError(t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            ErrorLogger.logError(t);
            list = null;
        }
        return list;
    }

    /**
     * Sends one report with the given reason for each rule of the type, then removes the type even
     * if sending threw, so a flushed type is not dispatched again until the steps are parsed anew.
     */
    private void flushType(NormeZoEventTypes dstType, byte reason) {
        if (stepsByType != null) {
            ErrorLogger.trace();
            try {
                List<EventRule> list = stepsByType.get(dstType);
                if (list != null && list.size() > 0) {
                    for (EventRule rule : list) {
                        EventReport eventReport = new EventReport(appKey, rule.getId(), reason);
                        eventReport.send();
                    }
                }
            } catch (Throwable t) {
                ErrorLogger.logError(t);
            }
            stepsByType.remove(dstType);
        }
    }

    @Override
    public void run() {
        try {
            if (!Thread.interrupted()) {
                // Registration is checked on every tick, so while the SDK is unregistered,
                // dispatch pauses without the queue being cleared.
                if (ready && SdkCore.getInstance().isRegistered()) {
                    if (hasSteps() && !pendingResult) {
                        if (!Thread.interrupted()) {
                            // poll returns null on an empty queue, and dispatchNext still runs
                            // with that null, so rules are tested against a null item on idle
                            // ticks.
                            EventItem<?> item = eventQueue.poll();
                            dispatchNext(item);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // An InterruptedException is passed over without logging; every other failure is
            // logged, and because it is caught the fixed-rate schedule keeps running.
            if (!(t instanceof InterruptedException)) {
                ErrorLogger.logError(t);
            }
        }
    }

    /**
     * Tries the item against every type's rules and fires at most one rule. The key list is a
     * snapshot and is shuffled, so when several types could match, the type tried first, and
     * therefore the one that fires, varies between ticks.
     */
    private void dispatchNext(final EventItem<?> item) {
        if (!Thread.interrupted() && SdkCore.getInstance().isRegistered()) {
            List<NormeZoEventTypes> list = new ArrayList<NormeZoEventTypes>(stepsByType.keySet());

            try {
                if (list.size() > 1) {
                    Collections.shuffle(list);
                }
            } catch (Throwable t) {
                ErrorLogger.logError(t);
            }

            boolean eventFound = false;
            EventRule dstRule = null;

            for (NormeZoEventTypes et : list) {
                List<EventRule> dupeList = new ArrayList<EventRule>();
                for (EventRule r : stepsByType.get(et)) {
                    boolean result = false;
                    boolean evaluate = true;
                    // One item can satisfy several conditions in a row: after a match the head
                    // condition is removed and the loop tests the new head against the same item,
                    // until one fails or none remain. A rule with no conditions matches at once.
                    while (evaluate) {
                        result = r.hasConditions() ? r.getConditions().get(0).matches(item) : true;
                        if (Thread.interrupted()) return;
                        synchronized (activityLock) {
                            /* hold the rule back without a flagged activity, or when its last step needs other activity or fragment classes */
                            if (result && (getActivityRef() == null || !getActivityRef().getFlag() || r.getConditions().size() == 1
                                    && ((getActivityRef() != null && !r.matches(getActivityRef().getClassInfo()))
                                            || (getFragmentRef() != null && !r.matches(getFragmentRef().getClassInfo()))))) {
                                // Because && binds tighter than ||, the class checks apply only
                                // when exactly one condition remains, while an absent or unflagged
                                // activity blocks every match.
                                result = false;
                            }
                        }

                        if (result && SdkCore.getInstance().isRegistered()) {
                            if (r.hasConditions()) {
                                // Removing the head keeps the rule's progress across ticks; a
                                // partial match is not undone when a later condition fails.
                                r.getConditions().remove(0);
                            }
                            if (!r.hasConditions()) {
                                evaluate = false;
                                eventFound = true;
                            }
                        } else {
                            evaluate = false;
                        }
                    }

                    // The first rule to finish stops both loops; partly matched rules that were
                    // visited keep their progress.
                    if (eventFound) {
                        dstRule = r;
                        break;
                    }
                }

                if (eventFound && dstRule != null) {
                    break;
                } else {
                    if (!dupeList.isEmpty() && stepsByType.containsKey(et)) {
                        stepsByType.get(et).removeAll(dupeList);
                        if (stepsByType.get(et).isEmpty()) {
                            stepsByType.remove(et);
                        }
                    }
                }
            }

            if (eventFound && dstRule != null) {
                // With no activity held, the fired rule stays in its type with an empty condition
                // list, and it matches again as soon as a flagged activity is held.
                if (SdkCore.getInstance().isRegistered() && getActivityRef() != null) {
                    try {
                        if (!Thread.interrupted()) {
                            ErrorLogger.trace();
                            // The fired type is removed before applyRules so that a full flush
                            // through clearSteps does not report it or the other rules of that
                            // type.
                            stepsByType.remove(dstRule.getType());

                            if (dstRule != null) {
                                boolean flush = applyRules(dstRule);
                                if (flush) {
                                    clearSteps();
                                }
                            }
                            // Blocks ticks and enqueue until onEventResult receives a finished
                            // result; the ShareTask runs after the rule's time-to-activate, in
                            // seconds.
                            pendingResult = true;
                            delayedExecutor.schedule(new ShareTask(dstRule), dstRule.getTimeToActivate(), TimeUnit.SECONDS);
                        }
                    } catch (Throwable t) {
                        ErrorLogger.logError(t);
                    }
                }
            }
        }
    }

    /** Flushes the rules of event types blocked by stored events */
    final void expireRules() {
        if (hasSteps()) {
            StoredEvent[] expired = StoredEvent.loadAll();
            if (expired != null && expired.length != 0) {
                Set<NormeZoEventTypes> flushTypes = new HashSet<NormeZoEventTypes>();
                for (StoredEvent event : expired) {
                    // Only stored events with a positive delay value and a user-visible finished
                    // result can block types.
                    if (event.getDelay() > 0 && event.getEventResult().isUserVisibleAndFinishedEventResult()) {
                        /* find rules matching event and check expiration */
                        if (rulesByType != null && rulesByType.containsKey(event.getEventType())) {
                            ErrorLogger.trace();

                            SparseArray<Set<NormeZoEventTypes>> rules = rulesByType.get(event.getEventType());
                            int key;
                            long duration;

                            for (int i = 0; i < rules.size(); ++i) {
                                key = rules.keyAt(i);

                                // Key -1 never expires anything here, and key 1 applies whenever
                                // the stored event's device id equals appKey, with no time window.
                                if (key == -1) {
                                    continue;
                                } else if (key == 1) {
                                    if (event.getDeviceId() != null && appKey != null && event.getDeviceId().equals(appKey)) {
                                        flushTypes.addAll(rules.valueAt(i));
                                    }
                                } else {
                                    duration = -1L;

                                    // Window per action key in milliseconds: key 2 is one day
                                    // (86,400,000 = 24 × 60 × 60 × 1000), key 3 two days, key 4
                                    // three days, key 5 seven days, key 6 fourteen days and key 7
                                    // thirty days.
                                    if (key == 6) {
                                        duration = 1209600000L;
                                    } else if (key == 2) {
                                        duration = 86400000L;
                                    } else if (key == 7) {
                                        duration = 2592000000L;
                                    } else if (key == 3) {
                                        duration = 172800000L;
                                    } else if (key == 4) {
                                        duration = 259200000L;
                                    } else if (key == 5) {
                                        duration = 604800000L;
                                    }

                                    if (duration == -1L) {
                                        ErrorLogger.logError(new Throwable());
                                    } else if ((event.getDelay() + duration) >= NormeZoUtils.currentTimeMillis()) {
                                        flushTypes.addAll(rules.valueAt(i));
                                    }
                                }
                            }
                        }
                    }
                }

                if (!flushTypes.isEmpty()) {
                    for (NormeZoEventTypes type : flushTypes) {
                        // Each type is flushed once with reason byte 4, since the set merges
                        // duplicates gathered from several events and keys.
                        flushType(type, (byte) 4);
                    }
                }
            }
        }
    }

    /**
     * Flushes, with reason byte 5, the types linked to the fired rule's type, and returns whether
     * the caller should flush everything instead. It returns true when rulesByType lacks the type
     * or its entry is empty; after a normal parse each type has a non-empty entry, so the result
     * is false.
     */
    private boolean applyRules(EventRule rule) {
        boolean flush = true;

        if (rulesByType != null && rulesByType.size() != 0 && rulesByType.containsKey(rule.getType())) {
            SparseArray<Set<NormeZoEventTypes>> dstRules = rulesByType.get(rule.getType());
            flush = (dstRules == null || dstRules.size() == 0);

            Set<NormeZoEventTypes> dstTypes = new HashSet<NormeZoEventTypes>();
            for (int i = 0; i < dstRules.size(); ++i) {
                int ruleAction = dstRules.keyAt(i);
                Set<NormeZoEventTypes> dstItems = dstRules.valueAt(i);

                // Key -1 inverts the list and flushes every type that is neither listed nor the
                // fired type. For example, with types X, Y and Z, a fired X with {-1: {Y}} flushes
                // only Z, while {3: {Y}} flushes only Y.
                if (ruleAction == -1) {
                    for (NormeZoEventTypes et : NormeZoEventTypes.values()) {
                        if (et.equals(rule.getType()) || dstItems.contains(et)) continue;
                        dstTypes.add(et);
                    }
                } else {
                    dstTypes.addAll(dstItems);
                    // The fired type is excluded here as well, so it is never flushed by its own
                    // rule.
                    dstTypes.remove(rule.getType());
                }
            }

            if (!dstTypes.isEmpty()) {
                for (NormeZoEventTypes type : dstTypes) {
                    flushType(type, (byte) 5);
                }
            }
        }

        return flush;
    }

    private WeakKeyHolder<Activity> getActivityRef() {
        return activityRef;
    }

    /**
     * Writes take activityLock, which dispatchNext also holds while it reads the references for
     * its match check.
     */
    private void setActivityRef(WeakKeyHolder<Activity> activityRef) {
        synchronized (activityLock) {
            this.activityRef = activityRef;
        }
    }

    private WeakKeyHolder<NormeZoFragment> getFragmentRef() {
        return fragmentRef;
    }

    private void setFragmentRef(WeakKeyHolder<NormeZoFragment> fragmentRef) {
        synchronized (fragmentLock) {
            this.fragmentRef = fragmentRef;
        }
    }

    /**
     * Synchronized on the dispatcher itself, the same monitor that reset and buildRequests hold.
     */
    final synchronized Future<Runnable> getScheduledTask() {
        return scheduledTask;
    }

    private synchronized void setScheduledTask(Future<Runnable> task) {
        scheduledTask = task;
    }

    /**
     * Items offered while the dispatcher is not ready, has no steps, is unregistered or has a
     * result pending are discarded, not kept for later.
     */
    void enqueue(EventItem<?> item) {
        try {
            if (ready && eventQueue != null && hasSteps() && SdkCore.getInstance().isRegistered() && !pendingResult) {
                eventQueue.offer(item);
            }
        } catch (Throwable t) {
            ErrorLogger.logError(t);
        }
    }
}
