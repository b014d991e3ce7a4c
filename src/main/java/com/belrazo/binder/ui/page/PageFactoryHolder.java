package com.belrazo.binder.ui.page;

public class PageFactoryHolder {

    private static PageFactory factory;

    // Falls back to the default factory when none has been set.
    public static PageFactory getFactory() {
        // The default is made on first use through the holder class, with no locking.
        return factory == null ? DefaultFactoryInstance.INSTANCE : factory;
    }

    /**
     * Passing null brings back the default factory.
     */
    public static void setFactory(PageFactory f) {
        factory = f;
    }

    private static class DefaultFactoryInstance {
        public static final PageFactory INSTANCE = new DefaultPageFactory();
    }

}
