/*
 * Concrete text-field rule that uses TextFieldSpec's members unchanged.
 */
package app.model.docs

class DefaultTextFieldSpec : TextFieldSpec()
