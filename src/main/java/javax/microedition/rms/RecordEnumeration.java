/*
 * Walks a set of Integer record ids once, in the set's own order; after the last one nextRecordId
 * returns -1.
 */
package javax.microedition.rms;

import java.util.Iterator;
import java.util.Set;

public class RecordEnumeration {
    Iterator ids;
    public RecordEnumeration(Set keys){
        super();
        this.ids = keys.iterator();
    }
    public boolean hasNextElement(){
        return this.ids.hasNext();
    }
    public int nextRecordId(){
        if(this.ids.hasNext()){
            return ((Integer)ids.next()).intValue();
        }
        return -1;
    }
}
