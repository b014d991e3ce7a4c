package app.modules.api;

/** A feature module's service, made by its provider. */
public interface FeatureModule {
}
