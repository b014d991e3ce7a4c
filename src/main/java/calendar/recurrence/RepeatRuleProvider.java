/*
 * Supplies one shared RepeatRuleConverter, built on the first getConverter call when the JVM
 * initializes the holder class.
 */
package calendar.recurrence;

import app.kit.ConverterProvider;
import app.kit.RepeatConverter;

public class RepeatRuleProvider implements ConverterProvider {
    @Override
    public RepeatConverter getConverter() {
        return RuleHolder.instance;
    }

    private static class RuleHolder {
        public static final RepeatConverter instance = new RepeatRuleConverter();
    }
}
