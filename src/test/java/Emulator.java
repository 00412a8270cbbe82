import java.lang.reflect.Method;

/** Boots MicroEmulator headless on BehindCheck and calls Drive inside the MIDlet's class loader. */
class Emulator {
    private static ClassLoader loader;

    static synchronized void boot() {
        if (loader == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "BehindCheck"});
            loader = org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method method : loader.loadClass("Drive").getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int state() throws Exception {
        return (Integer) call("state");
    }

    static void press(int key) throws Exception {
        call("press", key);
    }

    static String value(String className, String name) throws Exception {
        return (String) call("value", className, name);
    }

    /** From the start: logos, the sound question answered with -6, the intro, the main menu. */
    static void toMainMenu() throws Exception {
        boot();
        call("waitFor", 2, 60000L);
        call("leave", 2, -6);
        call("leave", 3, -5);
        call("waitFor", 11, 10000L);
    }
}
