package javax.microedition.a;

public class e {
    public e(){
        super();
    }
}
