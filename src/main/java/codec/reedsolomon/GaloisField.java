/*
 * Does arithmetic on the integers modulo a given modulus. Precomputed power and logarithm tables
 * of a generator turn multiply, inverse and log into table lookups, while add and subtract work
 * directly modulo the size. FIELD_929 is the shared instance, and its cached zero and one
 * polynomials are reused by GaloisPoly and the decoder.
 */
package codec.reedsolomon;

public final class GaloisField {

    public static final GaloisField FIELD_929 = new GaloisField(929, 3);

    private final int[] expTable;
    private final int[] logTable;
    private final GaloisPoly zero;
    private final GaloisPoly one;
    private final int size;

    private GaloisField(int modulus, int generator) {
        this.size = modulus;
        expTable = new int[modulus];
        logTable = new int[modulus];
        int x = 1;
        // expTable[i] holds generator to the power i, for i from 0 to modulus-1. logTable then
        // inverts the first modulus-1 of those powers.
        for (int i = 0; i < modulus; i++) {
            expTable[i] = x;
            x = (x * generator) % modulus;
        }
        for (int i = 0; i < modulus - 1; i++) {
            logTable[expTable[i]] = i;
        }
        // logTable[0] == 0 but this should never be used
        zero = new GaloisPoly(this, new int[]{0});
        one = new GaloisPoly(this, new int[]{1});
    }

    GaloisPoly monomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        }
        if (coefficient == 0) {
            return zero;
        }
        int maxDegree = degree + 1;
        int[] coefficients = new int[maxDegree];
        coefficients[0] = coefficient;
        return new GaloisPoly(this, coefficients);
    }

    int inverse(int a) {
        if (a == 0) {
            throw new ArithmeticException();
        }
        // Uses exponent size-1-log(a). Example: log(3) is 1, so the result is expTable[927], which
        // is 310, and 3 times 310 is 930, or 1 modulo 929.
        return expTable[size - logTable[a] - 1];
    }

    int log(int a) {
        if (a == 0) {
            throw new IllegalArgumentException();
        }
        return logTable[a];
    }

    int add(int a, int b) {
        return (a + b) % size;
    }

    int exp(int a) {
        return expTable[a];
    }

    GaloisPoly one() {
        return one;
    }

    int size() {
        return size;
    }

    GaloisPoly zero() {
        return zero;
    }

    int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        // Logs are added modulo size-1, because the powers repeat with that period.
        return expTable[(logTable[a] + logTable[b]) % (size - 1)];
    }

    int subtract(int a, int b) {
        return (size + a - b) % size;
    }
}
