/*
 * Declares a single operation that maps one Record to another Record.
 */
package app.storage;

import app.splitinstall.Record;

interface Transformer {

    Record transform(Record record);

}
