package listener;

/**
 * A page layer handed to the annotation tools and kept by the page view by layer number.
 */
public interface AnnotationListener {
}
