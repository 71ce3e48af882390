package brilato.domain.fuzzyset.function.types;

/**
 * Immutable trapezoidal membership function given by its four limits a <= b <= c <= d on [0, 1].
 */
public class TrapezoidalFunction {

    private final double[] limits;

    public TrapezoidalFunction(double[] limits) {
        this.limits = limits.clone();
    }

    public double[] getLimits() {
        return limits.clone();
    }

    /**
     * Distance between two trapezoids: (sum of |x_i - y_i|^p / 4)^(1/p), in [0, 1].
     */
    public double distance(TrapezoidalFunction other, double p) {
        double sum = 0;
        for (int i = 0; i < 4; i++) {
            sum += Math.pow(Math.abs(limits[i] - other.limits[i]), p) / 4;
        }
        return Math.pow(sum, 1 / p);
    }

    /**
     * Mean of the four limits.
     */
    public double getSimpleDefuzzifiedValue() {
        return (limits[0] + limits[1] + limits[2] + limits[3]) / 4;
    }

    /**
     * Centroid of the area under the trapezoid; a when the trapezoid has no area.
     */
    public double centroid() {
        double a = limits[0], b = limits[1], c = limits[2], d = limits[3];
        double denominator = 3 * (c + d - a - b);
        if (denominator == 0) {
            return a;
        }
        return ((c * c + c * d + d * d) - (a * a + a * b + b * b)) / denominator;
    }

    public TrapezoidalFunction addition(TrapezoidalFunction other) {
        double[] sum = new double[4];
        for (int i = 0; i < 4; i++) {
            sum[i] = limits[i] + other.limits[i];
        }
        return new TrapezoidalFunction(sum);
    }

    public TrapezoidalFunction divisionScalar(double value) {
        double[] quotient = new double[4];
        for (int i = 0; i < 4; i++) {
            quotient[i] = limits[i] / value;
        }
        return new TrapezoidalFunction(quotient);
    }
}
