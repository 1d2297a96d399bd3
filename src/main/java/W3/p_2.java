package W3;

// a mutable reference cell
public final class p_2 {
    public Object a;
}
