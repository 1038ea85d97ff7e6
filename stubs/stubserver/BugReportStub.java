package stubserver;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the app's bug report server (https://apps.example/PACKAGE/bugreport/): keeps each
 * report (name, mail, explain and the request headers) in StubServer.received() and appends it to
 * target/bugreports.txt, and answers a short text built from what it received.
 */
final class BugReportStub implements StubServer.Handler {

    @Override
    public StubServer.Reply handle(StubServer.Request request) throws Exception {
        Map<String, String> form = request.form();
        String name = form.getOrDefault("name", ""), mail = form.getOrDefault("mail", "");
        String explain = form.getOrDefault("explain", "");
        try (Writer w = new OutputStreamWriter(new FileOutputStream("target/bugreports.txt", true), StandardCharsets.UTF_8)) {
            w.write("name=" + name + "\tmail=" + mail + "\texplain=" + explain.replace('\n', ' ')
                    + "\theaders=" + request.headers + "\n");
        }
        return StubServer.Reply.text("Thanks " + (name.isEmpty() ? mail : name) + ", report of "
                + explain.length() + " characters received.");
    }
}
