/*
 * Holds one source's configured weight and its accumulated share of time steps. computeAverage
 * divides the total by the step count and leaves the average unchanged when that count is 0.
 */
package com.normezo.sdk;

final class FloatScore {

    private double total = 0.0;
    private double weight = 0.0;
    private double average = 0.0;

    FloatScore(double weight) {
        this.weight = weight;
    }

    void addValue(double value) {
        total += value;
    }

    double getWeight() {
        return weight;
    }

    double getAverage() {
        return average;
    }

    void computeAverage(long totalIntervals) {
        if (totalIntervals != 0) {
            average = total / totalIntervals;
        }
    }
}
