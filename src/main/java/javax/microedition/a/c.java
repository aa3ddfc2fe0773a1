package javax.microedition.a;

import java.util.Iterator;
import java.util.Set;

public class c {
    Iterator a;
    public c(Set keys){
        super();
        this.a = keys.iterator();
    }
    public boolean a(){
        return this.a.hasNext();
    }
    public int b(){
        if(this.a.hasNext()){
            return ((Integer)a.next()).intValue();
        }
        return -1;
    }
}
