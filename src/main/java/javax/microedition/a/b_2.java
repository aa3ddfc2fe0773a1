package javax.microedition.a;

public class b_2 extends h {
    public b_2(){
        super();
    }
}
