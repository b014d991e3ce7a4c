/*
 * Corrects errors in place in a codeword of field elements and returns how many values it changed.
 * decode evaluates the received polynomial at twoS powers of the generator to get syndromes, and
 * if all of them are zero it changes nothing. Otherwise runEuclid solves for the error locator
 * sigma and the evaluator omega. findErrorLocations finds sigma's roots, findErrorMagnitudes turns
 * them into correction values, and decode subtracts each one at its position. A FormatException
 * means the errors could not be located; the position check can throw after earlier positions were
 * already corrected.
 */
package codec.reedsolomon;

import com.google.zxing.FormatException;

public final class ReedSolomonDecoder {

    private final GaloisField field = GaloisField.FIELD_929;

    /**
     * Tries every non-zero field element as a root. Each root i gives an error location, the
     * inverse of i. Finding fewer roots than sigma's degree means uncorrectable input.
     */
    private int[] findErrorLocations(GaloisPoly errorLocator) throws FormatException {
        // This is a direct application of Chien's search
        int numErrors = errorLocator.degree();
        int[] result = new int[numErrors];
        int e = 0;
        for (int i = 1; i < field.size() && e < numErrors; i++) {
            if (errorLocator.evaluate(i) == 0) {
                result[e] = field.inverse(i);
                e++;
            }
        }
        if (e != numErrors) {
            throw FormatException.getFormatInstance();
        }
        return result;
    }

    /**
     * The derivative keeps i times the degree-i coefficient at degree i-1, stored at index
     * degree-i in highest-first order. Each magnitude is -omega(X^-1) divided by sigma'(X^-1).
     */
    private int[] findErrorMagnitudes(GaloisPoly errorEvaluator, GaloisPoly errorLocator, int[] errorLocations) {
        // This is directly applying Forney's Formula
        int errorLocatorDegree = errorLocator.degree();
        int[] derivativeCoefficients = new int[errorLocatorDegree];
        for (int i = 1; i <= errorLocatorDegree; i++) {
            derivativeCoefficients[errorLocatorDegree - i] = field.multiply(i, errorLocator.coefficient(i));
        }
        // Formal derivative of the error locator
        GaloisPoly derivative = new GaloisPoly(field, derivativeCoefficients);
        int s = errorLocations.length;
        int[] result = new int[s];
        for (int i = 0; i < s; i++) {
            int xiInverse = field.inverse(errorLocations[i]);
            int numerator = field.subtract(0, errorEvaluator.evaluate(xiInverse));
            int denominator = field.inverse(derivative.evaluate(xiInverse));
            result[i] = field.multiply(numerator, denominator);
        }
        return result;
    }

    /**
     * Runs the extended Euclidean algorithm on x^R and the syndrome. It stops once the remainder's
     * degree drops below R/2 by integer division, so for R=4 it stops at degree 1 or less. t
     * follows the multiplier of the syndrome.
     */
    private GaloisPoly[] runEuclid(GaloisPoly a, GaloisPoly b, int R) throws FormatException {
        // Assume a's degree is >= b's
        if (a.degree() < b.degree()) {
            GaloisPoly temp = a;
            a = b;
            b = temp;
        }
        GaloisPoly rLast = a;
        GaloisPoly r = b;
        GaloisPoly tLast = field.zero();
        GaloisPoly t = field.one();
        // Run Euclidean algorithm until r's degree is less than R/2
        while (r.degree() >= R / 2) {
            GaloisPoly rLastLast = rLast;
            GaloisPoly tLastLast = tLast;
            rLast = r;
            tLast = t;
            // Divide rLastLast by rLast, with quotient in q and remainder in r
            if (rLast.isZero()) {
                // Oops, Euclidean algorithm already terminated?
                throw FormatException.getFormatInstance();
            }
            r = rLastLast;
            GaloisPoly q = field.zero();
            int denominatorLeadingTerm = rLast.coefficient(rLast.degree());
            int dltInverse = field.inverse(denominatorLeadingTerm);
            // Long division: each step cancels r's leading term with a scaled, shifted rLast and
            // adds that monomial to q.
            while (r.degree() >= rLast.degree() && !r.isZero()) {
                int degreeDiff = r.degree() - rLast.degree();
                int scale = field.multiply(r.coefficient(r.degree()), dltInverse);
                q = q.add(field.monomial(degreeDiff, scale));
                r = r.subtract(rLast.multiplyByMonomial(degreeDiff, scale));
            }

            // This gives t = tLastLast - q*tLast, the usual Euclidean update.
            t = q.multiply(tLast).subtract(tLastLast).negate();
        }

        int sigmaTildeAtZero = t.coefficient(0);
        if (sigmaTildeAtZero == 0) {
            throw FormatException.getFormatInstance();
        }

        // Scaling both results by the inverse of t's constant term makes sigma(0) equal 1. A zero
        // constant term cannot be scaled, hence the exception above.
        int inverse = field.inverse(sigmaTildeAtZero);
        GaloisPoly sigma = t.multiplyByScalar(inverse);
        GaloisPoly omega = r.multiplyByScalar(inverse);
        return new GaloisPoly[]{sigma, omega};
    }

    public int decode(int[] received, int twoS, int[] erasures) throws FormatException {

        GaloisPoly poly = new GaloisPoly(field, received);
        int[] S = new int[twoS];
        boolean error = false;
        // S[twoS-i] holds the value at generator^i, so in highest-first order generator^i becomes
        // the coefficient of x^(i-1). Example: with twoS=4, S[0] comes from generator^4 and S[3]
        // from generator^1.
        for (int i = twoS; i > 0; i--) {
            int eval = poly.evaluate(field.exp(i));
            S[twoS - i] = eval;
            if (eval != 0) {
                error = true;
            }
        }

        if (!error) {
            return 0;
        }

        GaloisPoly knownErasures = field.one();
        if (erasures != null) {
            for (int erasure : erasures) {
                int a = field.exp(received.length - 1 - erasure);
                knownErasures = knownErasures.multiply(new GaloisPoly(field, new int[]{field.subtract(0, a), 1}));
            }
        }

        GaloisPoly syndrome = new GaloisPoly(field, S);

        GaloisPoly[] sigmaOmega = runEuclid(field.monomial(twoS, 1), syndrome, twoS);
        GaloisPoly sigma = sigmaOmega[0];
        GaloisPoly omega = sigmaOmega[1];

        int[] errorLocations = findErrorLocations(sigma);
        int[] errorMagnitudes = findErrorMagnitudes(omega, sigma, errorLocations);

        for (int i = 0; i < errorLocations.length; i++) {
            // The log of a location is its power of the generator, counted from the last received
            // value. Example: with length 10, a location of generator^3 maps to index 6.
            int position = received.length - 1 - field.log(errorLocations[i]);
            if (position < 0) {
                throw FormatException.getFormatInstance();
            }
            received[position] = field.subtract(received[position], errorMagnitudes[i]);
        }
        return errorLocations.length;
    }
}
