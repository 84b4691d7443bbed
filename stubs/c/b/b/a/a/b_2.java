// Stand-in for the ads SDK's ad listener; the stand-in ad never calls it.
package c.b.b.a.a;

public interface b_2 {
    void l();

    void d();

    void c();

    void a(int errorCode);

    /** The ad was closed. */
    void a();

    void e();
}
