package javax.microedition.rms;

import java.util.Iterator;
import java.util.Set;

public class RecordEnumeration {
    Iterator a;
    public RecordEnumeration(Set keys){
        super();
        this.a = keys.iterator();
    }
    public boolean hasNextElement(){
        return this.a.hasNext();
    }
    public int nextRecordId(){
        if(this.a.hasNext()){
            return ((Integer)a.next()).intValue();
        }
        return -1;
    }
}
