package T4;

/**
 * Stand-in for the Flutter plug-in API's method channel: a named channel on a messenger. e sets
 * the handler of the calls that reach this name; c sends a call to the handler of this name.
 */
public class j_2 {
    /** Takes the replies of a call sent without a result, and drops them. */
    private static final d_2 DROP = new d_2() {
        @Override
        public void a(Object result) {
        }

        @Override
        public void b(String code, String message, Object details) {
        }

        @Override
        public void c() {
        }
    };

    private final b_2 messenger;
    private final String name;

    public j_2(b_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void e(c_2 handler) {
        messenger.setHandler(name, handler);
    }

    public void c(String method, Object arguments) {
        c(method, arguments, DROP);
    }

    public void c(String method, Object arguments, d_2 result) {
        messenger.send(name, new i_2(method, arguments), result);
    }

    /** Handles the calls that reach a channel; it answers each through its result. */
    public interface c_2 {
        void a(i_2 call, d_2 result);
    }

    /** The reply to one call: a success, an error, or notImplemented. */
    public interface d_2 {
        void a(Object result);

        void b(String code, String message, Object details);

        void c();
    }
}
