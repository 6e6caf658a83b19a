package O4;

import android.content.Context;

/**
 * Stand-in for the Flutter plug-in API's plugin interface, under the names the plug-in uses: the
 * host calls G when it attaches the plug-in to its engine and u when it detaches it.
 */
public interface a_2 {

    void G(b_2 binding);

    void u(b_2 binding);

    /**
     * The plug-in binding the host hands to G: application context a(), messenger b(), assets c().
     */
    class b_2 {
        private final Context context;
        private final T4.b_2 messenger;
        private final d_2 assets;

        public b_2(Context context, T4.b_2 messenger, d_2 assets) {
            this.context = context;
            this.messenger = messenger;
            this.assets = assets;
        }

        public Context a() {
            return context;
        }

        public T4.b_2 b() {
            return messenger;
        }

        public d_2 c() {
            return assets;
        }
    }

    /**
     * The app's bundled files: b(name) is the key under which the app's assets hold that file.
     */
    class d_2 {
        public String b(String name) {
            return "flutter_assets/" + name;
        }
    }
}
