package javax.microedition.a;

public class g extends h {
    public g(){
        super();
    }
}
