/*
 * Asking for the UDID before any sync has happened throws FzNotReadyException.
 */
package com.elravo.fzmobile.fzudid;

import com.elravo.fzmobile.exceptions.FzNotReadyException;

import org.junit.Test;

public class FzUDID_managerTest {

    @Test(expected = FzNotReadyException.class)
    public void idBeforeSyncIsNotReady() throws Exception {
        FzUDID_manager.getFzUDID();
    }
}
