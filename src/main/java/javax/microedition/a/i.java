package javax.microedition.a;

public class i extends h {
    public i(){
        super();
    }
}
