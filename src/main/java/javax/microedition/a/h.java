package javax.microedition.a;

public class h extends Exception {
    public h(){
        super();
    }
}
