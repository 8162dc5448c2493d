// Stand-in backend: the SMS gateway that sends verification codes. It makes a new code per
// request, logs it and keeps the last one per number for the run to read.
package backend;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class Sms {

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<String, String>();

    synchronized String newCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        System.out.println("[sms] to " + mobile + ": verification code " + code);
        return code;
    }

    /** The last code sent to this number, or null. */
    public synchronized String lastCode(String mobile) {
        return codes.get(mobile);
    }

    /** Whether the code is the one last sent to this number; a used code is spent. */
    synchronized boolean take(String mobile, String code) {
        if (code == null || !code.equals(codes.get(mobile))) {
            return false;
        }
        codes.remove(mobile);
        return true;
    }
}
