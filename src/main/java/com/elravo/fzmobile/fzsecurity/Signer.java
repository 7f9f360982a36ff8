/*
 * Produces and applies tokens by running small encoded programs on the Machine engine. Each public
 * method loads its inputs into fixed slots of the static Machine.registers array, runs one of
 * three private payloads through dispatchOps, then reads slot 0 or just checks for an exception.
 * Because the registers are static, calls share state: each call overwrites slots the previous one
 * left, and slot 5 is cleared after runs that set a Context.
 */
package com.elravo.fzmobile.fzsecurity;

import android.content.Context;

import com.elravo.signing.engine.ChunkDecoder;
import com.elravo.signing.engine.Machine;
import com.elravo.signing.engine.OpIndex;
import com.elravo.signing.engine.Operation;

import shared.codec.ByteDecoder;

import java.util.List;

public final class Signer {
    /**
     * Each payload is turned into bytes and decoded by ByteDecoder into the op string that
     * dispatchOps walks.
     */
    private static final String fallbackPayload = "XUcLBwENCg8GDgcKBwQBDgcMBAcECwsNDw0=";

    private static final String altPayload = "WEcABAQHBAYDAAIADwIOBgIK";

    private static final String shortPayload = "WEcABAQHBAYDAg0CDwAPAg0B";

    // Runs the decoded program two characters at a time; each step's index keys the next one.
    // Running past the end of the program ends the loop.
    private void dispatchOps(byte[] ops) {
        int pc = 0;
        String payloadStr = new String(ByteDecoder.decode(ops));
        // Starts null, so the first chunk is decoded with the key string "null"; after that each
        // chunk is keyed by the previous op index in decimal.
        Integer countReg = null;
        do {
            try {
                // Any IndexOutOfBoundsException thrown in this block, from substring past the end
                // or from inside an op, ends the loop silently; with an odd-length program the
                // final lone character is never run.
                countReg = OpIndex.of(ChunkDecoder.decode(payloadStr.substring(pc, pc + 2), String.valueOf(countReg)));
                Operation op = (Operation) Machine.operations.get(countReg);
                op.run();
            } catch (IndexOutOfBoundsException e) {
                break;
            }
            pc++;
            pc++;
        } while (true);
    }

    public String computeToken(String paramName, String code, String defaultToken, Context context) {
        String result;
        try {
            // The result is read from slot 0 as a byte[]; if the program leaves anything else
            // there, e.g. the String passed in, the cast throws and defaultToken is returned.
            Machine.registers[0] = paramName;
            Machine.registers[3] = code;
            Machine.registers[4] = defaultToken;
            Machine.registers[5] = context;
            dispatchOps(altPayload.getBytes());
            // Cleared on both paths so the static array does not keep the Context reachable.
            Machine.registers[5] = null;
            result = Machine.registers[0] == null ? null : new String((byte[]) Machine.registers[0]);
        } catch (Exception e) {
            Machine.registers[5] = null;
            result = defaultToken;
        }
        return result;
    }

    public String computeTokenFromList(List l, String value) {
        String result;
        try {
            // Slot 0 is not reset here, so the result is whatever the program or an earlier call
            // left; a null there becomes the string "null".
            Machine.registers[3] = value;
            Machine.registers[4] = l;
            Machine.registers[5] = null;
            dispatchOps(fallbackPayload.getBytes());
            result = String.valueOf(Machine.registers[0]);
        } catch (Exception e) {
            // Any failure returns null, unlike computeToken, which falls back to its default.
            result = null;
        }
        return result;
    }

    public boolean applyToken(String name, String val, String sig, Context ctx) {
        boolean result;
        try {
            Machine.registers[0] = name;
            Machine.registers[3] = val;
            Machine.registers[4] = sig;
            Machine.registers[5] = ctx;
            dispatchOps(shortPayload.getBytes());
            // Success means only that the program ran without throwing; no result slot is read.
            result = true;
            Machine.registers[5] = null;
        } catch (Exception e) {
            result = false;
            Machine.registers[5] = null;
        }
        return result;
    }

    static final String headerSegment = "MTws",
            markerSegment = "IB0UXhMO",
            extraSegment = "MCcsHzczIyI=",
            trailerSegment = "BwoLTxINGQ==",
            shortSegment = "Iio+",
            prefixedSegment = "MTwsASIiL0o5JTA6VjgVSgITAwg=";

    public static final String bulkPayload = "JwgZAC8UGwo5DHIaBDQiADgmJX5TNg1/KxAVAxsyAQs6A2IjITQaFhEqCXgrLnR/KxATKCxHMHsNY2UOKgQsGGA1JlRFN218IgUmDx9DZQwJPF4xLjkKBjkdBkEydQpOI3gcMD9HY3EUGgQzMgoAPRcmKFFZClhaBAYGcxdBARI9I1kNKydiPWR4LloMeQxnLxBoFGMgETEBCkkmMDUvKREpI1AMMRZwARkkCBMKHg0cPmQCMwAdGgg3C3YFCGRvHhJjAh9CYC0UGmRjFTY7Xj4ldUBddnBHHXUeCDw7ZhsAEkMeKRh4JQMYAHQ4DmoMCTY3LW5FAQI/ZwAjczIwEyk5GGFfKlhPOhYdEy1YGTg2GmNkLgZ4SWEUDm8TDQtTIRUpHxs9ax8ZZ2Q1bXw5XgMpJE8NMXlMGhY6EW4FA2MBEX0WFwkqCDsCeAg7d3ENIhggN2lEMCkgO3RgBWZiHXskKlYfFmdoDxEYATtYHQ0ufQM3Khw5Nyp/Y3ZZDFZOGXIpLHVcPi45L34WBxIMMjcqCXg6InQJISRoECgUZxlTGmFgHGV6PWl6eAA7LF8EOQI7PBUCY3oPGkY6MngvBTwjFlg6BktoMDImLQk9MBo/DwExFhksBBckGkAQBGlqBQloChYVHQ8TJFQudCZ5JmAIAUgnLURTEgp7Nw4cFicUenAyCSoPAmEFBmMHFG8PJjZ/LhVGBnAwLgIccRoxQCV+dXglJVBkPCkUIzU4HDlXeEUVERAKMwgufk8oMVh1XRcaJjsQBgRJEUYmKDAQFwMkO14aCnZfLDIKFzdFOT4sBgY6Ayd9FGUvFA8yBFBxLC83JBZCBH8MKQsVBQEaNAQVCmgANnteBRQjHSMLEy0aOkAgM2t+Bmh+HA8bLk1RDS1mEhYaIH9BJngNNREIMmU6CwgYEEtcAmokATEWHAMpI3RlCjAGAjUKFAAhbg1YXG4ZCz0LAzg+PkQeBAAkADwlGHsjN2t/KRAbBz0iFiwvDEAGJQEhCDcuFnZFEn9HJA4zBGwCPXg7BgUGHx97E2QodG8eBE9RIjISFmwxHnpXAlUONRQCXjh+IVIPJQ0LJQM4JhEmB3lOKmlkKAMqNDohA1IaDGkED3UiDxFDYyYrMAM4CWcvRSYHeE8lJWxQEnEyED4hIiFMPgIFMyR+JT0/AA8TIkhNCxcJDiIQGQMwGQsZIDU+A2AcAFdSI0lqHxU/dTADEDwbP3gWIQINMGI6DQoaagh7UnZiLjQCZSsRGloFKBAwRioCA2AoAGdpGBAxdRQRPiBKOgsFEgVmKBgOI1AHBHd2KxM9PR0bCAstG1kDMyYiHwUINWpcD3d2KBY2ASoaOhgXCVU5cCATPBErOkAwF1BNXHcZDWkiIQA1fVZiNQIDHWIKPk0FCm9bJS1mFDkXAgALI0Y2FCFxWicLC1QcMwVlKRcfKytFOAcvBkszFBcfOwocB3sNB09TUyMhBBI0ZwNNI0c9KTwcBAkcCg4ycG1TBQoWCDwbHyoff1wXFDsIRigdIHFZOHRnJ3YCMgs9Zj8XK3ciEXwKGQEZYw0FO1oMJQllAAkhaxpNGXE4M2YBByZ8NHEZCAttEjcDHSkcKjABPmsHHD8HJmMBOwAmAA1kUw06DQ0DJw4VKWEhHBs4RjoLew07IHoSHhgbDWxGYAwqIHkRNQkIRT0/AVMhKGR3Ky4XBBUBHD0pEXgEbRAFJD0iAFAyMGROIm43NT4pEAQAIgEAHmEzIRcXAU4eKG92QXZpFzsiIgIVGGoMEGMqQzQ/flQrD3pxOQ0ULywHeSU0MXUTMR0iEgcKGBJcAw9VEyklP2NcMzEIEF8YcQsgKTYeGRJSKWQPIg8VfRwpJCU9C2kGHzc7QwosJhZBFEQSEDA1IBwceSorPHsZIRY4OjUMBwErN3FFOxInByw3FwseMUMzEwMfKzQJf1ECOQptPxAFMR8FYikqJXEbMTtxRzIZJFM6FA1kLhk1IWg/O3ktMlweAWUYAh0kOAwteGsNECo3DTIWJSEBJEs9dgoQImMXfnc7CWxlJCcXCSMdYBEwZ0U6MBoQRAIMNX0OB1xKDBIVJzkmHHgbfHAfEz4iFzh4NAogd1sFDg0TBjYfP34sHAIlLAUNFWAufRIwdgxNJBUACRkQfS45PXpp";

}
