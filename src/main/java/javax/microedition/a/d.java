package javax.microedition.a;

public class d extends h {
    public d(){
        super();
    }
}
