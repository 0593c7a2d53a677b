package top.answer.assistant;

import org.robolectric.shadows.ShadowProcess;

import answer.replacement.ReplacementServer;

/**
 * App as the phone's main process runs it, its HTTP client pointed at the server replacement: Robolectric's process gets the id of a host process
 * whose command line is the package name, which App reads from /proc to know it is the main one.
 */
public class TestApp extends App {
    static {
        // On a phone Retrofit hands its callbacks to the main thread; it tells a phone by this name.
        System.setProperty("java.vm.name", "Dalvik");
    }

    private static long mainPid;

    /**
     * Started once per JVM and shared by every test's app; synchronized so two first callers can't
     * start two host processes.
     */
    static synchronized int mainProcessPid() {
        if (mainPid == 0) {
            try {
                // cat waits on its open stdin and ends when this JVM does.
                Process process = new ProcessBuilder("bash", "-c", "exec -a top.answer.assistant cat").start();
                mainPid = process.pid();
                // bash takes the name only once it execs cat; App must not read it before
                java.nio.file.Path cmdline = java.nio.file.Paths.get("/proc/" + mainPid + "/cmdline");
                while (!new String(java.nio.file.Files.readAllBytes(cmdline)).startsWith("top.answer.assistant")) {
                    Thread.sleep(5);
                }
            } catch (Exception e) {
                // Without bash or /proc no process can carry the package name, so the whole run
                // stops here.
                throw new IllegalStateException(e);
            }
        }
        return (int) mainPid;
    }

    @Override
    public void onCreate() {
        try {
            // Set before super.onCreate, so the app's start-up already sees the replacement
            // server's port.
            System.setProperty("answer.loopback", "127.0.0.1:" + ReplacementServer.start().port());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Also before super.onCreate: App reads this pid's command line while it starts.
        ShadowProcess.setPid(mainProcessPid());
        super.onCreate();
    }
}
