package form;

/**
 * A dropdown form field on a page; the choice picked in the choice picker is applied to it.
 */
public interface ChoiceField {

    void setSelectedChoice(String choice);
}
