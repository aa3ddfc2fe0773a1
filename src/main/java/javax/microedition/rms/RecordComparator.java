/*
 * An empty type; RecordStore.enumerateRecords takes it but never reads it.
 */
package javax.microedition.rms;

public class RecordComparator {
}
