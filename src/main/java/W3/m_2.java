package W3;

// a mutable boolean cell
public final class m_2 {
    public boolean a;
}
