package app.modules.spi;

/** Found through ServiceLoader: makes its feature module. */
public interface FeatureModuleProvider {

    Object create();
}
