/*
 * Scores how far recent activity per source name strays from a configured weight profile, and
 * matches when that distance passes a numeric param. The constructor parses a float threshold and
 * a key:weight;key:weight mapping into text-matcher keys. On each check, buildScores fetches event
 * records for the report target's package from the last hour and lays their start and end times
 * into an interval tree. It then walks every time step from the target time to now and splits each
 * step evenly among the sources active at it. computeDeviation takes the Euclidean distance
 * between each source's share and its weight.
 */
package com.normezo.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class FloatMappingRule extends RuleStep {

    private Map<RuleParam<TextMatcher>, Float> stringWeights;
    private RuleParam<Double> scaleParam;

    FloatMappingRule(long id, short packageId, int policyId, Map<RuleParamType, RuleParam<?>> params) {
        super(id, packageId, policyId);
        try {
            if ((null == params) || (params.isEmpty())) {
                setValid(false);
                return;
            }

            scaleParam = (RuleParam<Double>) params.get(RuleParamType.RULE_STEP_PARAM_FLOAT);
            if ((null == scaleParam) || (TextUtils.isEmpty(scaleParam.getTextValue()))) {
                setValid(false);
                return;
            }

            // The threshold arrives only as text; a non-numeric value throws here and the catch
            // marks the step invalid.
            scaleParam.setValue(Double.valueOf(scaleParam.getTextValue()));

            // Check if the proper key param exists
            RuleParam<?> textParam = params.get(RuleParamType.RULE_STEP_PARAM_STRING_TO_FLOAT_MAPPING);
            if ((null == textParam) || (TextUtils.isEmpty(textParam.getTextValue()))) {
                setValid(false);
                return;
            }

            // For example, home:0.5;settings:0.25 yields two keys, home weighted 0.5 and settings
            // 0.25. Trailing empty pieces are dropped by split, but a piece without a colon, or a
            // weight Float.valueOf cannot parse, invalidates the step.
            String[] mappings = textParam.getTextValue().split(";");
            if ((null == mappings) || (mappings.length == 0)) {
                setValid(false);
                return;
            }
            stringWeights = new HashMap<RuleParam<TextMatcher>, Float>();
            for (String mapping : mappings) {
                int offset = mapping.indexOf(":");
                if (offset == -1) {
                    setValid(false);
                    return;
                }

                // Each key copies the mapping param's comparison, so all keys compare source names
                // the same way; the key text is everything before the first colon.
                RuleParam<TextMatcher> keyParam = new RuleParam<TextMatcher>();
                keyParam.setComparison(textParam.getComparison());
                keyParam.setType(RuleParamType.RULE_STEP_PARAM_TYPE_PAGE_NAME);
                keyParam.setValid(true);
                keyParam.setTextValue(mapping.substring(0, offset));
                keyParam.setValue(new TextMatcher(keyParam.getTextValue()));
                stringWeights.put(keyParam, Float.valueOf(mapping.substring(offset + 1)));
            }

        } catch (Throwable tr) {
            setValid(false, tr);
        }
    }

    @Override
    boolean matches(EventItem<?> currentEventItem) {
        boolean result = false;
        try {
            ReportTarget reportTarget = SdkCore.getInstance().getReportTarget();
            // Both times go through normalizeTime so they share the unit buildScores walks in.
            Double deviation = computeDeviation(reportTarget.getTargetId(),
                    ConfigValueParser.normalizeTime(reportTarget.getTargetTime()),
                    ConfigValueParser.normalizeTime(ConfigValueParser.currentTime()));
            // A null deviation, from missing records or any failure while building scores, means
            // no match.
            if ((null != deviation) && (scaleParam.matches(deviation))) {
                result = true;
            }
        } catch (Throwable tr) {
            ErrorLogger.logError(tr);
        }
        return result;
    }

    Double computeDeviation(String packageName, long targetTimeSecs, long nowTimeSecs) {
        Double result = null;
        try {
            Map<String, FloatScore> scores = buildScores(packageName, targetTimeSecs, nowTimeSecs);
            if ((null != scores) && (!scores.isEmpty())) {
                double sum = 0.0;
                for (Map.Entry<String, FloatScore> e : scores.entrySet()) {
                    // For example, averages 0.75 and 0.25 against weights 0.5 and 0.5 give
                    // sqrt(0.0625 + 0.0625), about 0.354.
                    sum += Math.pow(e.getValue().getAverage() - e.getValue().getWeight(), 2.0);
                }
                sum = Math.sqrt(sum);
                result = Double.valueOf(sum);
            }
        } catch (Throwable tr) {
            ErrorLogger.logError(tr);
        }
        return result;
    }

    Map<String, FloatScore> buildScores(String packageName, long targetTimeSecs, long nowTimeSecs) {
        Map<String, FloatScore> scores = null;
        Map<RuleParam<TextMatcher>, Float> copyOfStringWeights;
        try {
            // The copy records which weight keys a source matched (marked -1), so unmatched ones
            // can be added after the loop without changing stringWeights.
            copyOfStringWeights = new HashMap<RuleParam<TextMatcher>, Float>(stringWeights);
            scores = new HashMap<String, FloatScore>();
            long totalIntervals = 0;
            // Now is scaled by 1000 and 3,600,000 (60 × 60 × 1000) is subtracted; now 10,000 gives
            // 6,400,000 as the cutoff for records.
            long earlyReferenceTime = (nowTimeSecs * 1000) - (60 * 60 * 1000);

            EventRecord[] records = EventRecord.findByPackageSince(packageName, earlyReferenceTime);
            if ((null != records) && (records.length > 0)) {
                List<Interval<String>> intervals = null;
                for (EventRecord record : records) {
                    long start = ConfigValueParser.normalizeTime(record.getStartTime());
                    long end = 0L;
                    // An end time of 0 is treated as still open and closed at now.
                    if (record.getEndTime() == 0) {
                        end = nowTimeSecs;
                    } else {
                        end = ConfigValueParser.normalizeTime(record.getEndTime());
                    }
                    // A single reversed record discards all intervals, so the method returns null
                    // below.
                    if (end < start) {
                        ErrorLogger.logWarning(new StringBuilder(getClass().getName()).append("-").append("[1]").toString());
                        intervals = null;
                        break;
                    }
                    if (null == intervals) {
                        intervals = new ArrayList<Interval<String>>();
                    }
                    intervals.add(new Interval<String>(start, end, record.getSource().getName()));

                    if (!scores.containsKey(record.getSource().getName())) {
                        float weight = 0.0f;
                        // stringWeights is a HashMap, so when several keys match one name, which
                        // weight wins depends on iteration order; a name that matches none gets
                        // weight 0.
                        for (Map.Entry<RuleParam<TextMatcher>, Float> entry : stringWeights.entrySet()) {
                            if (entry.getKey().matches(new TextMatcher(record.getSource().getName()))) {
                                weight = entry.getValue().floatValue();
                                copyOfStringWeights.put(entry.getKey(), -1.0f);
                                break;
                            }
                        }
                        scores.put(record.getSource().getName(), new FloatScore(weight));
                    }
                }

                if ((null == intervals) || (intervals.isEmpty())) {
                    return null;
                }

                // Build an interval tree from what we have
                IntervalTree<String> tree = null;
                try {
                    tree = new IntervalTree<String>(intervals);
                } catch (Throwable t) {
                    ErrorLogger.logWarning(intervals.toString(), t);
                    tree = null;
                }
                if (null == tree) {
                    return null;
                }

                // Walking starts at the later of the target time and the one-hour cutoff,
                // normalized, and steps by 1 through now inclusive.
                long start = Math.max(targetTimeSecs * 1000L, earlyReferenceTime);
                start = ConfigValueParser.normalizeTime(start);
                for (long t = start; t <= nowTimeSecs; t += 1) {
                    // Query for the interval
                    Interval<String> response = tree.query(t, t);
                    if (null != response) {
                        Collection<String> sourceList = response.getData();
                        if ((null != sourceList) && (!sourceList.isEmpty())) {
                            // First, get the total intervals we found scores for
                            totalIntervals++;

                            // Add a slice of each score to the running averages
                            for (String source : sourceList) {
                                // Each covered step adds 1 in total, split among the overlapping
                                // sources: with two sources active, each gets 0.5.
                                scores.get(source).addValue(1.0 / sourceList.size());
                            }
                        }
                    }
                }
            }

            // Records exist but no interval was counted
            if ((null != records) && (records.length > 0) && (totalIntervals == 0)) {
                // Records were found but no walked step fell inside any interval, as when the
                // start lies after now, so no share can be computed.
                ErrorLogger.logWarning(new StringBuilder(getClass().getName()).append("-").append("[2]").toString());
                return null;
            }

            // If the score was not in the db, add it
            for (Map.Entry<RuleParam<TextMatcher>, Float> entry : copyOfStringWeights.entrySet()) {
                // Keys that no source matched get a score with their weight and a zero total, so
                // their average stays 0 and they add their full weight squared to the deviation. A
                // configured weight of exactly -1 is skipped like a matched key.
                if (entry.getValue() != -1.0f) {
                    scores.put(entry.getKey().getValue().getText(), new FloatScore(entry.getValue()));
                }
            }

            // Finally, go through each score and build its average
            if (null != scores) {
                for (FloatScore score : scores.values()) {
                    // Each average is the fraction of counted steps given to that source; with no
                    // records, totalIntervals is 0 and every average stays 0.
                    score.computeAverage(totalIntervals);
                }
            }

        } catch (Throwable tr) {
            ErrorLogger.logError(tr);
            return null;
        }

        return scores;
    }
}
