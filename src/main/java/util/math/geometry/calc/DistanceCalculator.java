package util.math.geometry.calc;

/**
 * Holds a distance in metres and the ratio that turns metres into the base unit. Unit codes 1, 3
 * and 4 are imperial (feet), 0 and 2 are metric.
 */
public class DistanceCalculator {
    private static final double FEET_PER_METRE = 3.2808399D;
    private double ratio;
    private double distance;

    public DistanceCalculator(int baseUnit, double distance) {
        if (baseUnit == 1 || baseUnit == 3 || baseUnit == 4) {
            this.ratio = FEET_PER_METRE;
        } else {
            this.ratio = 1.0D;
        }
        this.distance = distance;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio, double distance) {
        this.ratio = ratio;
        this.distance = distance;
    }

    /** The distance in the base unit. Example: 0.65 m in feet gives 2.13. */
    public double getDistance() {
        return distance * ratio;
    }
}
