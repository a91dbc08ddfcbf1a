/*
 * Checks that a GsonConvertForRx subclass turns a login reply, posted through HttpUtils to a local
 * KioskServer, into a BaseResponse<LoginInfo>. It also checks that a server-side error reply
 * arrives as a ServerErrorException carrying the server's message.
 */
package com.velrero.vendingmachine.net;

import static org.junit.Assert.assertEquals;

import com.velrero.vendingmachine.model.BaseResponse;
import com.velrero.vendingmachine.model.LoginInfo;

import io.reactivex.subscribers.TestSubscriber;
import kioskserver.KioskServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** Server replies parsed by a GsonConvertForRx subclass (as LoginRequestConverter), against the server stand-in. */
public class GsonConvertForRxTest {
    private final KioskServer server = KioskServer.start(0);

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void parsesRepliesAndFailsOnServerErrors() {
        // Set inside the test because baseUrl() is only known once the server instance has
        // started.
        Api.baseUrl = server.baseUrl();
        assertEquals("31", login("123456").values().get(0).data.machine_id);
        login("000000").assertError(e -> e instanceof GsonConvertForRx.ServerErrorException && "账号或密码错误".equals(e.getMessage()));
    }

    private static TestSubscriber<BaseResponse<LoginInfo>> login(String password) {
        String json = "{\"mobile\":\"13800000000\",\"passwd\":\"" + password + "\",\"code\":\"VM0031\"}";
        // The {} makes an anonymous subclass, so the type argument BaseResponse<LoginInfo> is kept
        // in its generic superclass, where reflection can read it at run time.
        return HttpUtils.postWithObserver("client/machine/index/login", json)
                .map(new GsonConvertForRx<BaseResponse<LoginInfo>>() {})
                .test()
                .awaitDone(10, TimeUnit.SECONDS);
    }
}
