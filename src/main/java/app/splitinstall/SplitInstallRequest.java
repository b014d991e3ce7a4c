/*
 * Install request built through its Builder, which collects module names. build copies the
 * builder's lists, so reusing the builder later does not change requests already built. No public
 * Builder method adds languages.
 */
package app.splitinstall;

import esign.ESignViewModel;

import com.belrazo.mepwl.login.BaseLoginFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SplitInstallRequest {
    private final List languages;
    private final List moduleNames;

    public static Builder newBuilder() {
        return new Builder(null);
    }

    /**
     * Returns the request's own list, not a copy.
     */
    public List<Locale> getLanguages() {
        return this.languages;
    }

    public List<String> getModuleNames() {
        return this.moduleNames;
    }

    @Override
    public String toString() {
        // Example output: SplitInstallRequest{modulesNames=[camera],languages=[]}.
        return String.format("SplitInstallRequest{modulesNames=%s,languages=%s}", this.moduleNames, this.languages);
    }

    SplitInstallRequest(Builder builder, ESignViewModel eSignViewModel) {
        this.moduleNames = new ArrayList(Builder.getModuleNames(builder));
        this.languages = new ArrayList(Builder.getLanguages(builder));
    }

    public static class Builder {
        private final List moduleNames = new ArrayList();
        private final List languages = new ArrayList();

        Builder(BaseLoginFragment baseLoginFragment) {
        }

        /**
         * Static accessors let the outer class read the builder's private lists.
         */
        static List getLanguages(Builder builder) {
            return builder.languages;
        }

        static List getModuleNames(Builder builder) {
            return builder.moduleNames;
        }

        /**
         * Keeps insertion order and keeps duplicates.
         */
        public Builder addModule(String str) {
            this.moduleNames.add(str);
            return this;
        }

        public SplitInstallRequest build() {
            return new SplitInstallRequest(this, null);
        }
    }
}
