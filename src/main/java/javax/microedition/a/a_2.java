package javax.microedition.a;

public class a_2 {
}
