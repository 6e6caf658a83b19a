package T4;

/**
 * Stand-in for the Flutter plug-in API's method call: the method name a and the arguments b().
 */
public final class i_2 {
    public final String a;
    private final Object arguments;

    public i_2(String method, Object arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    public Object b() {
        return arguments;
    }
}
