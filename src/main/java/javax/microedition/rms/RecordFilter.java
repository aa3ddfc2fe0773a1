/*
 * An empty type passed to RecordStore.enumerateRecords, which ignores it.
 */
package javax.microedition.rms;

public class RecordFilter {
    public RecordFilter(){
        super();
    }
}
