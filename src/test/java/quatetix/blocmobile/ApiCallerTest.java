/*
 * Checks the reply string that API_Caller.makeServiceCall returns for each outcome. The outcomes
 * are a call before any login, a JSON array after a login, an unknown path, a stopped server, a
 * string that is not a URL, and a server that accepts connections but closes them unanswered.
 */
package quatetix.blocmobile;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatetix.blocmobile.API_Tasks.API_Caller;
import quatetix.blocmobile.ViewControllers.Activities.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiCallerTest extends AppTestSupport {

    @Test
    public void eachOutcomeHasItsReply() throws Exception {
        API_Caller caller = new API_Caller();
        String host = "https://api.service.example";

        // No caregiver has logged in yet, so the call is expected to come back as "bad auth"
        // rather than data.
        assertEquals("bad auth", caller.makeServiceCall(host + "/alarm", 0));

        LoginActivity login = logIn("alice", "alice123");
        waitFor(login::isFinishing);
        // Once the login screen has finished, the same path is expected to answer with a JSON
        // array of objects.
        assertTrue(caller.makeServiceCall(host + "/alarm", 0).startsWith("[{"));
        assertEquals("request error", caller.makeServiceCall(host + "/no/such/path", 1));

        server.stop();
        assertEquals("no connection", caller.makeServiceCall("https://api.carehub.example/utility/ping", 0));
        // Input that cannot be parsed as a URL yields null instead of one of the reply strings.
        assertNull(caller.makeServiceCall("not a url", 0));

        try (ServerSocket silent = new ServerSocket(PORT)) { // accepts, then closes unanswered
            new Thread(() -> {
                try {
                    // The loop ends only when the try block closes the socket, which makes accept
                    // throw and lets the thread exit.
                    while (true) {
                        silent.accept().close();
                    }
                } catch (IOException closed) {
                }
            }).start();
            assertEquals("no connection", caller.makeServiceCall("https://api.carehub.example/utility/ping", 0));
        }
    }
}
