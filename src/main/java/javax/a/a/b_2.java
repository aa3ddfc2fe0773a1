package javax.a.a;

public interface b_2 extends javax.microedition.c.a_2 {

    d a(String str);

    void a(d entry) throws InterruptedException;
}
