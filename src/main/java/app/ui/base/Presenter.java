package app.ui.base;

/**
 * The view type T is attached and detached over the presenter's life. V is the bound model type.
 */
public interface Presenter<T extends BaseView, V> {

    /**
     * Set or attach the view to this presenter
     */
    void attachView(T view);

    void destroy();

    /**
     *  Sets the model to the presenter
     * @param model the model object
     */
    void bindModel(V model);

    /**
     * Will be called if the view has been destroyed, e.g. from onDestroyView() in
     * case of a fragment.
     *
     */
    void detachView();

}
