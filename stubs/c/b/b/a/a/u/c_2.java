// Stand-in for the ads SDK's initialisation callback.
package c.b.b.a.a.u;

public interface c_2 {
    void a(Object status);
}
