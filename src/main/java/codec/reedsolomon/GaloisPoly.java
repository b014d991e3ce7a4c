/*
 * Immutable polynomial over a GaloisField, with coefficients stored highest degree first. The
 * constructor strips leading zeros, so index 0 holds the leading term, or a single 0 for the zero
 * polynomial. isZero, degree and toString rely on that. Arithmetic methods check that both
 * operands use the same field and build their results through the constructor, so every result is
 * normalized. The zero and one short cuts return shared instances.
 */
package codec.reedsolomon;

final class GaloisPoly {

    private final GaloisField field;
    private final int[] coefficients;

    GaloisPoly(GaloisField field, int[] coefficients) {
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.field = field;
        int coefficientsLength = coefficients.length;
        // Example: {0,0,3,1} becomes {3,1}, that is 3x+1, and an all-zero array becomes {0}. An
        // array with no leading zero is stored as it is, without a copy.
        if (coefficientsLength > 1 && coefficients[0] == 0) {
            int firstNonZero = 1;
            while (firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero == coefficientsLength) {
                this.coefficients = new int[]{0};
            } else {
                this.coefficients = new int[coefficientsLength - firstNonZero];
                System.arraycopy(coefficients, firstNonZero, this.coefficients, 0, this.coefficients.length);
            }
        } else {
            this.coefficients = coefficients;
        }
    }

    GaloisPoly add(GaloisPoly other) {
        if (!field.equals(other.field)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }
        // The arrays are aligned at their constant terms. The extra high-order terms of the longer
        // one are copied first. Example: (2x^2+1)+(3x+5) gives lengthDiff 1 and the result {2,
        // 0+3, 1+5}.
        int[] smallerCoefficients = coefficients;
        int[] largerCoefficients = other.coefficients;
        if (smallerCoefficients.length > largerCoefficients.length) {
            int[] temp = smallerCoefficients;
            smallerCoefficients = largerCoefficients;
            largerCoefficients = temp;
        }
        int[] sumDiff = new int[largerCoefficients.length];
        int lengthDiff = largerCoefficients.length - smallerCoefficients.length;
        System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);

        for (int i = lengthDiff; i < largerCoefficients.length; i++) {
            sumDiff[i] = field.add(smallerCoefficients[i - lengthDiff], largerCoefficients[i]);
        }

        return new GaloisPoly(field, sumDiff);
    }

    /**
     * Uses Horner's rule from the leading coefficient, with short cuts for 0 (the constant term)
     * and 1 (the sum of the coefficients). Example: {2,3,6} at 2 gives 2, then 2*2+3=7, then
     * 7*2+6=20.
     */
    int evaluate(int a) {
        if (a == 0) {
            return coefficient(0);
        }
        if (a == 1) {
            int result = 0;
            for (int i = 0; i < coefficients.length; i++) {
                result = field.add(result, coefficients[i]);
            }
            return result;
        }
        int result = coefficients[0];

        for (int i = 1; i < coefficients.length; i++) {
            result = field.add(field.multiply(a, result), coefficients[i]);
        }
        return result;
    }

    GaloisPoly multiplyByScalar(int scalar) {
        if (scalar == 0) {
            return field.zero();
        }
        if (scalar == 1) {
            return this;
        }
        int size = coefficients.length;
        int[] product = new int[size];
        for (int i = 0; i < size; i++) {
            product[i] = field.multiply(coefficients[i], scalar);
        }
        return new GaloisPoly(field, product);
    }

    GaloisPoly multiply(GaloisPoly other) {
        if (!field.equals(other.field)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (isZero() || other.isZero()) {
            return field.zero();
        }
        int[] aCoefficients = coefficients;
        int aLength = aCoefficients.length;
        int[] bCoefficients = other.coefficients;
        int bLength = bCoefficients.length;
        int[] product = new int[aLength + bLength - 1];
        for (int i = 0; i < aLength; i++) {
            int aCoeff = aCoefficients[i];
            for (int j = 0; j < bLength; j++) {
                product[i + j] = field.add(product[i + j], field.multiply(aCoeff, bCoefficients[j]));
            }
        }
        return new GaloisPoly(field, product);
    }

    /**
     * Appends degree zero coefficients at the low end after scaling. Example: {3,1} with degree 2
     * and coefficient 5 gives {15,5,0,0}.
     */
    GaloisPoly multiplyByMonomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        }
        if (coefficient == 0) {
            return field.zero();
        }
        int size = coefficients.length;
        int[] product = new int[size + degree];
        for (int i = 0; i < size; i++) {
            product[i] = field.multiply(coefficients[i], coefficient);
        }
        return new GaloisPoly(field, product);
    }

    /**
     * Each c becomes (size-c) mod size, so 0 stays 0.
     */
    GaloisPoly negate() {
        int size = coefficients.length;
        int[] negative = new int[size];
        for (int i = 0; i < size; i++) {
            negative[i] = field.subtract(0, coefficients[i]);
        }
        return new GaloisPoly(field, negative);
    }

    GaloisPoly subtract(GaloisPoly other) {
        if (!field.equals(other.field)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (other.isZero()) {
            return this;
        }
        return add(other.negate());
    }

    @Override
    public String toString() {
        // Terms go from the highest degree down, and zero terms are skipped. A coefficient of 1 is
        // printed only for the constant term, so {1,0,6} gives "x^2 + 6".
        StringBuilder result = new StringBuilder(degree() * 8);
        for (int degree = degree(); degree >= 0; degree--) {
            int coefficient = coefficient(degree);
            if (coefficient != 0) {
                if (coefficient < 0) {
                    result.append(" - ");
                    coefficient = -coefficient;
                } else {
                    if (result.length() > 0) {
                        result.append(" + ");
                    }
                }
                if (degree == 0 || coefficient != 1) {
                    result.append(coefficient);
                }
                if (degree != 0) {
                    if (degree == 1) {
                        result.append('x');
                    } else {
                        result.append("x^");
                        result.append(degree);
                    }
                }
            }
        }
        return result.toString();
    }

    /**
     * The degree counts from the array's end. degree must be between 0 and degree().
     */
    int coefficient(int degree) {
        return coefficients[coefficients.length - 1 - degree];
    }

    int degree() {
        return coefficients.length - 1;
    }

    /**
     * Is correct only because the constructor keeps a non-zero leading coefficient unless the
     * whole polynomial is zero.
     */
    boolean isZero() {
        return coefficients[0] == 0;
    }
}
