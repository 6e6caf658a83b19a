package P4;

/**
 * Stand-in for the Flutter plug-in API's activity-aware interface: e on attach, k before a
 * configuration change, q on reattach after it, m on detach.
 */
public interface a_2 {

    void e(c_2 binding);

    void k();

    void m();

    void q(c_2 binding);
}
