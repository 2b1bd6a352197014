package com.nordedor.vivattv;

import org.junit.After;
import org.junit.Before;

import stubs.PortalStub;

/** Tests that begin with the device registered to client 1001 at the portal stand-in. */
abstract class SignedIn {
    PortalStub stub;

    @Before
    public void registerDevice() throws Exception {
        MainActivity.mxplayer_installed_version = null;
        stub = Robo.portal();
        Robo.register(stub, "1001");
    }

    @After
    public void stopPortal() {
        stub.stop();
    }
}
